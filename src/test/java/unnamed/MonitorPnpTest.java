/*
 * Checks how a SmiUsbAdapter binds monitors as ports change, against a SmiAdapterStandIn with two
 * monitors plugged. bringUp opens the connection, runs DeferredStart and joins its worker thread.
 * Each test first waits for the adapter to count the plugged monitors, then runs the delayed port
 * handling on the main looper and drains the adapter's own looper. Only then does it enable
 * monitors, attach a ScreenEncoder and call handlePortPnp. Last, it checks the mapped names, the
 * mode that was set and whether the monitors were turned on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysania.usbdisplay.AppTestRunner;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import standin.AdapterPlug;
import standin.SmiAdapterStandIn;

@RunWith(AppTestRunner.class)
public class MonitorPnpTest {
    private SmiAdapterStandIn standIn;
    private SmiUsbAdapter adapter;

    @Before
    public void bringUp() throws InterruptedException {
        Robolectric.setupContentProvider(ApplicationContextProvider.class, "com.cysania.usbdisplay.SM77X.contextprovider");
        standIn = new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SERIAL", 512);
        standIn.plugMonitor(0, SmiAdapterStandIn.Monitor.named("Left", 1920, 1080));
        // Left offers 1920x1080 and Right 1280x720, so 1280x720 is the mode the first test expects
        // the two to share.
        standIn.plugMonitor(1, SmiAdapterStandIn.Monitor.named("Right", 1280, 720));
        adapter = new SmiUsbAdapter(AdapterPlug.plug(RuntimeEnvironment.getApplication(), standIn, true), "v 4.6.1.0", "0123456789ABCDEF");
        adapter.openConnection();
        new DeferredStart(adapter, 1).run();
        // Joining waits for DeferredStart's worker to finish before any test reads the adapter's
        // state.
        adapter.workerThread.join();
    }

    @After
    public void close() {
        adapter.closeConnection();
    }

    /**
     * This wait only sleeps, 100 rounds of 50 ms, about 5 s in all; the tests idle the loopers
     * themselves.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @Test
    public void plugAndUnplugRebindMonitorsOnTheirCommonMode() throws Exception {
        // The adapter announces its ports after heartbeat-on; they are acted on a second later,
        // on the adapter's looper, which must be done before capture starts.
        waitFor(() -> adapter.getMonitorCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(adapter.active);
        // Runs what the port handling posted to the adapter's own looper.
        shadowOf(adapter.looperThread.getLooper()).idle();

        // Once capture runs, a port change binds each monitor, reads its EDID and modes, and sets
        // the mode both share.
        BaseSmiAdapter.monitorEnabled = true;
        adapter.screenEncoder = new ScreenEncoder(null, adapter, adapter);
        adapter.handlePortPnp();
        assertEquals(new HashSet<>(Arrays.asList("Left", "Right")), new HashSet<>(adapter.getDeviceMap().values()));
        assertEquals(new ModeInfo(1280, 720, 32, 60), adapter.getModeInfo());
        assertTrue(standIn.monitorsOn());

        // The unplug is handled away from the test thread, so the wait ends only once Left alone
        // is mapped and the width is back to 1920; then the adapter's looper is drained.
        standIn.unplugMonitor(1);
        waitFor(() -> adapter.getDeviceMap().size() == 1 && adapter.width == 1920);
        shadowOf(adapter.looperThread.getLooper()).idle();
        assertEquals("Left", adapter.getDeviceMap().get(0));
        assertEquals(new ModeInfo(1920, 1080, 32, 60), adapter.getModeInfo());
        // getMonitorCount returns a boxed value, and the cast makes assertEquals compare ints.
        assertEquals(1, (int) adapter.getMonitorCount());
    }

    @Test
    public void monitorWithoutModesLeavesMonitorsOff() throws Exception {
        waitFor(() -> adapter.getMonitorCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(adapter.looperThread.getLooper()).idle();
        // The third monitor has a valid EDID but an empty mode table.
        standIn.plugMonitor(2, new SmiAdapterStandIn.Monitor(SmiAdapterStandIn.edid("NoModes", 1920, 1080), new int[0][]));
        waitFor(() -> adapter.getMonitorCount() == 3);

        // no mode is common to all three, so none is set
        BaseSmiAdapter.monitorEnabled = true;
        adapter.screenEncoder = new ScreenEncoder(null, adapter, adapter);
        adapter.handlePortPnp();
        assertEquals(new HashSet<>(Arrays.asList("Left", "Right", "NoModes")), new HashSet<>(adapter.getDeviceMap().values()));
        // With no shared mode, the monitors stay off even though all three names were read.
        assertFalse(standIn.monitorsOn());
    }
}
