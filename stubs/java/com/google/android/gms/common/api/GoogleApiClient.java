// Stand-in for Google Play services' GoogleApiClient (Play Games sign-in), whose real client needs the Play
// services app. connect() signs in at once and reports onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * connect() signs in synchronously, setting the flag and calling onConnected(null) before it
 * returns, where the real client connects asynchronously and can report a failure; here a failure
 * is never reported.
 */
public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final ConnectionCallbacks mCallbacks;
    private boolean mConnected;

    private GoogleApiClient(ConnectionCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void connect() {
        Log.d(TAG, "connect");
        mConnected = true;
        mCallbacks.onConnected(null);
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        mConnected = false;
    }

    public boolean isConnected() {
        Log.d(TAG, "isConnected: " + mConnected);
        return mConnected;
    }

    public static class Builder {
        private ConnectionCallbacks mCallbacks;

        public Builder(Context context) {
            Log.d(TAG, "Builder: " + context.getClass().getName());
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        // Connecting never fails here, so the listener is only accepted.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(String api) {
            Log.d(TAG, "addApi: " + api);
            return this;
        }

        public Builder addScope(String scope) {
            Log.d(TAG, "addScope: " + scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks);
        }
    }
}
