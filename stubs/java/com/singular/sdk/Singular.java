// Stand-in for the Singular attribution SDK; its servers aren't here, so events are only logged. It keeps
// whether all tracking is stopped.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

/**
 * init only logs the API key and never reads the secret; the opt-in and under-13 calls change
 * nothing, and the stop flag lives only in this process's static field.
 */
public class Singular {
    private static final String TAG = "Singular";
    private static boolean sTrackingStopped;

    public static void init(Context context, SingularConfig config) {
        Log.d(TAG, "init: apiKey=" + config.apiKey);
    }

    public static void customRevenue(String eventName, String currency, double amount, String productSku,
            String productName, String productCategory, int productQuantity, double productPrice) {
        Log.d(TAG, "customRevenue: " + eventName + " " + currency + " " + amount + " sku=" + productSku + " name="
                + productName + " category=" + productCategory + " quantity=" + productQuantity + " price="
                + productPrice);
    }

    public static void trackingOptIn() {
        Log.d(TAG, "trackingOptIn");
    }

    public static void trackingUnder13() {
        Log.d(TAG, "trackingUnder13");
    }

    public static void stopAllTracking() {
        Log.d(TAG, "stopAllTracking");
        sTrackingStopped = true;
    }

    public static void resumeAllTracking() {
        Log.d(TAG, "resumeAllTracking");
        sTrackingStopped = false;
    }

    public static boolean isAllTrackingStopped() {
        Log.d(TAG, "isAllTrackingStopped: " + sTrackingStopped);
        return sTrackingStopped;
    }
}
