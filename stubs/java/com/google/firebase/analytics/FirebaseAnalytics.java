// Stand-in for Firebase Analytics; its servers aren't here.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Only keeps one shared instance, and nothing is logged or sent.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    public static FirebaseAnalytics getInstance(Context context) {
        Log.d(TAG, "getInstance: " + context.getPackageName());
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }
}
