// Stand-in for Unity Ads' MetaData (consent values handed to the ad SDK); ad services are not rebuilt.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {
    private static final String TAG = "MetaData";
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public MetaData(Context context) {
        Log.d(TAG, "MetaData");
    }

    public void set(String key, Object value) {
        Log.d(TAG, "set: " + key + "=" + value);
        mValues.put(key, value);
    }

    public void commit() {
        Log.d(TAG, "commit: " + mValues);
    }
}
