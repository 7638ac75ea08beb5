// Stand-in for Media3's VideoEncoderSettings: Media3 is not served by any registry here. What the video encoder is
// asked for.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    public static final class Builder {
        private int bitrate;
        private int bitrateMode;
        private int operatingRate;
        private int priority;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setBitrateMode(int bitrateMode) {
            this.bitrateMode = bitrateMode;
            return this;
        }

        public Builder setEncoderPerformanceParameters(int operatingRate, int priority) {
            this.operatingRate = operatingRate;
            this.priority = priority;
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(bitrate, bitrateMode, operatingRate, priority);
        }
    }

    /** Bits per second. */
    public final int bitrate;
    /** A MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_* value. */
    public final int bitrateMode;
    public final int operatingRate;
    public final int priority;

    private VideoEncoderSettings(int bitrate, int bitrateMode, int operatingRate, int priority) {
        this.bitrate = bitrate;
        this.bitrateMode = bitrateMode;
        this.operatingRate = operatingRate;
        this.priority = priority;
    }
}
