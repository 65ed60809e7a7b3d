/*
 * Stand-in for the phone's USB host stack under Robolectric: a shadow of UsbRequest that hands a
 * queued buffer to the connection it was initialised on (UsbDeviceConnectionShadow), which fills
 * IN buffers from the plugged-in SmiAdapterStandIn and sends OUT buffers to it.
 */
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class UsbRequestShadow {
    @RealObject
    UsbRequest realRequest;
    UsbEndpoint endpoint;
    ByteBuffer buffer;
    private UsbDeviceConnectionShadow connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        if (connection == null)
            return false;
        this.buffer = buffer;
        return connection.queue(this);
    }

    @Implementation
    protected void close() {
        if (connection != null)
            connection.cancel(this);
        connection = null;
    }
}
