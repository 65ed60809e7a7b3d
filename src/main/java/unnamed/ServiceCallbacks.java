/*
 * One name, two roles. Built on DeviceService it is the event sink behind MessageBus
 * (AppConfig.serviceCallbacks): onMessage turns the adapter's message codes into service state,
 * connector states, the firmware update and main-screen refreshes. Built on the main screen's
 * ServiceConnectionImpl it is DeviceService.callbacks, the way back to the bound activity
 * (connectionImpl). MainActivity also passes one as the result callback of its permission request.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.SM77X.R;
import com.cysania.usbdisplay.service.DeviceService;

import java.util.Map;

public final class ServiceCallbacks implements ActivityResultCallback<Object> {
    public final Object owner;
    /**
     * The activity's ServiceConnectionImpl, whose `owner` the service refreshes; null otherwise.
     */
    public final Object connectionImpl;

    public ServiceCallbacks(Object owner) {
        this.owner = owner;
        this.connectionImpl = owner instanceof ServiceConnectionImpl ? owner : null;
    }

    /**
     * Permission results of MainActivity's launcher (permission name to granted): any refusal is
     * told to the user.
     */
    @Override
    public void onActivityResult(Object result) {
        if (owner instanceof MainActivity && result instanceof Map && ((Map<?, ?>) result).containsValue(Boolean.FALSE)) {
            MainActivity activity = (MainActivity) owner;
            ToastHelper.show(activity, activity.getString(R.string.NoPermission));
        }
    }

    /**
     * Runs on the main thread (MessageBus). Codes: 0 bring-up done (connectors ready); 2 USB
     * speed; 4 firmware version; 6 codec "VPU"/"JPU"; 7 VPU "support"/"unsupport"; 8 firmware-log
     * folder ready; 22 monitor status (0-3 monitors connected, 4 on, 5 off); 32 USB error;
     * 130 error text; 160/161 full update done/failed; 162 app older than the firmware; 163 the
     * firmware needs the bundled image. The main screen is refreshed after each.
     */
    public void onMessage(int code, Object arg) {
        DeviceService service = (DeviceService) owner;
        Log.d("ServiceCallbacks", "message " + code + ": " + arg);
        switch (code) {
            case 0:
                for (ConnectorState state : service.connectorStates.values()) {
                    state.ready = Boolean.TRUE.equals(arg);
                }
                break;
            case 2:
                service.usbSpeed = (String) arg;
                break;
            case 4:
                // Sent only when no update is flagged, so an update shown before is over.
                DeviceService.firmwareUpdating = false;
                service.firmwareVersion = (String) arg;
                break;
            case 6:
                service.screenFormat = (String) arg;
                break;
            case 7:
                service.vpuSupport = (String) arg;
                break;
            case 8:
                service.sendBroadcast(new Intent("GetFwLogOver").setPackage(service.getPackageName()).putExtra("path", (String) arg));
                return;
            case 22:
                int status = (Integer) arg;
                if (status <= 3) {
                    service.setConnectorEnabled(ConnectorType.CONNECTOR_DVI, status >= 1);
                    service.setConnectorEnabled(ConnectorType.CONNECTOR_HDMI, status >= 2);
                    service.setConnectorEnabled(ConnectorType.CONNECTOR_DVI_2, status >= 3);
                }
                break;
            case 130:
                ToastHelper.show(service, String.valueOf(arg));
                break;
            case 160:
            case 161:
                DeviceService.firmwareUpdating = false;
                ToastHelper.show(service, service.getString(code == 160 ? R.string.fw_update_done : R.string.fw_update_failed));
                break;
            case 162:
                ToastHelper.show(service, service.getString(R.string.app_version_low));
                break;
            case 163:
                // Also sent for a version the check cannot read; that flags nothing to update.
                // The update runs on its own thread; UpdateDialog shows while firmwareUpdating is set.
                if (service.usbSession != null && service.usbSession.adapter instanceof SmiUsbAdapter
                        && ((SmiUsbAdapter) service.usbSession.adapter).fwUpdateNeeded) {
                    DeviceService.firmwareUpdating = true;
                    new Thread(new DeviceInitTask((SmiUsbAdapter) service.usbSession.adapter, 2)).start();
                }
                break;
            default:
                break;
        }
        service.sendBroadcast(new Intent("RefreshUI").setPackage(service.getPackageName()));
    }
}
