/*
 * Tests the prompt CheckJumpActivity shows by phone brand. On HUAWEI, choosing the first item and
 * confirming stores "no" under pop in background_pop, opens an activity of
 * com.huawei.systemmanager and finishes. On another brand no dialog appears and it finishes at
 * once.
 */
package com.cysania.usbdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class CheckJumpActivityTest {

    private CheckJumpActivity launch(String brand) {
        // Set before the activity is built, so it sees the brand when it starts.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        CheckJumpActivity activity = Robolectric.buildActivity(CheckJumpActivity.class).setup().get();
        // Runs posted startup work before the test looks for a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void huaweiPromptStoresDontShowAgainAndOpensStartupManager() {
        CheckJumpActivity activity = launch("HUAWEI");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("no", activity.getSharedPreferences("background_pop", Context.MODE_PRIVATE).getString("pop", ""));
        assertEquals("com.huawei.systemmanager", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherBrandsJustClose() {
        CheckJumpActivity activity = launch("google");
        // Robolectric clears dialogs between tests, so null means none was shown here.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }
}
