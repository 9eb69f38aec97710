// Stand-in for the Vungle mediation adapter's VungleConsent; ad services are not rebuilt.
package com.vungle.mediation;

import android.util.Log;

import com.vungle.warren.Vungle;

public class VungleConsent {
    private static final String TAG = "VungleConsent";

    public static void updateConsentStatus(Vungle.Consent consent, String consentMessageVersion) {
        Log.d(TAG, "updateConsentStatus: " + consent + " version=" + consentMessageVersion);
    }
}
