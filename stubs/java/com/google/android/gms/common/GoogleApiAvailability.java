// Stand-in for Google Play services' GoogleApiAvailability; it plays an installed, up-to-date Play services app.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
    private static final String TAG = "GoogleApiAvailability";
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        Log.d(TAG, "isGooglePlayServicesAvailable: " + context.getPackageName() + " -> SUCCESS");
        return ConnectionResult.SUCCESS;
    }
}
