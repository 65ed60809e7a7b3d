package com.cysania.usbdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cysania.usbdisplay.SM77X.R;
import com.cysania.usbdisplay.service.DeviceService;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.AdapterPlug;
import standin.SmiAdapterStandIn;

import unnamed.ServiceConnectionImpl;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    private Application app;
    private DeviceService service;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the platform creates the manifest's providers before any activity
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        // Built without create(), so its onCreate has not run; onBind still gives the binder the
        // activity receives.
        service = Robolectric.buildService(DeviceService.class).get();
        // Any bindService to this component gets that binder, which is why the test can assert the
        // activity holds this very service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                service.onBind(new Intent(app, DeviceService.class)));
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs tasks due within the next 100 ms of fake time, not only those due now, so short
        // delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String latestToast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void mainScreenBindsServiceAndShowsNotConnectedState() {
        MainActivity activity = launch();

        assertSame(service, activity.deviceService);
        // The activity registered itself as owner of the service's connection callbacks when the
        // binding came up.
        assertSame(activity, ((ServiceConnectionImpl) service.callbacks.connectionImpl).owner);
        assertEquals(app.getString(R.string.device_not_connect), activity.devicesStatusText.getText().toString());
        assertEquals(View.VISIBLE, activity.monitorStatusText.getVisibility());
        assertFalse(activity.startButton.isEnabled());
        assertFalse(activity.stopButton.isEnabled());
        // Geomanist font through the Calligraphy interceptor, the menu in the toolbar
        assertNotEquals(new TextView(app).getTypeface(), activity.devicesStatusText.getTypeface());
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        assertEquals(1, toolbar.getMenu().size());
        assertEquals(app.getString(R.string.app_name), toolbar.getTitle().toString());

        controller.pause().stop().destroy();
        // Destroying the activity unbinds it, and the service drops the callbacks.
        assertNull(service.callbacks);
    }

    @Test
    public void refreshBroadcastShowsOtgHintOnOppo() {
        MainActivity activity = launch();
        // Set after launch, so the brand is only read when the broadcast is handled.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "oppo");
        app.sendBroadcast(new Intent("RefreshUI").setPackage(app.getPackageName()));
        idle();
        assertEquals(app.getString(R.string.openOTG), activity.devicesStatusText.getText().toString());
        assertEquals(View.VISIBLE, activity.detailView.getVisibility());
    }

    @Test
    public void startAndPauseWithoutDeviceToastNotConnected() {
        MainActivity activity = launch();
        activity.start(activity.startButton);
        assertEquals(app.getString(R.string.device_not_connect), latestToast());
        ShadowToast.reset();
        activity.stop(activity.stopButton);
        assertEquals(app.getString(R.string.device_not_connect), latestToast());
        // Pausing without a device leaves the service's capture unpaused.
        assertFalse(service.capturePaused);
    }

    @Test
    public void multithreadSwitchFollowsAndStoresPreference() {
        // Stored as close before launch, so the switch and the static flag start off.
        app.getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE).edit().putString("switch", "close").commit();
        MainActivity activity = launch();
        assertFalse(activity.multiSwitch.isChecked());
        assertFalse(DeviceService.multithreadEnabled);

        // A tap on the label toggles the switch, the static flag and the stored value to open.
        activity.showMultiText.performClick();
        assertTrue(activity.multiSwitch.isChecked());
        assertTrue(DeviceService.multithreadEnabled);
        assertEquals("open", app.getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE).getString("switch", ""));
    }

    @Test
    public void fiveQuickTapsOnStatusSwitchUsbSpeedAndOtgHintOpensSettings() {
        MainActivity activity = launch();
        // usb2Mode is static and may be left changed by other tests, so the checks are relative to
        // its value now.
        boolean usb2 = MainActivity.usb2Mode;
        for (int i = 0; i < 4; i++) {
            activity.devicesStatusText.performClick();
        }
        assertEquals(usb2, MainActivity.usb2Mode);
        // Only the fifth quick tap toggles the mode; the stored speed names the new mode, so usb3
        // after leaving USB2 mode.
        activity.devicesStatusText.performClick();
        assertEquals(!usb2, MainActivity.usb2Mode);
        assertEquals(usb2 ? "usb3" : "usb2", app.getSharedPreferences("smi_usb_patch", Context.MODE_PRIVATE).getString("speed", ""));

        activity.detailView.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private AlertDialog openAbout(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.about, 0));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aboutShowsFirmwareLineWithoutServiceAndWithAndWithoutFirmwareVersion() {
        MainActivity activity = launch();
        // With only smiFirmwareVersion set, item 4 reads FW-77X followed by it, and the VPU line,
        // item 6, stays empty; the dialog has nine items.
        service.smiFirmwareVersion = "v 4.6.1.0";
        ListAdapter items = openAbout(activity).getListView().getAdapter();
        assertEquals(9, items.getCount());
        assertEquals("FW-77X v 4.6.1.0", items.getItem(4));
        assertEquals("", items.getItem(6));

        // Once firmwareVersion is set, item 4 becomes FW- plus that value, and item 6 shows the
        // VPU support text.
        service.firmwareVersion = "4.6.1.0";
        service.vpuSupport = "support";
        items = openAbout(activity).getListView().getAdapter();
        assertEquals("FW-4.6.1.0", items.getItem(4));
        assertEquals("Device is support VPU ? support", items.getItem(6));

        // the service's process is gone
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, DeviceService.class));
        assertNull(activity.deviceService);
        assertEquals("FW-77X ", openAbout(activity).getListView().getAdapter().getItem(4));
    }

    @Test
    public void aboutFwLogWithoutDeviceToastsAndOkCloses() {
        MainActivity activity = launch();
        AlertDialog dialog = openAbout(activity);
        // Item 7 asks for the firmware log; with no device it toasts a notice and leaves
        // fwLogRequested false.
        shadowOf(dialog).clickOnItem(7);
        assertEquals(app.getString(R.string.get_fw_notifaction), latestToast());
        assertFalse(activity.fwLogRequested);

        dialog = openAbout(activity);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeySendsTaskBack() {
        MainActivity activity = launch();
        // The back key is consumed and moves the task back instead of finishing, so the service
        // binding stays.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertNotNull(activity.deviceService);
    }

    @Test
    public void resumeAddsUpdateDialogWhenBothServiceFlagsSet() {
        // Both static flags must be set for resume to add the dialog.
        DeviceService.autoStartFlag = true;
        DeviceService.firmwareUpdating = true;
        try {
            MainActivity activity = launch();
            assertSame(activity.updateDialog, activity.getSupportFragmentManager().findFragmentByTag("update"));
            assertTrue(activity.updateDialog.getDialog().isShowing());
        } finally {
            // firmwareUpdating is static, so it is cleared even if an assertion fails.
            DeviceService.firmwareUpdating = false;
        }
    }

    @Test
    public void miuiWithoutBackgroundStartOffersPermissionEditor() {
        // The property makes the app see a MIUI phone.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V140");
        // Op 10021 is set to ignored for this app's uid and package, which leads to the prompt
        // below.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(10021, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tip_notification), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pauseIsRefusedWhileNoMonitorIsConnected() throws Exception {
        // An ANDROID_ID is in place before the device is started, as in AdapterAttachTest.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // This test needs a created service, so it replaces the one from setUp and registers its
        // binder before launch.
        ServiceController<DeviceService> serviceController = Robolectric.buildService(DeviceService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                service.onBind(new Intent(app, DeviceService.class)));
        MainActivity activity = launch();
        UsbDevice device = AdapterPlug.plug(app, new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SM770STANDIN", 512), true);
        // Starts the device directly instead of through EntryActivity.
        DeviceService.startSmiDevice(service, device);
        // The device comes up on other threads, so this polls for up to 100 rounds.
        for (int i = 0; i < 100 && !service.isDeviceReady(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(service.isDeviceReady());

        ShadowToast.reset();
        activity.stop(activity.stopButton);
        // The adapter is ready but has no monitor plugged, so pausing is refused with the
        // disconnect toast.
        assertEquals(app.getString(R.string.disconnect), latestToast());
        serviceController.destroy();
    }
}
