// Stand-in for Media3's VideoEncoderSettings: Media3 is not served by any registry here. What the video encoder is
// asked for; the stand-in's export follows the bitrate alone.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    public static final class Builder {
        /**
         * Defaults to 0, which adds no video bytes; Media3 leaves it unset for the encoder to
         * choose.
         */
        private int bitrate;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /** The stand-in writes at the requested bitrate whatever the mode. */
        public Builder setBitrateMode(int bitrateMode) {
            return this;
        }

        /** The stand-in renders no frames, so it has no speed to tune. */
        public Builder setEncoderPerformanceParameters(int operatingRate, int priority) {
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(bitrate);
        }
    }

    /** Bits per second. */
    public final int bitrate;

    private VideoEncoderSettings(int bitrate) {
        this.bitrate = bitrate;
    }
}
