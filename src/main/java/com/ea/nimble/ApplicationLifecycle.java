/*
 * Static hub the main activity calls from its lifecycle methods; only create, resume and destroy
 * do anything. Create and resume store the activity and its application context in
 * ApplicationEnvironment, so code that reads those must run after the first create. Destroy clears
 * the activity and the running flag only when the destroyed activity is the one stored, so a late
 * destroy of an older instance, after a newer one has resumed, leaves the newer one in place.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Told of the main activity's lifecycle. Keeps ApplicationEnvironment current and, on the first
 * create, creates and restores the Nimble components, found afterwards by getComponent.
 */
public class ApplicationLifecycle {
    /**
     * Guarded by the class lock, which getComponent also takes because it is static synchronized.
     */
    private static final HashMap<String, Component> s_components = new HashMap<>();

    // The component with this id, or null when there is none.
    public static synchronized Component getComponent(String componentId) {
        return s_components.get(componentId);
    }

    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        setCurrent(activity);
        ApplicationEnvironment.s_running = true;
        synchronized (ApplicationLifecycle.class) {
            // The map is empty only before the first create, so a recreated activity reuses the
            // existing component and restore runs once per process.
            if (s_components.isEmpty()) {
                Component component = new NimbleLocalNotificationsImpl();
                s_components.put(component.getComponentId(), component);
                component.restore();
            }
        }
    }

    public static void onActivityResume(Activity activity) {
        setCurrent(activity);
    }

    public static void onActivityDestroy(Activity activity) {
        if (ApplicationEnvironment.s_currentActivity == activity) {
            ApplicationEnvironment.s_currentActivity = null;
            ApplicationEnvironment.s_running = false;
        }
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityRestart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity) {
    }

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity) {
    }

    public static void onActivityRetainNonConfigurationInstance() {
    }

    private static void setCurrent(Activity activity) {
        ApplicationEnvironment.s_applicationContext = activity.getApplicationContext();
        ApplicationEnvironment.s_currentActivity = activity;
    }
}
