/*
 * delete also returns false when the path does not exist or names a non-empty directory.
 */
package storage;

import java.io.File;

public final class FileDeleter {
    /** Deletes the file at path; true when it did. */
    public static boolean delete(String path) {
        return new File(path).delete();
    }
}
