/*
 * Binder a bound service returns: it hands the service object itself to the client in the same
 * process.
 */
package unnamed;

import android.app.Service;
import android.os.Binder;

public final class ServiceBinder extends Binder {
    public final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }
}
