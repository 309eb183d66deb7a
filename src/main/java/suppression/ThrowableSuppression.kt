package suppression

import java.lang.reflect.Method

internal abstract class ThrowableSuppression {
  companion object {
    @JvmField
    val addSuppressedMethod: Method? =
        Throwable::class.java.methods.firstOrNull {
          // Matching on the parameter type as well as the name picks out the single-Throwable
          // overload.
          it.name == "addSuppressed" &&
            it.parameterTypes.singleOrNull() === Throwable::class.java
        }

    init {
      // Looked up as well, but the result is not kept
      Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
  }
}
