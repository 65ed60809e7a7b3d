package unnamed;

import static org.junit.Assert.assertArrayEquals;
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

import java.util.List;

import standin.AdapterPlug;
import standin.SmiAdapterStandIn;

@RunWith(AppTestRunner.class)
public class DeviceInitTaskTest {
    private SmiUsbAdapter adapter;

    private SmiAdapterStandIn bringUp(String deviceFirmware) {
        Robolectric.setupContentProvider(ApplicationContextProvider.class, "com.cysania.usbdisplay.SM77X.contextprovider");
        SmiAdapterStandIn standIn = new SmiAdapterStandIn(deviceFirmware, "BL1", "SERIAL", 512);
        UsbDevice device = AdapterPlug.plug(RuntimeEnvironment.getApplication(), standIn, true);
        adapter = new SmiUsbAdapter(device, "v 4.6.1.0", "0123456789ABCDEF");
        adapter.openConnection();
        new DeviceInitTask(adapter, 3).run();
        return standIn;
    }

    @After
    public void close() {
        adapter.closeConnection();
    }

    @Test
    public void handshakeReachesDeviceReady() {
        SmiAdapterStandIn standIn = bringUp("v 4.6.1.0");
        assertEquals("v 4.6.1.0", adapter.versionString);
        assertFalse(adapter.fwUpdateNeeded);
        assertEquals(SmiDeviceType.SMIDC_DOCK_TYPE, adapter.dockType);
        assertEquals("USB2.0", adapter.usbSpeedName);
        assertTrue(adapter.heartbeatAlive);
        assertTrue(SmiUsbAdapter.monitorPnpEnabled);
        assertEquals(1, standIn.received(0x8005).size());
        assertTrue(adapter.readerThread.isAlive());
    }

    @Test
    public void olderFirmwareSkipsSetupAndUpdateSendsTheBundledImage() throws Exception {
        SmiAdapterStandIn standIn = bringUp("v 4.5.2.0");
        assertTrue(adapter.fwUpdateNeeded);
        assertTrue(standIn.received(0x8115).isEmpty());
        assertFalse(adapter.heartbeatAlive);

        new DeviceInitTask(adapter, 2).run();
        List<byte[]> images = standIn.received(0x0206);
        assertEquals(1, images.size());
        assertArrayEquals(FirmwareLoader.loadBinary(2097152, "Firmware770/smi_app.bin"), images.get(0));
    }
}
