/*
 * Service connection by kind. Kind 1 (MainActivity binding DeviceService) hands the service to the
 * activity, gives the service callbacks that lead back to this screen and refreshes it. Kind 0
 * (DeviceService binding ScreenRecorder) hands the recorder to the service.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.service.DeviceService;
import com.cysania.usbdisplay.service.ScreenRecorder;

public final class ServiceConnectionImpl implements ServiceConnection {
    /**
     * The owner of the connection: MainActivity for kind 1, DeviceService for kind 0.
     */
    public final Object owner;
    public final int kind;

    public ServiceConnectionImpl(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (kind == 1) {
            MainActivity mainActivity = (MainActivity) owner;
            DeviceService service = (DeviceService) ((ServiceBinder) binder).service;
            mainActivity.deviceService = service;
            service.callbacks = new ServiceCallbacks(this);
            mainActivity.refreshUi();
            mainActivity.updateWindowColors(service.isDeviceReady());
        } else {
            ((DeviceService) owner).screenRecorder = (ScreenRecorder) ((ServiceBinder) binder).service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (kind == 1) {
            ((MainActivity) owner).deviceService = null;
        } else {
            ((DeviceService) owner).screenRecorder = null;
        }
    }
}
