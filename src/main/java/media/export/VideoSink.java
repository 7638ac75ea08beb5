/*
 * Declares a sink's input side: a Surface, Buffer access, Bitmaps queued with FrameInfo timing,
 * seeking, output draining and an end-of-input signal.
 */
package media.export;

import android.graphics.Bitmap;
import android.view.Surface;
import decoder.Buffer;
import util.FrameInfo;

public interface VideoSink
{
	Surface getSurface();

	int getBufferCount();

	Buffer getBuffer();

	int queueBitmap(Bitmap image, FrameInfo timing);

	boolean seekTo(long timestampUs);

	boolean drainOutput();

	void signalEndOfInput();
}
