/*
 * Declares an empty final handle type with no fields or methods.
 */
package android.view;

public final class InputWindowHandle {}
