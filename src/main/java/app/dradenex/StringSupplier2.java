package app.dradenex;

/**
 * Produces a string on demand, for example a prebuilt failure result.
 */
public interface StringSupplier2 {
    String get();
}
