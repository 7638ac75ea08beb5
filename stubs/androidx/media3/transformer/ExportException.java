// Stand-in for Media3's ExportException: Media3 is not served by any registry here. Why an export failed.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
