/*
 * Wraps one opened USB device and one claimed interface. The constructor uses the shared static
 * UsbManager to open the device, then claims and selects the interface. On any failure it leaves
 * connection null, which isOpen reports. Data moves either synchronously through bulkTransfer,
 * which splits large buffers into chunks, or asynchronously: createRequest builds a UsbRequest
 * that readRequest or writeRequest queues before blocking in requestWait. lastTransferTime records
 * when the latest bulk call returned, and finalize releases the interface and closes the
 * connection.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public final class UsbTransfer
{
  public static final UsbManager usbManager;
  public long lastTransferTime;
  public final UsbInterface usbInterface;
  public UsbDeviceConnection connection;
  public int deviceId;

  /**
   * Runs once when the class loads, so ApplicationContextProvider.instance must already hold a
   * context before UsbTransfer is first touched.
   */
  static
  {
    Context context = ApplicationContextProvider.instance.getContext();
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }

  public UsbTransfer(UsbDevice usbDevice, UsbInterface usbInterface)
  {
    this.usbInterface = usbInterface;
    try
    {
      connection = usbManager
          .openDevice(usbDevice);
    } catch (IllegalArgumentException | SecurityException e)
    {
      Log.e("USBTransfer", "openDevice failed:" + usbDevice.getDeviceName(), e);
      connection = null;
      return;
    }
    // Reached only when openDevice did not throw; a null return from openDevice still records the
    // id but leaves isOpen false.
    deviceId = usbDevice.getDeviceId();

    if (connection != null)
    {
      // The force flag lets the claim detach a kernel driver; because of short-circuiting,
      // setInterface runs only after a successful claim.
      if (!connection.claimInterface(usbInterface, true) || !connection.setInterface(usbInterface))
      {
        Log.e("USBTransfer", "claim/setInterface Failed");
        connection.close();
        connection = null;
      }
    }
  }

  // Sends the data in chunks of at most 16384 bytes
  public final int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
  {
    int offset = 0;
    int ret = 0;

    // Example: length 40000 sends 16384 bytes at offset 0, then 16384 at offset 16384, then the
    // final call sends 7232 at offset 32768. A negative chunk result stops the loop and is
    // returned without the final call.
    if (length > 16384)
    {
      while (length > 16384 && ret >= 0)
      {

        ret = connection.bulkTransfer(endpoint,
            buffer,
            offset,
            16384, timeout);
        lastTransferTime = System.currentTimeMillis();
        length -= 16384;
        offset += 16384;
      }
    }

    if (ret < 0)
    {
      return ret;
    }
    ret = connection.bulkTransfer(endpoint,
        buffer,
        offset,
        length, timeout);
    lastTransferTime = System.currentTimeMillis();

    return ret;
  }

  public final ByteBuffer readRequest(UsbRequest request) throws IOException, TimeoutException
  {
    ByteBuffer buffer = ByteBuffer.allocate(1024);
    if (!request.queue(buffer))
    {
      throw new IOException("Queueing USB request failed");
    }
    // Blocks with no timeout until some queued request on this connection completes.
    UsbRequest response = connection.requestWait();
    if (response == null)
    {
      throw new TimeoutException("Waiting for USB request failed");
    }
    return buffer;
  }

  public final void writeRequest(UsbRequest request, ByteBuffer writeBuffer) throws IOException, TimeoutException
  {

    if (!request.queue(writeBuffer))
    {
      throw new IOException("Queueing USB request failed");
    }

    // Waits at most 1000 ms; a null result, as on timeout, is reported as an IOException rather
    // than a TimeoutException.
    UsbRequest response = connection.requestWait(1000L);
    if (response == null)
    {
      throw new IOException("Waiting for USB request failed");
    }

  }

  public final boolean isOpen()
  {
    return connection != null;
  }

  public final UsbRequest createRequest(UsbEndpoint usbEndpoint)
  {
    UsbRequest request = new UsbRequest();
    // Returns null when initialization fails, so callers must check before passing the request to
    // readRequest or writeRequest.
    if (!request.initialize(connection, usbEndpoint))
    {
      return null;
    }
    return request;
  }

  public final void resetDevice()
  {
    Log.e("USBTransfer", "USB communication failed. Restart the USB device.");
    if (connection == null)
    {
      return;
    }
    try
    {
      // resetDevice is a hidden API, so it is called through reflection
      Method method = UsbDeviceConnection.class.getMethod("resetDevice");
      // Lookup or invocation failures are sent to CrashLogger and swallowed; the connection
      // stays open either way.
      method.invoke(connection);
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
    {
      CrashLogger.report(e);
    }
  }

  @Override
  public final void finalize() throws Throwable
  {
    super.finalize();
    if (connection != null)
    {
      if (usbInterface != null)
      {
        // The interface is released before the connection is closed.
        connection.releaseInterface(usbInterface);
      }
      connection.close();
    }
  }
}
