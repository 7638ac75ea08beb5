// Stand-in for Media3's DefaultEncoderFactory: Media3 is not served by any registry here. It picks the video encoder
// an export names: the first that MediaCodecList lists for the type.
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaCodecInfo;

import java.util.List;

public final class DefaultEncoderFactory {
    public static final class Builder {
        private VideoEncoderSettings requestedVideoEncoderSettings = new VideoEncoderSettings.Builder().build();

        public Builder(Context context) {
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            this.requestedVideoEncoderSettings = settings;
            return this;
        }

        /** The stand-in writes its output whatever encoders the device lists, so it has nothing to fall back from. */
        public Builder setEnableFallback(boolean enableFallback) {
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(requestedVideoEncoderSettings);
        }
    }

    public final VideoEncoderSettings requestedVideoEncoderSettings;

    private DefaultEncoderFactory(VideoEncoderSettings requestedVideoEncoderSettings) {
        this.requestedVideoEncoderSettings = requestedVideoEncoderSettings;
    }

    /** The name of the encoder used for mimeType, or null when the device lists none. */
    String videoEncoderName(String mimeType) {
        List<MediaCodecInfo> encoders = EncoderUtil.getSupportedEncoders(mimeType);
        // Always the first listed encoder here; Media3 filters the encoders by the requested
        // format and settings first.
        return encoders.isEmpty() ? null : encoders.get(0).getName();
    }
}
