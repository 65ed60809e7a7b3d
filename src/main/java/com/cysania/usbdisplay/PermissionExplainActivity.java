/*
 * Shows the permission-explanation screen with edge-to-edge system bars. getIt starts
 * DeviceService as a foreground service when it is not already running, then opens MainActivity.
 * onCreate builds a transparent status-bar style and a scrim navigation-bar style, picks a styler
 * by API level, applies them, inflates the layout and attaches an insets listener to its root.
 */
package com.cysania.usbdisplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.cysania.usbdisplay.SM77X.R;
import com.cysania.usbdisplay.service.DeviceService;

import unnamed.Api29SystemBarStyler;
import unnamed.BarStyle;
import unnamed.BaseCompatActivity;
import unnamed.CrashReporter;
import unnamed.DarkModeDetector;
import unnamed.InsetsCompat;
import unnamed.ScrimColors;
import unnamed.SystemBarStyleApplier;
import unnamed.SystemBarStyler;

public class PermissionExplainActivity extends BaseCompatActivity {
    public static final int DEFAULT_CODE = 0;

    /**
     * Takes a View argument so that it can serve as a click handler.
     */
    public void getIt(View v){
        // The static serviceRunning flag prevents a second start request while the service is up.
        if (!DeviceService.serviceRunning){
            this.getApplicationContext().startForegroundService(new Intent(this.getApplicationContext(), DeviceService.class));
        }
        startActivity(new Intent(this, MainActivity.class));
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With 0x0 for both the light and the dark colour, the status bar stays fully transparent
        // in either mode.
        BarStyle statusBarStyle = new BarStyle(0x0, 0x0, DarkModeDetector.DEFAULT);
        BarStyle navigationBarStyle = new BarStyle(ScrimColors.lightScrim, ScrimColors.darkScrim, DarkModeDetector.DEFAULT);
        View view = getWindow().getDecorView();
        boolean isSystemInDarkMode = (Boolean) DarkModeDetector.DEFAULT.invoke(view.getResources());
        // Both flags come from the same detector call, so they always hold the same value.
        boolean isDarkSystemBars = (Boolean) DarkModeDetector.DEFAULT.invoke(view.getResources());
        SystemBarStyleApplier styler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29SystemBarStyler() : new SystemBarStyler();
        Window window = getWindow();
        styler.apply(statusBarStyle, navigationBarStyle, window, view, isSystemInDarkMode, isDarkSystemBars);
        setContentView(R.layout.activity_permission_explain);
        // The root view is looked up after setContentView, because findViewById needs the inflated
        // layout.
        view = findViewById( R.id.activity_permission_explain);
        InsetsCompat.setInsetsListener(view, new CrashReporter(11));
    }
}
