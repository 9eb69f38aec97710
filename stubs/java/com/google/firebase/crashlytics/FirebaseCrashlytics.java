// Stand-in for Firebase Crashlytics; its servers aren't here, so what would be reported is logged. It
// recorded no crash, so didCrashOnPreviousExecution answers false.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * setCrashlyticsCollectionEnabled only logs its argument, where Crashlytics turns crash collection
 * on or off; custom keys and the user id are logged but kept for no report.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setCrashlyticsCollectionEnabled: " + enabled);
    }

    public boolean didCrashOnPreviousExecution() {
        Log.d(TAG, "didCrashOnPreviousExecution: false");
        return false;
    }

    public void setCustomKey(String key, String value) {
        customKey(key, value);
    }

    public void setCustomKey(String key, double value) {
        customKey(key, value);
    }

    public void setCustomKey(String key, float value) {
        customKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        customKey(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        customKey(key, value);
    }

    private void customKey(String key, Object value) {
        Log.d(TAG, "setCustomKey: " + key + "=" + value);
    }

    public void setUserId(String id) {
        Log.d(TAG, "setUserId: " + id);
    }
}
