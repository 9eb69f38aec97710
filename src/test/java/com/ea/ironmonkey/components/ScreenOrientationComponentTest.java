/*
 * Checks ScreenOrientationComponent on a plain activity. Each test sets a requested orientation, a
 * display rotation and the auto-rotate setting, runs the component's onCreate with the lock on,
 * then flips the setting and reads the requested orientation back. With auto-rotate off the
 * component locks the exact variant on screen; with it on, it asks for the sensor form of the same
 * family.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.provider.Settings;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static android.content.pm.ActivityInfo.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The lock follows the auto-rotate setting within the default family. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOrientationComponentTest
{
    private static Activity created(int requested, int rotation, int autoRotate)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setRequestedOrientation(requested);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotate);
        // as GameActivity's static block and onCreate do
        ScreenOrientationComponent.setEnableRotationLock(true);
        ScreenOrientationComponent.GetInstance().onCreate(activity, null);
        return activity;
    }

    private static void autoRotate(Activity activity, int on)
    {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on);
        // Writing the setting is not enough: the change is announced on the setting's URI and the
        // looper idled so the component's observer runs.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The land qualifier gives this test a landscape configuration.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeFollowsTheSettingAndLocksTheVariantShown()
    {
        // a phone turned to reverse landscape
        Activity activity = created(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Surface.ROTATION_270, 1);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        autoRotate(activity, 0);
        // Rotation 270 under landscape is locked as REVERSE_LANDSCAPE.
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        autoRotate(activity, 1);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void reversePortraitWithAutoRotateOffLocksReversePortrait()
    {
        Activity activity = created(SCREEN_ORIENTATION_PORTRAIT, Surface.ROTATION_180, 0);
        // Rotation 180 with auto-rotate off locks REVERSE_PORTRAIT at creation.
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        autoRotate(activity, 1);
        // Turning auto-rotate on gives SENSOR_PORTRAIT even though plain PORTRAIT was requested.
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }
}
