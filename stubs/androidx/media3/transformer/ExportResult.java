// Stand-in for Media3's ExportResult: Media3 is not served by any registry here. What an export wrote.
package androidx.media3.transformer;

public final class ExportResult {
    public final long durationMs;
    public final int videoFrameCount;
    /** Bits per second. */
    public final int averageVideoBitrate;
    /** Null when the output has no audio. */
    public final String audioMimeType;
    /** Null when the device lists no encoder for the video's type. */
    public final String videoEncoderName;

    ExportResult(long durationMs, int videoFrameCount, int averageVideoBitrate, String audioMimeType, String videoEncoderName) {
        this.durationMs = durationMs;
        this.videoFrameCount = videoFrameCount;
        this.averageVideoBitrate = averageVideoBitrate;
        this.audioMimeType = audioMimeType;
        this.videoEncoderName = videoEncoderName;
    }
}
