/*
 * Result callback of MediaProjectionActivity's launchers. Kind 1 gets the capture consent: granted,
 * it broadcasts ACTION_START_SCREEN with the CaptureResult for DeviceReceiver; either way the
 * activity closes. Kind 0 gets the notification-permission answer, which only is logged.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import com.cysania.usbdisplay.MediaProjectionActivity;

public final class ProjectionResultCallback implements ActivityResultCallback<Object> {
    public final MediaProjectionActivity activity;
    public final int kind;

    public ProjectionResultCallback(MediaProjectionActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(Object result) {
        if (kind == 1) {
            CaptureResult captureResult = (CaptureResult) result;
            if (captureResult != null && captureResult.resultCode == Activity.RESULT_OK && captureResult.data != null) {
                activity.sendBroadcast(new Intent("com.cysania.usbdisplay.SM77X.ACTION_START_SCREEN")
                        .setPackage(activity.getPackageName()).putExtra("result", captureResult));
            } else {
                Log.w("MediaProjectionActivity", "screen capture not granted");
            }
            activity.finish();
        } else {
            Log.d("MediaProjectionActivity", "notification permission: " + result);
        }
    }
}
