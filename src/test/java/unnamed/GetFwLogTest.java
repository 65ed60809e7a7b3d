/*
 * Get Fw Log: from the About dialog, the adapter's log blocks end up in FwLog_770/fw.txt and the
 * folder is shared to Documents; the block rules FwLogWriter2 writes by.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.widget.Toolbar;

import com.cysania.usbdisplay.AppTestRunner;
import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.SM77X.R;
import com.cysania.usbdisplay.service.DeviceService;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.AdapterPlug;
import standin.MediaStoreStandIn;
import standin.SmiAdapterStandIn;

/**
 * Tests either run DeviceService with an adapter or drive SmiUsbAdapter.createFwLogFile directly,
 * and then read FwLog_770/fw.txt from the cache directory.
 */
@RunWith(AppTestRunner.class)
public class GetFwLogTest {
    private Application app;
    private ServiceController<DeviceService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The platform creates the manifest's provider at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ApplicationContextProvider.class, "com.cysania.usbdisplay.SM77X.contextprovider");
    }

    @After
    public void tearDown() {
        // Only the first test builds its service into controller.
        if (controller != null)
            controller.destroy();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        AppTestRunner.waitUntil(20000, condition);
    }

    private List<Intent> logOverBroadcasts() {
        // Takes all broadcasts sent so far and keeps those with the action GetFwLogOver, whose
        // path extra names the finished log folder.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "GetFwLogOver".equals(intent.getAction())).collect(Collectors.toList());
    }

    @Test
    public void aboutGetFwLogWritesTheAdapterLogAndSharesItsFolder() throws Exception {
        File root = MediaStoreStandIn.install(app);
        SmiAdapterStandIn adapter = new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SERIAL", 512);
        adapter.plugMonitor(0, SmiAdapterStandIn.Monitor.named("A", 1920, 1080));
        // Plugged with permission and one monitor on port 0, so the adapter's log has a plug event
        // to report.
        AdapterPlug.plug(app, adapter, true);
        controller = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        DeviceService service = controller.get();
        waitUntil(() -> service.firmwareVersion != null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                service.onBind(new Intent(app, DeviceService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.about, 0);
        // Index 7 of the About list sets fwLogRequested at once, before any log is written.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(7);
        assertTrue(activity.fwLogRequested);
        File documents = new File(root, "Documents");
        // Sharing to Documents is the last step, so one file there means the log was written.
        waitUntil(() -> documents.list() != null && documents.list().length == 1);

        byte[] fw = Files.readAllBytes(new File(app.getCacheDir(), "FwLog_770/fw.txt").toPath());
        // Strips each block's line ending and its padding zeros so the text can be searched.
        String log = new String(fw, StandardCharsets.UTF_8).replace("\r\n\0", "").replace("\0", "");
        assertTrue(log, log.contains("monitor plugged into port 0\n"));
        assertTrue(log, log.contains("command 0x0030 target 0 display 0, 0 bytes\n"));
        File zip = documents.listFiles()[0];
        // The name is 8 or 9 digits followed by the folder name, the same naming GetHostLogTest
        // checks.
        assertTrue(zip.getName(), zip.getName().matches("\\d{8,9}FwLog_770.zip"));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // The folder entry comes first, then fw.txt with exactly the bytes on disk.
            assertEquals("FwLog_770/", in.getNextEntry().getName());
            ZipEntry entry = in.getNextEntry();
            assertEquals("FwLog_770/fw.txt", entry.getName());
            assertArrayEquals(fw, in.readAllBytes());
        }
        // The flag is cleared once the share is done.
        assertFalse(activity.fwLogRequested);
        // The heartbeat, turned off for the log, is back on.
        List<byte[]> heartbeats = adapter.received(0x8115);
        assertArrayEquals(new byte[]{1}, heartbeats.get(heartbeats.size() - 1));
    }

    /** A log block as the reader stores it: a 1024-byte packet of the given word and status. */
    private static ByteBuffer block(int status, int word, int payloadSize, int total, int index, int length, String text) {
        // Lays out "SMIC" at 0, status at 4, word at 12 and payload size at 24, then from 32 the
        // total, index, a zero and length, with the text at 48; every other byte stays zero.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.put("SMIC".getBytes(StandardCharsets.US_ASCII)).putInt(status).putShort(12, (short) word).putInt(24, payloadSize);
        b.position(32);
        b.putInt(total).putInt(index).putInt(0).putInt(length).put(text.getBytes(StandardCharsets.US_ASCII));
        // clear resets position and limit so the reader sees all 1024 bytes.
        return b.clear();
    }

    private static ByteBuffer block(int total, int index, String text) {
        // Builds a well-formed block with status 0, word 0x0030 and a payload size of 16 plus the
        // text length, e.g. 27 for the 11-character first line.
        return block(0, 0x0030, 16 + text.length(), total, index, text.length(), text);
    }

    private SmiUsbAdapter writeLog(ByteBuffer... blocks) throws Exception {
        // The adapter is only built, not opened.
        SmiUsbAdapter owner = new SmiUsbAdapter(AdapterPlug.plug(app, new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SERIAL", 512), true),
                "v 4.6.1.0", "0123456789ABCDEF");
        AppConfig.serviceCallbacks = new ServiceCallbacks(Robolectric.buildService(DeviceService.class).get());
        for (ByteBuffer b : blocks)
            owner.pendingMap.put(owner.nextFwLogSlot++, b);
        owner.createFwLogFile();
        // Completion is waited for through the GetFwLogOver broadcast.
        waitUntil(() -> !logOverBroadcasts().isEmpty());
        return owner;
    }

    @Test
    public void onlyWellFormedLogBlocksAreWrittenPaddedToEightAndTheLastEndsTheLog() throws Exception {
        // Each of the first five blocks breaks one rule: status 1, word 0x0130, word 0x002F, a
        // payload size of 8 below 16+5, or a length of 977 whose text would run from byte 48 past
        // the packet's end at 1024. None of their text appears in the log.
        SmiUsbAdapter owner = writeLog(
                block(1, 0x0030, 21, 2, 0, 5, "error"),
                block(0, 0x0130, 21, 2, 0, 5, "ctrl!"),
                block(0, 0x002F, 21, 2, 0, 5, "seria"),
                block(0, 0x0030, 8, 2, 0, 5, "short"),
                block(0, 0x0030, 21, 2, 0, 1024 - 47, "long!"),
                block(2, 0, "first line\n"),
                block(2, 1, "last\n"));

        // Each kept text is padded with zeros to a multiple of eight and followed by CR, LF and a
        // zero: 11 bytes become 16, and 5 become 8.
        byte[] expected = "first line\n\0\0\0\0\0\r\n\0last\n\0\0\0\r\n\0".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(expected, Files.readAllBytes(new File(app.getCacheDir(), "FwLog_770/fw.txt").toPath()));
        // The broadcast's path extra is the log folder, not fw.txt.
        assertEquals(new File(app.getCacheDir(), "FwLog_770").getPath(), logOverBroadcasts().get(0).getStringExtra("path"));
        // Writing the last block, index 1 of 2, resets the slot counter and empties the map.
        assertEquals(0, (int) owner.nextFwLogSlot);
        assertTrue(owner.pendingMap.isEmpty());
    }

    @Test
    public void aLogOfOneBlockEndsWithIt() throws Exception {
        // With a total of 1 and index 0, the first block is also the last, and its 10 bytes pad to
        // 16.
        writeLog(block(1, 0, "only block"));

        assertArrayEquals("only block\0\0\0\0\0\0\r\n\0".getBytes(StandardCharsets.US_ASCII),
                Files.readAllBytes(new File(app.getCacheDir(), "FwLog_770/fw.txt").toPath()));
    }
}
