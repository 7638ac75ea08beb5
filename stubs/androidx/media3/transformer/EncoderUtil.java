// Stand-in for Media3's EncoderUtil: Media3 is not served by any registry here.
package androidx.media3.transformer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public final class EncoderUtil {
    private EncoderUtil() {
    }

    /** The encoders that MediaCodecList reports for mimeType. */
    public static List<MediaCodecInfo> getSupportedEncoders(String mimeType) {
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) encoders.add(info);
            }
        }
        return encoders;
    }
}
