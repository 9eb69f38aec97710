// Stand-in for the ironSource mediation SDK's IronSource (ad consent); ad services are not rebuilt.
package com.ironsource.mediationsdk;

import android.util.Log;

public class IronSource {
    private static final String TAG = "IronSource";

    public static void setConsent(boolean consent) {
        Log.d(TAG, "setConsent: " + consent);
    }
}
