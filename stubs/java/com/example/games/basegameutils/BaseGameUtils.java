// Stand-in for BaseGameUtils, a sign-in helper from Google's Play Games samples (not served by any registry).
package com.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
    private static final String TAG = "BaseGameUtils";

    // Starts the result's resolution and answers true; without one, or when it can't start, shows
    // fallbackErrorMessage in a dialog and answers false.
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
            int requestCode, String fallbackErrorMessage) {
        Log.d(TAG, "resolveConnectionFailure: code=" + result.getErrorCode() + " requestCode=" + requestCode);
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                Log.d(TAG, "resolution failed: " + e);
            }
        }
        showDialog(activity, fallbackErrorMessage);
        return false;
    }

    public static void showActivityResultError(Activity activity, int requestCode, int resultCode, int errorDescription) {
        Log.d(TAG, "showActivityResultError: requestCode=" + requestCode + " resultCode=" + resultCode);
        showDialog(activity, activity.getString(errorDescription));
    }

    private static void showDialog(Activity activity, String message) {
        Log.d(TAG, "dialog: " + message);
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }
}
