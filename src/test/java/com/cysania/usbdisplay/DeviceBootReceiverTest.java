/*
 * Checks that a boot-completed or RESET_SERVICE broadcast starts DeviceService, and that a
 * screen-on intent handed straight to the receiver starts nothing.
 */
package com.cysania.usbdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cysania.usbdisplay.service.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DeviceBootReceiverTest {

    private String startedBy(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Limited to the app's own package so its manifest receiver gets it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the next started service removes it from the queue, so each call sees only the
        // start its own broadcast caused.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootAndResetStartServiceOtherActionsDoNot() {
        assertEquals(DeviceService.class.getName(), startedBy(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(DeviceService.class.getName(), startedBy("com.cysania.usbdisplay.RESET_SERVICE"));
        new DeviceBootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));
        // Null because the two earlier starts were already taken.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
