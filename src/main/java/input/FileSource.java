/*
 * Reads the file again on each decode; BitmapFactory.decodeFile returns null for a missing or
 * unreadable file.
 */
package input;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.compression.ImageSource;

/** An image file. */
public final class FileSource implements ImageSource {
    public final String path;

    public FileSource(String path) {
        this.path = path;
    }

    @Override
    public Bitmap decode(BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }
}
