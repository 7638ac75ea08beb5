/*
 * An immutable pair of a timestamp in microseconds and a float scale.
 */
package util;

public final class FrameInfo
{
	public final long timestampUs;
	public final float scale;


	public FrameInfo(long timestampUs, float scale)
	{
		this.timestampUs = timestampUs;
		this.scale = scale;
	}
}
