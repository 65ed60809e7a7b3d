/*
 * Lists the phone's hardware H.264 ("video/avc") encoders; an empty list makes the session fall
 * back to JPEG frames.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public final class CodecHelper {
    public static List<MediaCodecInfo> getCodecList() {
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    encoders.add(info);
                    break;
                }
            }
        }
        return encoders;
    }
}
