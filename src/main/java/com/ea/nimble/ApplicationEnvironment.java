package com.ea.nimble;

import android.app.Activity;
import android.content.Context;

/**
 * The application context and current activity, kept current by ApplicationLifecycle.
 */
public class ApplicationEnvironment {
    private static final ApplicationEnvironment s_instance = new ApplicationEnvironment();

    static volatile Context s_applicationContext = null;
    static volatile Activity s_currentActivity = null;
    // True from the main activity's create until it is destroyed.
    static volatile boolean s_running = false;

    public static ApplicationEnvironment getComponent() {
        return s_instance;
    }

    public Context getApplicationContext() {
        return s_applicationContext;
    }

    public static Activity getCurrentActivity() {
        return s_currentActivity;
    }

    public static boolean isMainApplicationRunning() {
        return s_running;
    }
}
