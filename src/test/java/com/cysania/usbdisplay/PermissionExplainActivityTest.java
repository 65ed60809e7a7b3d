/*
 * Tests PermissionExplainActivity. Tapping the second child of its root starts DeviceService and
 * opens MainActivity without finishing. The activity draws edge to edge, with transparent status
 * and navigation bars, and its root is padded by the system-bar insets it receives.
 */
package com.cysania.usbdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.cysania.usbdisplay.SM77X.R;
import com.cysania.usbdisplay.service.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PermissionExplainActivityTest {

    @Test
    public void getItStartsServiceAndOpensMainScreen() {
        // Static flag cleared so the service start is expected.
        DeviceService.serviceRunning = false;
        PermissionExplainActivity activity = Robolectric.buildActivity(PermissionExplainActivity.class).setup().get();
        ViewGroup root = activity.findViewById(R.id.activity_permission_explain);
        // Child 1 of the root is the control tapped to go on.
        root.getChildAt(1).performClick();

        assertEquals(DeviceService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawsEdgeToEdgeAndPadsRootBySystemBars() {
        PermissionExplainActivity activity = Robolectric.buildActivity(PermissionExplainActivity.class).setup().get();
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());

        View root = activity.findViewById(R.id.activity_permission_explain);
        // A 24 px status bar on top and a 48 px navigation bar below; the root's top and bottom
        // padding take those values.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build();
        root.dispatchApplyWindowInsets(insets);
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }
}
