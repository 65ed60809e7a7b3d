/*
 * Stand-in for the phone's USB host stack under Robolectric: a shadow of UsbDeviceConnection that
 * routes each endpoint of the device it was opened on to the SmiAdapterStandIn plugged in as that
 * device (AdapterPlug). Bulk writes go to the device's OUT endpoints; bulk reads and UsbRequests
 * queued on the IN endpoint take the device's messages, one per transfer; requestWait returns
 * whichever queued request completed. (Robolectric's own shadow pipes every endpoint into one
 * blocking 1 KiB stream and returns only the request set up last.) Once the device is unplugged or
 * the connection closed, transfers fail and requestWait returns null, as on a phone.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class UsbDeviceConnectionShadow {
    @RealObject
    private UsbDeviceConnection realConnection;
    private volatile boolean closed;
    // Requests queued on the IN endpoint wait here for a device message; OUT requests complete at once.
    private final ConcurrentLinkedQueue<UsbRequestShadow> waitingIn = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<UsbRequestShadow> completed = new ConcurrentLinkedQueue<>();

    private SmiAdapterStandIn device() {
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed ? null : AdapterPlug.pluggedIn(usbDevice);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return device() != null;
    }

    @Implementation
    protected boolean setInterface(UsbInterface usbInterface) {
        return device() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return device() != null;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected boolean resetDevice() {
        SmiAdapterStandIn device = device();
        if (device == null)
            return false;
        device.reset();
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SmiAdapterStandIn device = device();
        if (device == null)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            device.write(endpoint.getAddress(), buffer, offset, length);
            return length;
        }
        try {
            byte[] message = device.read(timeout);
            if (message == null)
                return -1;
            int n = Math.min(length, message.length);
            System.arraycopy(message, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return requestWait(-1);
        } catch (TimeoutException e) {
            return null;
        }
    }

    /** A negative timeout waits for good, 0 does not wait. */
    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            SmiAdapterStandIn device = device();
            if (device == null)
                return null;
            UsbRequestShadow done = completed.poll();
            if (done != null)
                return done.realRequest;
            try {
                UsbRequestShadow in = waitingIn.peek();
                if (in != null) {
                    byte[] message = device.read(20);
                    if (message != null && waitingIn.remove(in)) {
                        ByteBuffer buffer = in.buffer;
                        buffer.put(message, 0, Math.min(buffer.remaining(), message.length));
                        return in.realRequest;
                    }
                } else {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            if (timeout >= 0 && System.currentTimeMillis() >= deadline)
                throw new TimeoutException();
        }
    }

    /** UsbRequest.queue: an OUT request sends its buffer's remaining bytes at once. */
    boolean queue(UsbRequestShadow request) {
        SmiAdapterStandIn device = device();
        if (device == null)
            return false;
        if (request.endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            waitingIn.add(request);
        } else {
            ByteBuffer buffer = request.buffer;
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            device.write(request.endpoint.getAddress(), bytes, 0, bytes.length);
            completed.add(request);
        }
        return true;
    }

    void cancel(UsbRequestShadow request) {
        waitingIn.remove(request);
        completed.remove(request);
    }
}
