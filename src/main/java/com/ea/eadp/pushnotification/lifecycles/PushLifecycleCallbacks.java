package com.ea.eadp.pushnotification.lifecycles;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells FCMMessageService whether the app is in the foreground: {@link #inForeground} is true
 * while at least one of the app's activities is started.
 */
public class PushLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Written on the main thread, read by FCMMessageService's worker thread.
     */
    public static volatile boolean inForeground = false;

    private static Application s_application = null;
    private int mStartedCount = 0;

    /**
     * Registers the callbacks once per Application, so a recreated activity does not count
     * twice. Must run before the registering activity's onStart to count it.
     */
    public static void register(Application application)
    {
        if (s_application != application)
        {
            s_application = application;
            application.registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        inForeground = ++mStartedCount > 0;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        inForeground = --mStartedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
