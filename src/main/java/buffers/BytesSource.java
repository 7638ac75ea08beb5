/*
 * Keeps the given array without copying it, and decodes it again on each call, so compress decodes
 * it twice: once for the bounds and once in full.
 */
package buffers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.compression.ImageSource;

/** An image held in memory. */
public final class BytesSource implements ImageSource {
    public final byte[] bytes;

    public BytesSource(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public Bitmap decode(BitmapFactory.Options options) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
