/*
 * Checked exception with the fixed message "Compression cancelled" and no cause.
 */
package app.compression;

public final class CompressionCancelledException extends Exception {
    public CompressionCancelledException() {
        super("Compression cancelled");
    }
}
