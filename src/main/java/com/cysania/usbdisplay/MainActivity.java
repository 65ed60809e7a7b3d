/*
 * Main screen that binds to DeviceService, shows connection and monitor state, and lets the user
 * start or pause capture. onCreate wires the views, reads the multithread switch and USB speed
 * preferences into static flags, binds the service through serviceConnection and registers
 * refreshReceiver for RefreshUI and GetFwLogOver. The deviceService field is not assigned in this
 * class, so it is null until other code sets it. UI refreshes go through refreshUi. Dialogs shown
 * on resume are tracked in shownDialogs and dismissed on pause.
 */
package com.cysania.usbdisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.melvimex.sdklibrary.core.ApplicationContextProvider;
import com.cysania.usbdisplay.SM77X.R;
import com.cysania.usbdisplay.service.DeviceService;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;

import unnamed.AboutItemListener;
import unnamed.ActionReceiver;
import unnamed.ActionRunnable;
import unnamed.ActivityDelegate;
import unnamed.ActivityFragmentHost;
import unnamed.ActivityRegistry;
import unnamed.ActionBarBase;
import unnamed.BaseActivity;
import unnamed.BaseSmiAdapter;
import unnamed.ClickListener;
import unnamed.CollectionUtils;
import unnamed.ConnectorType;
import unnamed.CrashLogger;
import unnamed.CrashReporter;
import unnamed.DecorActionBar;
import unnamed.DefaultInterceptor;
import unnamed.DeviceUtils;
import unnamed.DialogButtonListener;
import unnamed.DialogTransaction;
import unnamed.EncoderParams;
import unnamed.ExitResetTask;
import unnamed.HostFragmentManager;
import unnamed.IntUtils;
import unnamed.PermissionDialogListener;
import unnamed.ResultContract;
import unnamed.ResultLauncher;
import unnamed.ServiceCallbacks;
import unnamed.ServiceConnectionImpl;
import unnamed.SwitchListener;
import unnamed.ThumbSlider;
import unnamed.ToastHelper;
import unnamed.ToolbarBar;
import unnamed.UpdateDialog;
import unnamed.WindowColorRunnable;
import unnamed.WrappedContext;

public class MainActivity extends BaseActivity {

    /**
     * Static, so other classes can read it. onCreate sets it from the smi_usb_patch speed
     * preference and forces it to true when DeviceUtils.isUsb2Forced() returns true.
     */
    public static boolean usb2Mode = false;
    public TextView devicesStatusText;
    public View detailView;
    public TextView monitorStatusText;
    public View startButton;
    public View stopButton;
    public LinearLayout monitorGroup;
    public View allLayout;
    public TextView usbVersionText;
    public TextView showMultiText;
    public ThumbSlider multiSwitch;

    /**
     * Null until other code sets it. Most methods check it first and fall back to a toast or to
     * the not-connected window colors.
     */
    public DeviceService deviceService;
    public ResultLauncher permissionLauncher;
    /**
     * A dialog fragment created in the constructor; onResume adds it under the tag update.
     */
    public final UpdateDialog updateDialog;
    /**
     * attachBaseContext reads this factory, and attachBaseContext runs before onCreate, so the
     * constructor has to build it rather than onCreate.
     */
    public final EncoderParams contextWrapperFactory;

    /**
     * The same object goes to bindService in onCreate and to unbindService in onDestroy; unbinding
     * needs the instance that was bound.
     */
    public final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl(this,1);

