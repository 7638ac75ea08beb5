// Stand-in for Media3's MediaItem: Media3 is not served by any registry here. A media item is a file's Uri and the
// span of it to play.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public static final class ClippingConfiguration {
        /** An end position meaning the end of the source. */
        public static final long END_OF_SOURCE = Long.MIN_VALUE;

        public final long startPositionMs;
        public final long endPositionMs;

        private ClippingConfiguration(long startPositionMs, long endPositionMs) {
            this.startPositionMs = startPositionMs;
            this.endPositionMs = endPositionMs;
        }

        public static final class Builder {
            private long startPositionMs;
            private long endPositionMs = END_OF_SOURCE;

            /**
             * Neither setter checks its value here, while Media3's builder throws
             * IllegalArgumentException for a negative start, or for an end that is negative and
             * not the end-of-source value.
             */
            public Builder setStartPositionMs(long startPositionMs) {
                this.startPositionMs = startPositionMs;
                return this;
            }

            public Builder setEndPositionMs(long endPositionMs) {
                this.endPositionMs = endPositionMs;
                return this;
            }

            public ClippingConfiguration build() {
                return new ClippingConfiguration(startPositionMs, endPositionMs);
            }
        }
    }

    public static final class Builder {
        private Uri uri;
        private ClippingConfiguration clippingConfiguration = new ClippingConfiguration.Builder().build();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setClippingConfiguration(ClippingConfiguration clippingConfiguration) {
            this.clippingConfiguration = clippingConfiguration;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, clippingConfiguration);
        }
    }

    public final Uri uri;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(Uri uri, ClippingConfiguration clippingConfiguration) {
        this.uri = uri;
        this.clippingConfiguration = clippingConfiguration;
    }
}
