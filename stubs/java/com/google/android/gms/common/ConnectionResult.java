// Stand-in for Google Play services' ConnectionResult (the outcome of a failed client connection), which
// needs the Play services app; written from this project's callers.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.util.Log;

public class ConnectionResult {
    private static final String TAG = "ConnectionResult";
    public static final int SUCCESS = 0;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    // Starts the resolution's activity; its result comes back to activity.onActivityResult(requestCode, ...).
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        Log.d(TAG, "startResolutionForResult: code=" + mErrorCode + " requestCode=" + requestCode);
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
