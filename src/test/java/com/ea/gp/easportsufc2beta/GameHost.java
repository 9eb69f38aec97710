package com.ea.gp.easportsufc2beta;

import android.view.SurfaceHolder;

import com.ea.ironmonkey.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the start and the tests: the device (an arm64 phone whose user allowed the
 * manifest's permissions), the surface it creates, and the clock that brings frames.
 */
public final class GameHost
{
    public static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.VIBRATE"};

    private GameHost()
    {
    }

    /** Must run before UFCMainActivity is first used: its static initializer reads the CPU. */
    public static void arm64Phone(boolean permissionsGranted)
    {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        if (permissionsGranted)
        {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
    }

    /**
     * Launches the game as the launcher would. The device creates the surface as the game comes up,
     * before its run loop gives up waiting for one, and reports its size once laid out.
     */
    public static ActivityController<UFCMainActivity> launch()
    {
        ActivityController<UFCMainActivity> controller =
                Robolectric.buildActivity(UFCMainActivity.class).create().start().postCreate(null).resume();
        surface(controller.get(), true);
        controller.visible().topActivityResumed(true);
        surface(controller.get(), false);
        return controller;
    }

    public static void createSurface(GameActivity activity)
    {
        surface(activity, true);
        surface(activity, false);
    }

    private static void surface(GameActivity activity, boolean created)
    {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.getSurfaceView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            if (created)
            {
                callback.surfaceCreated(holder);
            }
            else
            {
                callback.surfaceChanged(holder, 0, activity.getSurfaceView().getWidth(), activity.getSurfaceView().getHeight());
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Destroys the activity. GameActivity.onDestroy waits for the pump thread, which ends on its
     * next frame; frames come as the device's clock moves on, so the clock runs meanwhile.
     */
    public static void destroy(ActivityController<? extends GameActivity> controller)
    {
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted())
            {
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        clock.start();
        controller.destroy();
        clock.interrupt();
    }
}
