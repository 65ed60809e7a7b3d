/*
 * The adapter plugged into a phone where the app already runs: the system's attach reaches
 * DeviceService through EntryActivity, the adapter comes up ready with its two monitors, and the
 * main screen shows it connected.
 */
package com.cysania.usbdisplay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cysania.usbdisplay.AppTestRunner;
import com.cysania.usbdisplay.EntryActivity;
import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.SM77X.R;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import standin.AdapterPlug;
import standin.SmiAdapterStandIn;
import unnamed.ConnectorType;

@RunWith(AppTestRunner.class)
public class AdapterAttachTest {

    @Test
    public void pluggedAdapterComesUpReadyWithItsTwoMonitors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered under the authority given here, before any activity or service runs.
        Robolectric.setupContentProvider(ApplicationContextProvider.class, "com.cysania.usbdisplay.SM77X.contextprovider");
        // An ANDROID_ID is in place before the adapter starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Past first launch, so EntryActivity passes the device on instead of opening the
        // explanation.
        app.getSharedPreferences("is_first_launch", Context.MODE_PRIVATE).edit().putBoolean("is_first_launch", false).commit();
        // The app runs with no adapter: its service and the main screen bound to it.
        ServiceController<DeviceService> serviceController = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        DeviceService service = serviceController.get();
        // bindService from MainActivity gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                service.onBind(new Intent(app, DeviceService.class)));
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        assertFalse(service.isDeviceReady());

        SmiAdapterStandIn adapter = new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SM770STANDIN", 512);
        // Two monitors on ports 0 and 1; below, DVI and HDMI are ready and DVI_2 is not.
        adapter.plugMonitor(0, SmiAdapterStandIn.Monitor.named("Left", 1920, 1080));
        adapter.plugMonitor(1, SmiAdapterStandIn.Monitor.named("Right", 1280, 720));
        AdapterPlug.plug(app, adapter, true);
        // The system starts the app's activity for the adapter; it passes the device on.
        Intent attached;
        // Skips any other activity starts queued before the one for EntryActivity.
        do {
            attached = shadowOf(app).getNextStartedActivity();
        } while (!EntryActivity.class.getName().equals(attached.getComponent().getClassName()));
        // Building EntryActivity with the attach intent runs the path that hands the device to the
        // service.
        Robolectric.buildActivity(EntryActivity.class, attached).setup();

        // Waits up to 20 s of real time for HDMI to be ready, running the main looper 100 ms per
        // round, since the adapter comes up on other threads.
        long end = System.currentTimeMillis() + 20000;
        while (!service.isConnectorReady(ConnectorType.CONNECTOR_HDMI) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs what the service posted to the main thread, so the main screen shows the new state.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isDeviceReady());
        assertEquals("v 4.6.1.0", service.firmwareVersion);
        assertTrue(service.isConnectorReady(ConnectorType.CONNECTOR_DVI));
        assertTrue(service.isConnectorReady(ConnectorType.CONNECTOR_HDMI));
        assertFalse(service.isConnectorReady(ConnectorType.CONNECTOR_DVI_2));
        assertEquals(app.getString(R.string.device_connected), main.devicesStatusText.getText().toString());
        // The main screen shows the adapter connected over USB2.0 and enables start.
        assertEquals("USB2.0", main.usbVersionText.getText().toString());
        assertTrue(main.startButton.isEnabled());

        // The activity is torn down before the service it is bound to.
        mainController.pause().stop().destroy();
        serviceController.destroy();
    }
}
