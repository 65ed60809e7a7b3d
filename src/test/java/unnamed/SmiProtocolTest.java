/*
 * Checks the SMI packet layer both on its own and through a connected adapter. The first test
 * builds a header, reads its fields back from the little-endian wire bytes and parses them again.
 * The second brings an adapter up with DeferredStart and sends real requests, checking that
 * replies are matched by type and status. The third parses an EDID built by
 * SmiAdapterStandIn.edid.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cysania.usbdisplay.AppTestRunner;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import standin.AdapterPlug;
import standin.SmiAdapterStandIn;

@RunWith(AppTestRunner.class)
public class SmiProtocolTest {

    @Test
    public void headerRoundTripsAndReplyClassDropsTheResponseFlag() {
        PacketHeader header = new PacketHeader();
        header.magic = SmiUsbAdapter.packetMagic;
        header.version = 1;
        // 1 << 15 | 1 << 8 | 58 = 32768 + 256 + 58 = 0x813A; bit 15 is the response flag that
        // dataClassOf drops, which still leaves the control class.
        header.command = 1 << 15 | 1 << 8 | 58;
        // Integer.MAX_VALUE goes on the wire as 0xFFFF at offset 14, so only its low 16 bits are
        // kept.
        header.targetId = Integer.MAX_VALUE;
        header.displayDeviceId = 3;
        header.headerSize = 32;
        header.payloadSize = 2;
        byte[] packet = header.buildWithPayload(new byte[]{7, 8});
        // A 32-byte header plus the 2 payload bytes, whose size is written at offset 24.
        assertEquals(34, packet.length);
        ByteBuffer wire = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x813A, wire.getShort(12) & 0xFFFF);
        assertEquals(0xFFFF, wire.getShort(14) & 0xFFFF);
        assertEquals(2, wire.getInt(24));

        PacketHeader parsed = PacketHeader.parse(packet);
        assertArrayEquals(SmiUsbAdapter.packetMagic, parsed.magic);
        assertEquals(0x813A, parsed.command);
        assertEquals(3, parsed.displayDeviceId);
        assertEquals(0, parsed.status);
        assertEquals(DataClass.SMIDC_DATA_CLASS_CONTROL, DataClass.valueMap.get(CommandIds.dataClassOf(parsed.command)));
        // For a 16-byte zero buffer, parse returns null rather than throwing.
        assertNull(PacketHeader.parse(new byte[16]));
    }

    @Test
    public void repliesAreMatchedByTypeAndStatus() throws InterruptedException {
        Robolectric.setupContentProvider(ApplicationContextProvider.class, "com.cysania.usbdisplay.SM77X.contextprovider");
        SmiAdapterStandIn standIn = new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SERIAL", 1024);
        SmiUsbAdapter adapter = new SmiUsbAdapter(AdapterPlug.plug(RuntimeEnvironment.getApplication(), standIn, true), "v 4.6.1.0", "0123456789ABCDEF");
        adapter.openConnection();
        new DeferredStart(adapter, 1).run();
        // Joining waits for DeferredStart's work, so usbSpeedName is set before it is read.
        adapter.workerThread.join();
        try {
            assertEquals("USB3.0", adapter.usbSpeedName);
            ObjectPair caps = adapter.getDeviceCaps();
            assertEquals(ResultCode.SMIDC_NO_ERROR, caps.key);
            assertNotNull(caps.value);
            // A failed reply (status set) gives the call's own error.
            assertEquals(ResultCode.SMIDC_UNBIND_DISPLAY_DEVICE_2_OT_ERROR, adapter.unbindDisplayDevice(0, 2));
            PacketHeader query = new PacketHeader();
            query.magic = SmiUsbAdapter.packetMagic;
            // An unknown notification is logged, not thrown (thrown, it would end the reader).
            query.command = 3 << 8 | 0x30;
            adapter.handleNotification(ByteBuffer.wrap(Arrays.copyOf(query.build(), 1024)));
            // A later request still gets its reply, so the reader went on after the unknown
            // notification.
            assertEquals(ResultCode.SMIDC_NO_ERROR, adapter.getDeviceCaps().key);
        } finally {
            adapter.closeConnection();
        }
    }

    @Test
    public void edidGivesMonitorNameAndModes() {
        EdidMode edid = EdidParser.parse(ByteBuffer.wrap(SmiAdapterStandIn.edid("Office 24", 1920, 1080)));
        assertEquals("Office 24", edid.monitorName);
        assertEquals("SMI0000", edid.key);
        assertTrue(Arrays.asList(edid.modeTable).contains(new ModeInfo(1920, 1080, 24, 60)));
        // 128 zero bytes give null instead of an EdidMode.
        assertNull(EdidParser.parse(ByteBuffer.wrap(new byte[128])));
        // A new EdidMode names its monitor HDMI until an EDID is parsed.
        assertEquals("HDMI", new EdidMode().monitorName);
    }
}
