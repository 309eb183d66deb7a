/*
 * Presents an enum's entries array as a read-only list whose lookups go through ordinals. An
 * element counts as present only if its ordinal is in range and that exact instance sits at that
 * slot, so no scan is needed.
 */
package enumentries

import java.io.Serializable

internal class EnumEntriesList<T : Enum<T>>(
    private val entries: Array<T>,
) : AbstractList<T>(), EnumList, Serializable {

    override val size: Int get() = entries.size

    override fun contains(element: T): Boolean {
        val ordinal = element.ordinal
        return ordinal >= 0 && ordinal < entries.size && entries[ordinal] === element
    }

    override fun indexOf(element: T): Int {
        return element.ordinal.takeIf { it >= 0 && it < entries.size && entries[it] === element } ?: -1
    }

    /**
     * Each enum constant is unique, so its first and last index are the same.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)

    override operator fun get(index: Int): T {
        return entries.getOrElse(index) { throw IndexOutOfBoundsException("index: $index, size: ${entries.size}") }
    }

}
