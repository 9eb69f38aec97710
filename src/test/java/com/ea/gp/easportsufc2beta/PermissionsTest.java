/*
 * Follows the game's start-up when the permissions start out ungranted: one combined prompt, the
 * rationale activity after a denial, and the real start-up once they are granted in the settings.
 * ShadowPm makes each permission check follow grantPermissions, so the test decides the answers.
 * The two other tests build the rationale activity alone and press its OK button, with write
 * storage denied and then with both storage permissions granted.
 */
package com.ea.gp.easportsufc2beta;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.ea.fuel.DeviceMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The permission prompts, the rationale activity, the deferred start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermissionsTest.ShadowPm.class)
public class PermissionsTest
{
    /** Robolectric answers every permission the manifest requests as granted; here the user decides. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowPm extends ShadowApplicationPackageManager
    {
        /**
         * Delegates to the application with this process's pid and uid, so the answer follows the
         * set changed by grantPermissions.
         */
        @Implementation
        protected int checkPermission(String permission, String packageName)
        {
            return RuntimeEnvironment.getApplication().checkPermission(permission, Process.myPid(), Process.myUid());
        }
    }

    @Test
    public void promptThenRationaleThenStartUpOnceGranted()
    {
        // Grants nothing, so the launch has to prompt.
        GameHost.arm64Phone(false);
        ActivityController<UFCMainActivity> controller = GameHost.launch();
        UFCMainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Compared as sets, because the prompt may list the permissions in any order.
        assertEquals(new HashSet<>(Arrays.asList(GameHost.PERMISSIONS)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // one prompt for all of them, and no rationale yet
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // A second poll finds nothing: only the prompt was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The DeviceMetrics line is missing, so start-up has not run while permissions are
        // missing.
        assertFalse(UFCMainActivityTest.logged("UFCMainActivity", "DeviceMetrics"));

        // Answers the prompt with a denial for every permission.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // The resume checks again; after a denial it opens the rationale activity.
        controller.pause().resume();
        assertEquals(new ComponentName(activity, PermissionsRationaleDialogBoxActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertFalse(UFCMainActivityTest.logged("UFCMainActivity", "DeviceMetrics"));

        // granted in the settings: the next pass runs the game's start-up, which logs the device's figures
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GameHost.PERMISSIONS);
        // This pass starts no activity and runs start-up instead.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Start-up logs the ABI, chipset and core count in this exact format.
        assertTrue(UFCMainActivityTest.logged("UFCMainActivity", "DeviceMetrics: abi " + DeviceMetrics.getCpuArch()
                + " chipset " + DeviceMetrics.getCpuChipset() + " cores " + DeviceMetrics.getNumCpuCores()));
        // Paused and stopped first, as the system would do before destroying.
        controller.pause().stop();
        GameHost.destroy(controller);
    }

    @Test
    public void rationaleOkOpensSettingsWhileStorageDenied()
    {
        // Grants only READ_EXTERNAL_STORAGE, so write storage stays denied.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        PermissionsRationaleDialogBoxActivity rationale = Robolectric.buildActivity(PermissionsRationaleDialogBoxActivity.class).setup().get();
        rationale.findViewById(R.id.ok_btn_id).performClick();
        Intent settings = shadowOf(rationale).getNextStartedActivity();
        // The intent opens this app's details page, addressed by a package: URI; the process is
        // then killed.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rationaleOkClosesOnceStorageGranted()
    {
        // With both storage permissions granted, OK only finishes the rationale: it starts nothing
        // and does not kill the process.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        PermissionsRationaleDialogBoxActivity rationale = Robolectric.buildActivity(PermissionsRationaleDialogBoxActivity.class).setup().get();
        rationale.findViewById(R.id.ok_btn_id).performClick();
        assertTrue(rationale.isFinishing());
        assertNull(shadowOf(rationale).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
