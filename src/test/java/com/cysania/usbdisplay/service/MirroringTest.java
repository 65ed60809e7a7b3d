/*
 * Mirroring as the app runs it, with the adapter and screen-capture stand-ins: Start with a monitor
 * sends the phone's screen to the adapter as JPEG frames of the captured size; Pause stops them and
 * Start brings them back; a stopped projection tears capture down and Start works again. Start
 * without an adapter, or without a monitor, gives the code's toasts and sends nothing.
 */
package com.cysania.usbdisplay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;

import com.cysania.usbdisplay.AppTestRunner;
import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.MediaProjectionActivity;
import com.cysania.usbdisplay.SM77X.R;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.AdapterPlug;
import standin.MediaProjectionShadow;
import standin.SmiAdapterStandIn;
import unnamed.ConnectorType;
import unnamed.ScreenEncoder;

/**
 * Each test keeps its DeviceService controller in controller, which tearDown closes and destroys;
 * start() keeps the ScreenRecorder's controller in recorder, and serviceWith keeps the set-up
 * MainActivity in activity.
 */
@RunWith(AppTestRunner.class)
public class MirroringTest {
    private Application app;
    private ServiceController<DeviceService> controller;
    private ServiceController<ScreenRecorder> recorder;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // A 2x2 bitmap erased to red is what MediaProjectionShadow shows as the screen, so sent
        // frames can be checked for red.
        Bitmap picture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        MediaProjectionShadow.show(picture);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Closes the USB session before the service is destroyed.
            controller.get().closeUsbSession();
            controller.destroy();
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds, since frames are encoded and sent after the calls that start them
        // return.
        AppTestRunner.waitUntil(20000, condition);
    }

    /** The service with the adapter open and its monitors (if any) reported. */
    private DeviceService serviceWith(SmiAdapterStandIn adapter) throws InterruptedException {
        AdapterPlug.plug(app, adapter, true);
        controller = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        DeviceService service = controller.get();
        // Waits first for the firmware version, then for the DVI connector when the adapter has a
        // monitor; a monitor-less adapter passes the second wait at once.
        waitUntil(() -> service.firmwareVersion != null);
        waitUntil(() -> adapter.monitorCount() == 0 || service.isConnectorReady(ConnectorType.CONNECTOR_DVI));
        // MainActivity's bind then receives this service's binder, and the assert below checks
        // that it took effect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the bind connection to the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service, activity.deviceService);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
        // The queues of started activities and services were emptied just above, so start() and
        // startedService see only the starts made after this.
        return service;
    }

    /** The next service start with this action (binding the recorder also counts as a start). */
    private Intent startedService(String action) {
        Intent intent;
        do {
            // Pops starts in order and discards those with other actions; running out without a
            // match fails the assert below.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        assertTrue(action, intent != null);
        return intent;
    }

    /** Start on the main screen, the user's consent, and the recorder the service starts. */
    private void start(DeviceService service) {
        // The recorder is created first and its binder registered, so the service's bind to
        // ScreenRecorder reaches this instance.
        recorder = Robolectric.buildService(ScreenRecorder.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecorder.class), recorder.get().onBind(null));
        // Start on the main screen opens MediaProjectionActivity for the user's consent.
        activity.start(activity.startButton);
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaProjectionActivity.class.getName(), consent.getComponent().getClassName());
        ActivityController<MediaProjectionActivity> screen = Robolectric.buildActivity(MediaProjectionActivity.class, consent).setup();
        // The request that MediaProjectionActivity made is answered with RESULT_OK and an empty
        // data intent, after which the activity finishes.
        Intent ask = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(ask, Activity.RESULT_OK, new Intent());
        assertTrue(screen.get().isFinishing());

        // Runs what the result posted, including the service start that carries the granted
        // action.
        shadowOf(Looper.getMainLooper()).idle();
        Intent granted = startedService("com.cysania.usbdisplay.SM77X.ACTION_CAPTURE_REQUEST_GRANTED");
        assertEquals(ScreenRecorder.class.getName(), granted.getComponent().getClassName());
        // Robolectric only records service starts, so the granted intent is delivered to the
        // recorder by hand.
        recorder.withIntent(granted).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After the grant, the service marks capture started and holds this very recorder.
        assertTrue(service.captureStarted);
        assertEquals(recorder.get(), service.screenRecorder);
    }

    private static SmiAdapterStandIn adapterWithMonitor() {
        SmiAdapterStandIn adapter = new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SERIAL", 512);
        // A 1280x720 monitor on port 0, the size the first test expects each JPEG frame to have.
        adapter.plugMonitor(0, SmiAdapterStandIn.Monitor.named("A", 1280, 720));
        return adapter;
    }

    @Test
    public void startSendsTheScreenAsJpegFramesPauseStopsThemStartResumes() throws Exception {
        SmiAdapterStandIn adapter = adapterWithMonitor();
        DeviceService service = serviceWith(adapter);

        start(service);
        // Waits for three frames, then decodes the latest one with ImageIO.
        waitUntil(() -> adapter.frameCount >= 3);
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(adapter.lastFrame));
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());
        // Checks the centre pixel of the red picture; JPEG is lossy, so red only needs to be above
        // 200, and green and blue below 60.
        int rgb = frame.getRGB(640, 360);
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 60);

        activity.stop(activity.stopButton);
        // The first 300 ms lets frames already under way land; the count must then hold still for
        // 600 ms.
        Thread.sleep(300);
        int paused = adapter.frameCount;
        Thread.sleep(600);
        assertEquals(paused, adapter.frameCount);

        activity.start(activity.startButton);
        // Frames resume from this press alone, with no new consent, and more than two new ones
        // must arrive.
        waitUntil(() -> adapter.frameCount > paused + 2);
    }

    @Test
    public void stoppedProjectionTearsCaptureDownAndStartWorksAgain() throws Exception {
        SmiAdapterStandIn adapter = adapterWithMonitor();
        DeviceService service = serviceWith(adapter);
        start(service);
        waitUntil(() -> adapter.frameCount > 0);
        // The encoder is kept before the stop because the session's secondary is cleared by it.
        ScreenEncoder encoder = (ScreenEncoder) service.usbSession.secondary;

        // The user ends the cast: the recorder reports it to the service.
        DeviceService.SESSION_HOLDER.projection.stop();
        // The recorder's report arrives as a service start with the stopped action, which is then
        // handed to DeviceService as start id 2.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = startedService("com.cysania.usbdisplay.SM77X.ACTION_PROJECT_STOPPED");
        controller.withIntent(stopped).startCommand(0, 2);
        assertNull(DeviceService.SESSION_HOLDER.projection);
        assertFalse(service.captureStarted);
        assertNull(service.usbSession.secondary);
        // The encoder's image reader is polled for rather than asserted at once.
        waitUntil(() -> encoder.imageReader == null);
        // Counted after teardown, so the frames awaited below come from the new capture.
        int before = adapter.frameCount;

        start(service);
        waitUntil(() -> adapter.frameCount > before + 2);
    }

    @Test
    public void startWithoutAdapterOrMonitorToastsAndSendsNothing() throws Exception {
        // Created but never started, so no adapter is open when startCapture runs.
        controller = Robolectric.buildService(DeviceService.class).create();
        controller.get().startCapture();
        shadowOf(Looper.getMainLooper()).idle();
        // With no adapter, startCapture shows the suddenly toast.
        assertEquals(app.getString(R.string.suddenly), ShadowToast.getTextOfLatestToast());
        // Destroyed here because serviceWith builds a second service into controller, and tearDown
        // only reaches that one.
        controller.destroy();

        // An adapter with no monitor plugged.
        SmiAdapterStandIn adapter = new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SERIAL", 512);
        DeviceService service = serviceWith(adapter);
        start(service);
        // With an adapter but no monitor, Start ends at the charingToast toast.
        assertEquals(app.getString(R.string.charingToast), ShadowToast.getTextOfLatestToast());
        // One real second for background work and one second of main-looper time, after which
        // still no frame has been sent.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, adapter.frameCount);
        assertFalse(service.isConnectorReady(ConnectorType.CONNECTOR_DVI));
    }
}
