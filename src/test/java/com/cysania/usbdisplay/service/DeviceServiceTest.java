/*
 * DeviceService as the app starts it (no action), with the adapter stand-in plugged in: foreground
 * start, no adapter, a refused permission, detach, and the firmware update the version check
 * calls for, followed through the adapter's restarts.
 */
package com.cysania.usbdisplay.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;

import com.cysania.usbdisplay.AppTestRunner;
import com.cysania.usbdisplay.EntryActivity;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdapterPlug;
import standin.SmiAdapterStandIn;
import unnamed.ConnectorType;

/**
 * Each test starts DeviceService through the controller field, which tearDown destroys; the
 * helpers plug an adapter and poll for the service's background work to finish.
 */
@RunWith(AppTestRunner.class)
public class DeviceServiceTest {
    private Application app;
    private ServiceController<DeviceService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manifest's context provider, which the firmware and USB code read, as the platform
        // would create it.
        Robolectric.setupContentProvider(ApplicationContextProvider.class, "com.cysania.usbdisplay.SM77X.contextprovider");
        // Gives ANDROID_ID a fixed value for any code under test that reads it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void tearDown() {
        // Skipped when a test never started the service; otherwise the service is destroyed so the
        // next test builds a fresh one.
        if (controller != null) {
            controller.destroy();
        }
    }

    private DeviceService start() {
        // Created, then started with flags 0, start id 1 and no intent; the controller is kept for
        // tearDown.
        controller = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static SmiAdapterStandIn adapter(String firmwareVersion) {
        SmiAdapterStandIn adapter = new SmiAdapterStandIn(firmwareVersion, "BL1", "SERIAL", 512);
        // One 1920x1080 monitor on port 0, so the service has a DVI connector to report ready.
        adapter.plugMonitor(0, SmiAdapterStandIn.Monitor.named("A", 1920, 1080));
        return adapter;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds, since the adapter work finishes after start returns.
        AppTestRunner.waitUntil(15000, condition);
    }

    @Test
    public void serviceStartsInForegroundAndOpensThePermittedAdapter() throws Exception {
        // Plugged with true, the setting that refusedPermissionOpensNothing flips to false.
        AdapterPlug.plug(app, adapter("v 4.6.1.0"), true);
        DeviceService service = start();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("com.smi.usbDisplay.notification", notification.getChannelId());
        assertFalse(shadowOf(service).isForegroundStopped());
        // The firmware version is already read when start returns, while the ready state is only
        // polled for afterwards.
        assertEquals("v 4.6.1.0", service.smiFirmwareVersion);
        waitUntil(service::isDeviceReady);
    }

    @Test
    public void withoutAdapterTheNotificationGoesAndNothingOpens() {
        DeviceService service = start();

        // With no adapter, the foreground notification is dropped during the start command itself,
        // before any looper idle.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // Runs what the start posted to the main thread, so the null session is checked after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.usbSession);
    }

    @Test
    public void refusedPermissionOpensNothing() throws Exception {
        SmiAdapterStandIn adapter = adapter("v 4.6.1.0");
        // Plugged with false, so the permission is left to be asked for, and the test then refuses
        // it.
        AdapterPlug.plug(app, adapter, false);
        DeviceService service = start();

        // The service must have a request pending: answering it with a refusal must return true.
        assertTrue(AdapterPlug.answerPermission(app, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(service.usbSession);
        // Not a single command reached the adapter.
        assertTrue(adapter.commands.isEmpty());
    }

    @Test
    public void detachLeavesTheServiceNotConnected() throws Exception {
        UsbDevice device = AdapterPlug.plug(app, adapter("v 4.6.1.0"), true);
        DeviceService service = start();
        // Waits until the version is read and the DVI connector is ready, so the detach has state
        // to clear.
        waitUntil(() -> service.firmwareVersion != null && service.isConnectorReady(ConnectorType.CONNECTOR_DVI));

        AdapterPlug.unplug(app, device);
        // Delivers the detach broadcast and whatever it posts before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isDeviceReady());
        assertNull(service.usbSession);
        assertNull(service.firmwareVersion);
        assertFalse(service.isConnectorReady(ConnectorType.CONNECTOR_DVI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void olderFirmwareTakesTheIntermediateThenTheBundledImageAndComesBackCurrent() throws Exception {
        // Marks the app as past its first launch in the "is_first_launch" preferences before
        // EntryActivity is set up below.
        app.getSharedPreferences("is_first_launch", Context.MODE_PRIVATE).edit().putBoolean("is_first_launch", false).commit();
        SmiAdapterStandIn adapter = adapter("v 4.4.0.0");
        AdapterPlug.plug(app, adapter, true);
        DeviceService service = start();
        // Drops the activity starts made during start, so the loop sees only those that follow an
        // adapter restart.
        shadowOf(app).clearNextStartedActivities();

        // After each image the adapter restarts; the system starts the app's activity for it again.
        waitUntil(() -> {
            Intent attached = shadowOf(app).getNextStartedActivity();
            if (attached != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(attached.getAction()))
                Robolectric.buildActivity(EntryActivity.class, attached).setup();
            return "v 4.6.1.0".equals(service.firmwareVersion);
        });
        List<byte[]> images = adapter.received(0x0206);
        assertEquals(2, images.size());
        assertArrayEquals("v 4.5.0.0\n".getBytes(StandardCharsets.US_ASCII), images.get(0));
        assertArrayEquals("v 4.6.1.0\n".getBytes(StandardCharsets.US_ASCII), images.get(1));
        assertEquals("v 4.6.1.0", adapter.firmwareVersion);
        // The static update flag is cleared again once the adapter is current.
        assertFalse(DeviceService.firmwareUpdating);
    }

    @Test
    public void currentFirmwareIsNotUpdated() throws Exception {
        SmiAdapterStandIn adapter = adapter("v 4.6.1.0");
        AdapterPlug.plug(app, adapter, true);
        DeviceService service = start();

        waitUntil(() -> service.firmwareVersion != null);
        assertTrue(adapter.received(0x0206).isEmpty());
    }
}
