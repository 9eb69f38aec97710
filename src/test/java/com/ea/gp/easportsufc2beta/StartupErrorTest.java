/*
 * Launches on Robolectric's default ABI with CPU features that omit NEON, and expects a start-up
 * error dialog in place of the game. ShadowCpuInfo supplies the CPU text that DeviceMetrics reads,
 * so the result does not depend on the machine running the test. Pressing the exit button has to
 * kill the process.
 */
package com.ea.gp.easportsufc2beta;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.ea.fuel.DeviceMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Robolectric's default armeabi-v7a device, here without NEON, gets the start-up error dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartupErrorTest.ShadowCpuInfo.class)
public class StartupErrorTest
{
    /** The device's /proc/cpuinfo, so the host's own CPU plays no part. */
    @Implements(DeviceMetrics.class)
    public static class ShadowCpuInfo
    {
        @Implementation
        protected static String getCPUInfo()
        {
            // The Features line leaves out neon, so the NEON check fails.
            return "armeabi-v7a\nFeatures\t: swp half thumb fastmult vfp edsp\n";
        }
    }

    @Test
    public void errorDialogInsteadOfTheGame()
    {
        // GameHost.arm64Phone is not called, so the device keeps its default ABI.
        ActivityController<UFCMainActivity> controller = Robolectric.buildActivity(UFCMainActivity.class).setup();
        UFCMainActivity activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.neon_support_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.neon_support_error_message), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled; the exit button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        // Start-up never logs the device metrics on this path.
        assertFalse(UFCMainActivityTest.logged("UFCMainActivity", "DeviceMetrics"));

        assertEquals(activity.getString(R.string.init_error_msgbox_exit_btn), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Pressing exit posts its work to the main looper, so the looper has to be idled before
        // the process is checked for being killed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The activity is still destroyed, so the game's threads end.
        GameHost.destroy(controller);
    }
}
