/*
 * Tests the routing EntryActivity does before finishing. A main launch opens the permission
 * explanation the first time, and MainActivity with DeviceService afterwards. A USB attach intent,
 * once past first launch with the service running, is passed on as an app broadcast holding the
 * same UsbDevice and starts nothing.
 */
package com.cysania.usbdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.cysania.usbdisplay.service.DeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

@RunWith(AppTestRunner.class)
public class EntryActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A static flag, reset so a value left by an earlier test cannot change whether the
        // service gets started.
        DeviceService.serviceRunning = false;
    }

    private EntryActivity launch(Intent intent) {
        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class, intent).create();
        // Every route ends with the activity finishing during onCreate.
        assertTrue(controller.get().isFinishing());
        return controller.get();
    }

    @Test
    public void firstLaunchOpensExplanationAndLaterLaunchOpensMainWithService() {
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(app, EntryActivity.class);
        EntryActivity first = launch(main);
        assertEquals(PermissionExplainActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The first launch left the first-launch preference set, so the same intent now routes to
        // MainActivity and starts the service.
        EntryActivity second = launch(main);
        assertEquals(MainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DeviceService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void usbAttachIsSentOnAsAppBroadcastWithTheDevice() {
        // Skips the first-launch route, and the running flag means no service start is expected.
        app.getSharedPreferences("is_first_launch", Context.MODE_PRIVATE).edit().putBoolean("is_first_launch", false).commit();
        DeviceService.serviceRunning = true;
        // Made without calling a constructor.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        EntryActivity activity = launch(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .setClass(app, EntryActivity.class).putExtra(UsbManager.EXTRA_DEVICE, device));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the forwarded one.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.cysania.usbdisplay.SM77X.ACTION_USB_DEVICE_ATTACHED", broadcast.getAction());
        assertSame(device, broadcast.getParcelableExtra(UsbManager.EXTRA_DEVICE));
    }
}
