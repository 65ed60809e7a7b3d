package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.cysania.usbdisplay.AppTestRunner;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.AdapterPlug;
import standin.SmiAdapterStandIn;

@RunWith(AppTestRunner.class)
public class DeviceInitTaskTest {
    private SmiUsbAdapter adapter;

    private SmiAdapterStandIn bringUp(String deviceFirmware, String serial) throws InterruptedException {
        Robolectric.setupContentProvider(ApplicationContextProvider.class, "com.cysania.usbdisplay.SM77X.contextprovider");
        SmiAdapterStandIn standIn = new SmiAdapterStandIn(deviceFirmware, "BL1", serial, 512);
        UsbDevice device = AdapterPlug.plug(RuntimeEnvironment.getApplication(), standIn, true);
        adapter = new SmiUsbAdapter(device, "v 4.6.1.0", "0123456789ABCDEF");
        adapter.openConnection();
        new DeferredStart(adapter, 1).run();
        adapter.workerThread.join();
        return standIn;
    }

    @After
    public void close() {
        adapter.closeConnection();
    }

    @Test
    public void handshakeReachesDeviceReady() throws InterruptedException {
        SmiAdapterStandIn standIn = bringUp("v 4.6.1.0", "SERIAL");
        assertEquals("v 4.6.1.0", adapter.firmwareVersion);
        assertFalse(adapter.fwUpdateNeeded);
        assertEquals(SmiDeviceType.SMIDC_DOCK_TYPE, adapter.dockType);
        assertEquals("USB2.0", adapter.usbSpeedName);
        assertTrue(adapter.heartbeatAlive);
        assertTrue(SmiUsbAdapter.monitorPnpEnabled);
        // Exactly one payload arrives under 0x8005 during start-up.
        assertEquals(1, standIn.received(0x8005).size());
        assertTrue(adapter.readerThread.isAlive());
    }

    @Test
    public void olderFirmwareIsFlaggedForUpdateAndSkipsSetup() throws InterruptedException {
        SmiAdapterStandIn standIn = bringUp("v 4.5.2.0", "SERIAL");
        assertTrue(adapter.fwUpdateNeeded);
        // Setup is skipped: nothing arrives under 0x8115 and no heartbeat runs, yet the reader
        // thread still does.
        assertTrue(standIn.received(0x8115).isEmpty());
        assertFalse(adapter.heartbeatAlive);
        assertTrue(adapter.readerThread.isAlive());
    }

    @Test
    public void factorySerialIsReplacedBySeedAndTime() throws InterruptedException {
        // This serial is eight zeros followed by the seed, and it gets rewritten once under
        // 0x812E.
        SmiAdapterStandIn standIn = bringUp("v 4.6.1.0", "000000000123456789ABCDEF");
        List<byte[]> written = standIn.received(0x812E);
        assertEquals(1, written.size());
        // The new serial is the seed followed by eight digits, e.g. 0123456789ABCDEF12345678.
        assertTrue(new String(written.get(0), StandardCharsets.US_ASCII).matches("0123456789ABCDEF[0-9]{8}"));
        assertTrue(adapter.readerThread.isAlive());
    }
}