    @Override
    public final void onResume() {
        // Refreshes the status views from the service state each time the screen returns to the
        // foreground.
        refreshUi();
        super.onResume();
        // Defaults to true, so when the reflective check fails the code acts as if notifications
        // were allowed, and the later checkPermissions call still runs.
        boolean notificationAllowed = true;
        if (IntUtils.isMiui()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) MyApplication.instance
                        .getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
                // checkOpNoThrow(int, int, String) is reached by reflection. A missing method, an
                // access error, an exception thrown inside the call or a null result cast to int
                // all land in the catch, which reports the error and leaves notificationAllowed
                // true.
                Method checkOpNoThrowMethod = AppOpsManager.class.getMethod("checkOpNoThrow",
                        int.class, int.class, String.class);
                final int MIUI_OP = 10021;
                int mode = (Integer) checkOpNoThrowMethod.invoke(
                        appOpsManager,
                        MIUI_OP,
                        android.os.Process.myUid(),
                        MyApplication.instance.getApplicationContext().getPackageName()
                );
                // Any mode other than MODE_ALLOWED, for example MODE_IGNORED, counts as not
                // allowed.
                notificationAllowed = mode == AppOpsManager.MODE_ALLOWED;
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException |
                     NullPointerException exception) {
                CrashLogger.report(exception);
            }
            // The dialog can't be dismissed by back or by an outside touch, so the user has to
            // pick settings or cancel. It is recorded in shownDialogs so that onPause dismisses it
            // if it is still open.
            if (!notificationAllowed) {
                Dialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.tip_notification)
                        .setMessage(R.string.permission_description)
                        .setPositiveButton(R.string.setting, new PermissionDialogListener(this, 2))
                        .setNegativeButton(R.string.cancel, new PermissionDialogListener(this, 3))
                        .create();
                shownDialogs.add(dialog);
                dialog.show();
            }
        }
        // Runs when the op is allowed or could not be checked
        if (notificationAllowed && IntUtils.isMiui()) {
            IntUtils.checkPermissions(this);
        }
        // The update dialog is added only when both static DeviceService flags are set and the
        // fragment is not already added. The isAdded check stops a second copy from being added on
        // every resume.
        if (DeviceService.autoStartFlag) {
            if (DeviceService.firmwareUpdating) {
                if (!updateDialog.isAdded()) {
                    HostFragmentManager supportManager = ((ActivityFragmentHost) fragmentController.host).manager;
                    // Marks the fragment as not dismissed and as shown by this code, then commits
                    // a transaction that adds it with the tag update.
                    updateDialog.dismissed = false;
                    updateDialog.shownByMe = true;
                    DialogTransaction transaction = new DialogTransaction(supportManager);
                    transaction.reorderingAllowed = true;
                    transaction.addOperation(0, updateDialog, "update", 1);
                    transaction.commit(false);
                }
            }
        }
    }

    /**
     * exitPressed tracks the first of two back presses on one brand and is cleared by the second
     * press.
     */
    public boolean exitPressed = false;
    public int clickCount = 0;
    public long lastClickTime = 0L;

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // For this one brand, exiting takes two back presses. The first shows a toast and
        // schedules ExitResetTask on a daemon Timer to run after 2000 ms; the second moves the
        // task to the back. Every other brand moves the task back on the first press.
        if (Build.BRAND.equalsIgnoreCase("OPPO")) {
            if (!exitPressed) {
                Toast.makeText(getApplicationContext(), "Press another time to exit",
                        Toast.LENGTH_SHORT).show();
                new Timer(true).schedule(new ExitResetTask(this), 2000);
                exitPressed = true;
            } else {
                moveTaskToBack(true);
                exitPressed = false;
            }
        } else moveTaskToBack(true);
    }

    @Override
    public final void onDestroy() {
        // Unbind the service
        super.onDestroy();
        // Clears the service's callbacks reference to this activity before any unbinding, so the
        // service no longer holds the destroyed screen.
        if (deviceService != null) {
            deviceService.callbacks=null;
        }
        // unbindService runs only for two manufacturer strings and only when deviceService is set.
        // The receiver is always unregistered, which matches the unconditional register in
        // onCreate.
        if (deviceService != null && (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") ||
                Build.MANUFACTURER.equalsIgnoreCase("Google")))
            unbindService(serviceConnection);
        unregisterReceiver(refreshReceiver);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sends the task to the background and consumes the event, so the key press
        // does not finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        int orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up once here and kept in fields, and later methods rely on these IDs
        // existing in activity_main.
        setContentView(R.layout.activity_main);

        allLayout = findViewById(R.id.all_layout);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        devicesStatusText = findViewById(R.id.devices_status);
        detailView = findViewById(R.id.detail);
        monitorStatusText = findViewById(R.id.monitor_status);
        startButton = findViewById(R.id.start);
        stopButton = findViewById(R.id.stop);
        monitorGroup = findViewById(R.id.monitor_group);
        usbVersionText = findViewById(R.id.usb_version);
        showMultiText = findViewById(R.id.show_multi);
        multiSwitch = findViewById(R.id.multi_switch);
        // When the delegate's host is an Activity, the toolbar replaces any existing action bar. A
        // bar already supplied by the window decor is refused through CrashReporter.fail, and
        // onCreate returns early, which skips all the setup below. Otherwise the old bar is
        // released and a ToolbarBar wraps the toolbar and takes over menu callbacks.
        ActivityDelegate appCompatDelegate = (ActivityDelegate) getCompatDelegate();
        Object host = appCompatDelegate.host;
        if (host instanceof Activity) {
            appCompatDelegate.ensureSubDecor();
            ActionBarBase oldActionBar = appCompatDelegate.actionBar;
            if (oldActionBar instanceof DecorActionBar) {
                CrashReporter.fail("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
                return;
            } else {
                appCompatDelegate.menuInflater = null;
                if (oldActionBar != null) {
                    oldActionBar.release();
                }
                appCompatDelegate.actionBar = null;
                if (toolbar != null) {
                    Object titleHost = appCompatDelegate.host;
                    // Uses the activity's title when the host is an Activity, and the delegate's
                    // stored title otherwise.
                    ToolbarBar toolbarActionBar = new ToolbarBar(toolbar, (titleHost instanceof Activity ? ((Activity) titleHost).getTitle() : appCompatDelegate.title), appCompatDelegate.windowCallback);
                    appCompatDelegate.actionBar = toolbarActionBar;
                    appCompatDelegate.windowCallback.actionBarCallback = toolbarActionBar.menuCallback;
                    toolbar.setBackInvokedCallbackEnabled(true);
                } else {
                    appCompatDelegate.windowCallback.actionBarCallback = null;
                }
                appCompatDelegate.invalidateOptionsMenu();
            }
        }
        // The toolbar inflates R.menu.menu directly here, and onCreateOptionsMenu inflates the
        // same menu again for the options menu.
        toolbar.inflateMenu(R.menu.menu);

        multiSwitch.setOnCheckedChangeListener(new SwitchListener(this, 1));

        String switchSp = getApplicationContext().getSharedPreferences("smi_sp_multithread_switch",
                Context.MODE_PRIVATE).getString("switch", "");

        // Maps the stored string to DeviceService.multithreadEnabled and to the switch. Only close
        // turns both off. open, the empty default when the preference was never written, or any
        // other string turns both on.
        switch (switchSp) {
            case "close":
                DeviceService.multithreadEnabled = false;
                multiSwitch.setChecked(false);
                break;
            case "open":
                DeviceService.multithreadEnabled = true;
                multiSwitch.setChecked(true);
                break;
            default:
                DeviceService.multithreadEnabled = true;
                multiSwitch.setChecked(true);
                break;
        }

        String usb2Sp = getApplicationContext().getSharedPreferences("smi_usb_patch",
                Context.MODE_PRIVATE).getString("speed", "usb3");

        // Speed mapping: usb3 or a missing preference gives false, usb2 gives true, and any other
        // string gives false. DeviceUtils.isUsb2Forced() then overrides the result to true.
        if (usb2Sp.equals("usb3")) {
            usb2Mode = false;
        } else {
            usb2Mode = usb2Sp.equals("usb2");
        }

        if (DeviceUtils.isUsb2Forced()) {
            usb2Mode = true;
        }

        devicesStatusText.setOnClickListener(new ClickListener(this, 0));

        // The service is bound only further down, so deviceService is checked for null here. With
        // no service, the window starts in the not-connected colors.
        updateWindowColors(deviceService != null && deviceService.isDeviceReady());

        showMultiText.setOnClickListener(new ClickListener(this, 1));

        detailView.setOnClickListener(new ClickListener(this, 2));

        ActivityRegistry registry;
        // Creates the shared ActivityRegistry lazily under a class lock, so concurrent callers get
        // a single instance, and then adds this activity to it.
        synchronized (ActivityRegistry.class) {
            if (ActivityRegistry.instance == null) {
                ActivityRegistry.instance = new ActivityRegistry();
            }
            registry = ActivityRegistry.instance;
        }
        registry.activities.add(this);

        Intent intent = new Intent(getApplicationContext(), DeviceService.class);
        // Flag 0 leaves out BIND_AUTO_CREATE, so binding does not create DeviceService. The
        // connection completes only once the service has been started elsewhere, for example by
        // EntryActivity or DeviceBootReceiver.
        bindService(intent, serviceConnection, 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("RefreshUI");
        filter.addAction("GetFwLogOver");

        // From API 33 the receiver is registered as not exported, so only this app's RefreshUI and
        // GetFwLogOver broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, filter);
        }
        // Needs ApplicationContextProvider.instance to be non-null. The log folder is SMILog
        // inside the app cache directory.
        logDirectory = ApplicationContextProvider.instance.getContext().getCacheDir().getPath() +
                File.separator + "SMILog";
        ResultContract contract = new ResultContract(0);

        // ServiceCallbacks handles the results of launches made through permissionLauncher, using
        // the contract created with code 0.
        permissionLauncher = registerForResult(new ServiceCallbacks(this), contract);
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(new WrappedContext(context, contextWrapperFactory));
        // Pins the font scale to 1.0 and the density to the stable device density, so the system
        // font-size and display-size settings do not resize this screen.
        Configuration override = context.getResources().getConfiguration();
        override.fontScale = 1.0f;
        override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        applyOverrideConfiguration(override);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from adding duplicate menu items.
        menu.clear();

        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            Calendar buildDate = Calendar.getInstance();
            buildDate.setTimeInMillis(1792655433354L);
            String fwVersionText;
            // The firmware line shows the reported firmware version when the service has one; otherwise
            // it shows the SMI firmware version, if there is a service, with an FW-77X prefix.
            if (deviceService != null && deviceService.firmwareVersion != null) {
                fwVersionText = "FW-" + deviceService.firmwareVersion;
            } else {
                fwVersionText = "FW-77X " + (deviceService != null ? deviceService.smiFirmwareVersion : "");
            }
            // These two entries become empty strings when the service or the value is missing, but
            // they still take a slot in the list.
            String screenFormatText = deviceService != null && deviceService.screenFormat != null ? "ScreenFormat-" + deviceService.screenFormat : "";
            String vpuSupportText = deviceService != null && deviceService.vpuSupport != null ? "Device is support VPU ? " + deviceService.vpuSupport : "";
            // The same array goes to the dialog and to AboutItemListener, which also receives this
            // activity.
            String[] menuItems = new String[]{
                    String.format(getResources().getString(R.string.about_version), "4.8.2.0"),
                    String.format(getResources().getString(R.string.about_buildDate), DateFormat.getDateTimeInstance().format(buildDate.getTimeInMillis())),
                    String.format(getResources().getString(R.string.about_copyright), buildDate.get(Calendar.YEAR)),
                    "Currently only supported SM77X",
                    fwVersionText,
                    screenFormatText,
                    vpuSupportText,
                    "Get Fw Log",
                    "Get Host Log",
            };
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.about_info)
                    .setItems(menuItems, new AboutItemListener(this, menuItems))
                    .setPositiveButton(R.string.ok, new DialogButtonListener(3))
                    .show();
            // show() has already created the window, so its attributes can be widened to full
            // width and content height here.
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
            return true;
        }
        // Any other menu item is not handled here and returns false.
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Dismisses every dialog recorded by onResume that is still showing, then clears the list
        // so it does not grow across resume cycles.
        for (Dialog dialog : shownDialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        shownDialogs.clear();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onRestart() {
        // Sets the window to the not-connected colors on restart, before onResume calls refreshUi
        // again.
        updateWindowColors(false);
        super.onRestart();
    }

    public void start(View view) {
        // If capture has started and capturePaused is true, start shows the connect toast and does
        // nothing else. With no ready device, it shows the not-connected toast.
        if (deviceService != null && deviceService.isDeviceReady()) {
            if (deviceService.captureStarted && deviceService.capturePaused) {
                ToastHelper.show(getApplicationContext(), getString(R.string.connect));
                return;
            }

            // A first start calls startCapture and then setCapturePaused(true). A later start only
            // calls setCapturePaused(true) and blocks the calling thread for 500 ms before
            // refreshing.
            if (!deviceService.captureStarted) {
                deviceService.startCapture();
                deviceService.setCapturePaused(true);
                refreshUi();
            } else {
                deviceService.setCapturePaused(true);
                SystemClock.sleep(500);
                refreshUi();
            }

        } else {
            ToastHelper.show(getApplicationContext(), getString(R.string.device_not_connect));
        }
    }

    public void stop(View view) {
        if (deviceService != null && deviceService.isDeviceReady()) {
            // Pausing is refused with the disconnect toast unless the service reports at least one
            // DVI, HDMI or second DVI connector. When allowed, it blocks the calling thread for
            // 500 ms before the UI refresh.
            if (!deviceService.isConnectorReady(ConnectorType.CONNECTOR_DVI) &&
                    !deviceService.isConnectorReady(ConnectorType.CONNECTOR_HDMI) &&
                    !deviceService.isConnectorReady(ConnectorType.CONNECTOR_DVI_2)) {
                ToastHelper.show(getApplicationContext(), getString(R.string.disconnect));
                return;
            }
            deviceService.setCapturePaused(false);
            SystemClock.sleep(500);
            refreshUi();
        } else {
            ToastHelper.show(getApplicationContext(), getString(R.string.device_not_connect));
        }
    }

    public final void refreshUi() {
        // ActionRunnable with code 15 does the refresh. runOnUiThread runs it immediately on the
        // UI thread or posts it from any other thread, so this method can be called from
        // background callbacks.
        runOnUiThread(new ActionRunnable(15, this));
    }

    public final void requestFwLog() {
        // With a ready device, asks the adapter for its firmware log and sets fwLogRequested to
        // true. Otherwise it shows a toast and leaves the flag unchanged.
        if (deviceService != null && deviceService.isDeviceReady()) {
            ((BaseSmiAdapter) deviceService.usbSession.adapter).requestFirmwareLog();
            fwLogRequested = true;
        } else {
            ToastHelper.show(getApplicationContext(), getString(R.string.get_fw_notifaction));
        }
    }

    public final void updateWindowColors(boolean isConnected) {
        Window window = getWindow();
        // The colors are read on the calling thread and applied by WindowColorRunnable on the UI
        // thread. colorTransparent holds R.color.transparent.
        int colorTransparent = getResources().getColor(R.color.transparent, null);
        int colorAccent = getResources().getColor(R.color.colorAccent, null);
        runOnUiThread(new WindowColorRunnable(this, isConnected, window, colorTransparent, colorAccent));
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Its filter admits only RefreshUI and
     * GetFwLogOver.
     */
    public final ActionReceiver refreshReceiver = new ActionReceiver(1, this);

    /**
     * Holds the dialogs shown by onResume; onPause dismisses and empties it.
     */
    public final ArrayList<Dialog> shownDialogs = new ArrayList<>();
    /**
     * Set in onCreate to the SMILog folder under the cache directory, and empty before then.
     */
    public String logDirectory = "";
    public boolean fwLogRequested = false;

    /**
     * Field initializers run before this body, and attachBaseContext is called after construction,
     * so updateDialog and contextWrapperFactory are ready by the time it needs them.
     */
    public MainActivity() {
        updateDialog = new UpdateDialog();
        ArrayList list = new ArrayList();
        // Calligraphy uses Geomanist-Book.otf as the default font and the fontPath attribute for
        // per-view fonts.
        CalligraphyConfig calligraphyConfig = new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Geomanist-Book.otf").setFontAttrId(R.attr.fontPath).build();
        list.add(new CalligraphyInterceptor(calligraphyConfig));
        Collection interceptors = CollectionUtils.toCollection(list);
        EncoderParams wrapperFactory = new EncoderParams();
        DefaultInterceptor interceptor = new DefaultInterceptor();
        // Capacity is the existing interceptors plus one, so the Calligraphy interceptor comes
        // first and DefaultInterceptor last. The list is then copied once more into the factory.
        ArrayList withDefault = new ArrayList(1 + interceptors.size());
        withDefault.addAll(interceptors);
        withDefault.add(interceptor);
        wrapperFactory.interceptors = new ArrayList(withDefault);
        this.contextWrapperFactory = wrapperFactory;
    }

    public final void refreshMonitorList() {
        // Rebuilds the monitor icons from the adapter's device map. Each map value becomes one
        // monitor_icon view labeled with that name, in the map's value order.
        BaseSmiAdapter baseSmiAdapter = (BaseSmiAdapter) deviceService.usbSession.adapter;
        String[] monitors = (String[]) (baseSmiAdapter!=null? baseSmiAdapter.getDeviceMap():new HashMap()).values().
                toArray(new String[0]);
        // Old icons are removed first so that repeated calls do not duplicate them. All icons
        // share one LayoutParams with 10 px margins on every side.
        monitorGroup.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(10, 10, 10, 10);
        for (String monitorName : monitors) {
            LinearLayout monitorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.monitor_icon, null);
            ((TextView) monitorView.findViewById(R.id.monitor_name)).setText(monitorName);
            monitorView.setLayoutParams(layoutParams);
            monitorGroup.addView(monitorView);
        }
    }
}
