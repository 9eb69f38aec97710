/*
 * Package-private bridge to the Singular attribution SDK. initialize builds a config from the key
 * pair and starts the SDK with the current activity's application context. The other calls forward
 * revenue events and changes to tracking consent. Every call logs through debugPrint, which prints
 * nothing while debugLogEnabled is false.
 */
package com.ea.fuel.useracquisition;

import android.util.Log;

import com.ea.nimble.ApplicationEnvironment;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

public class Utility {
    private static final boolean debugLogEnabled = false;
    private static final String LOG_TAG = "com.ea.fuel.useracquisition.Utility";

    private static void debugPrint(String inputStr) {
        if (debugLogEnabled) {
            Log.d(LOG_TAG, inputStr);
        }
    }

    // Initializes the Singular SDK.
    // apiKey : Singular api key.
    // secretKey : Singular secret key.
    static void initialize(String apiKey, String secretKey) {
        debugPrint("initialize - apiKey: " + apiKey + ", secretKey: " + secretKey);
        SingularConfig config = new SingularConfig(apiKey, secretKey);
        // Requires a current activity from ApplicationEnvironment at the moment this is called.
        Singular.init(ApplicationEnvironment.getCurrentActivity().getApplicationContext(), config);
    }

    static void sendCustomRevenueEvent(String productId, String currencyId, float price) {
        debugPrint("sendCustomRevenueEvent - sku: " + productId + ", currency: " + currencyId + ", amount: " + price);
        // Sends a fixed event name, with empty strings for two product fields. The price is passed
        // both as the amount and as the unit price, with quantity 1.
        Singular.customRevenue("__iap__", currencyId, price, productId, "", "", 1, price);
    }
    static boolean isTrackingStopped() {
        debugPrint("isTrackingStopped");
        return Singular.isAllTrackingStopped();
    }
    static void trackingOptIn(boolean eligibleAge) {
        debugPrint("trackingOptIn - isEligibleAge: " + eligibleAge);
        Singular.trackingOptIn();

        // trackingUnder13 runs only after the opt-in, and only when the user is not of eligible
        // age.
        if(!eligibleAge) {
            Singular.trackingUnder13();
        }
    }
    static void stopTracking() {
        debugPrint("stopTracking");
        Singular.stopAllTracking();
    }
    static void resumeTracking() {
        debugPrint("resumeTracking");
        Singular.resumeAllTracking();
    }
}
