/*
 * What ScreenEncoder needs from an adapter, besides its BaseSmiAdapter side: frame ids, the frame
 * send, the encoder options for an algorithm (2 JPEG, 3 H.264) and a few codec-related hooks.
 * SmiUsbAdapter and UsbDisplayDriver implement it.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Size;

import java.nio.ByteBuffer;

public interface CodecController {
    Integer nextFrameIndex();

    ResultCode clearScreen();

    boolean isNotWifiDock();

    ResultCode sendFrame(ByteBuffer data, Rect rect, FrameFormat frameFormat, long frameIndex, byte frameReloadType, boolean contentChanged);

    void changeMaxResolution();

    ResultCode applyResolution(Size size, Double frameRate);

    EncoderParams getEncoderParams(int type);
}
