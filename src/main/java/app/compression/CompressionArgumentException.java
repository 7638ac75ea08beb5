/*
 * Unchecked IllegalArgumentException subtype that passes its message straight to the superclass.
 */
package app.compression;

public final class CompressionArgumentException extends IllegalArgumentException {
    public CompressionArgumentException(String message) {
        super(message);
    }
}
