/*
 * Unchecked like its parent; the constructor only passes the message on.
 */
package app.compression;

/**
 * Subclass of SecurityException, so existing catches of that type also catch it.
 */
public final class PermissionDeniedException extends SecurityException {
    public PermissionDeniedException(String message) {
        super(message);
    }
}
