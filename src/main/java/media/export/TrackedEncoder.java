/*
 * Forwards every VideoSink call to delegate but intercepts end-of-stream, so that only the last
 * segment of the context's plan ends the delegate. For earlier segments it decrements the shared
 * pendingCount and posts a ContextTask of kind 2 to the context's handler once nothing is pending.
 */
package media.export;

import static util.Assertions.checkNotNull;
import static util.Assertions.checkState;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.view.Surface;
import decoder.Buffer;
import util.FrameInfo;

/**
 * Wraps a VideoSink for one segment of the export and keeps the context's
 * count of pending segments in step when that segment ends.
 */
public final class TrackedEncoder implements VideoSink
{
	public final ExportContext owner;
	public final VideoSink delegate;
	public final int trackType;
	public long lastTimestamp;


	public static void releaseSlot(TrackedEncoder trackedEncoder)
	{
		ExportContext exportContext = trackedEncoder.owner;
		exportContext.pendingCount.decrementAndGet();

		// Unlike drainOutput, this posts without waiting for pendingCount to reach zero; with
		// plan.count 3, indexes 0 and 1 post and index 2 does not.
		if(exportContext.index < (exportContext.plan.count - 1))
			exportContext.handlerWrapper.post(new ContextTask(2, trackedEncoder));
	}


	public TrackedEncoder(ExportContext owner, VideoSink delegate, int trackType)
	{
		this.owner = owner;
		this.delegate = delegate;
		this.trackType = trackType;
	}


	@Override
	public Surface getSurface()
	{
		return delegate.getSurface();
	}

	@Override
	public int getBufferCount()
	{
		return delegate.getBufferCount();
	}

	@Override
	public Buffer getBuffer()
	{
		return delegate.getBuffer();
	}

	@Override
	public int queueBitmap(Bitmap image, FrameInfo timing)
	{
		// Passes a fresh FrameInfo built from the caller's timestamp and scale.
		return delegate.queueBitmap(image, new FrameInfo(timing.timestampUs, timing.scale));
	}

	@Override
	public boolean seekTo(long timestampUs)
	{
		return delegate.seekTo(timestampUs);
	}

	@Override
    public boolean drainOutput()
	{
		Buffer buffer = delegate.getBuffer();
		checkNotNull(buffer);

		if(buffer.hasFlag(MediaCodec.BUFFER_FLAG_END_OF_STREAM))
		{
			owner.pendingCount.decrementAndGet();

			// End of stream of a segment that is not the last one
			if(owner.index < (owner.plan.count - 1))
			{
				// For trackType 1 with drainAllowed, the end-of-stream buffer is forwarded and
				// must succeed; otherwise it is cleared and its time set to zero.
				if(this.trackType == 1 && owner.drainAllowed)
					checkState(delegate.drainOutput());
				else
				{
					buffer.clear();
					buffer.timeUs = 0;
				}

				if(owner.pendingCount.get() == 0)
					owner.handlerWrapper.post(new ContextTask(2, this));

				return true;
			}
		}

		// checkState turns a false from the delegate into an exception, so this method only ever
		// returns true.
		checkState(delegate.drainOutput());
		return true;
	}

	@Override
	public void signalEndOfInput()
	{
		owner.pendingCount.decrementAndGet();

		// Only the last segment ends the delegate's input.
		if(owner.index == owner.plan.count - 1)
			delegate.signalEndOfInput();
		else if(owner.pendingCount.get() == 0)
			owner.handlerWrapper.post(new ContextTask(2, this));
	}
}
