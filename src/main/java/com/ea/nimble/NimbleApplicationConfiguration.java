package com.ea.nimble;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the <meta-data> values of the application's manifest.
 */
public class NimbleApplicationConfiguration {
    public static boolean configValueExists(String name) {
        Bundle metaData = getMetaData();
        return metaData != null && metaData.containsKey(name);
    }

    public static int getConfigValueAsInt(String name) {
        return getMetaData().getInt(name);
    }

    public static String getConfigValueAsString(String name) {
        // A value such as "123" is stored as a number, so it is read as any object.
        Object value = getMetaData().get(name);
        return value != null ? value.toString() : null;
    }

    private static Bundle getMetaData() {
        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.Helper.LOGE("NimbleApplicationConfiguration", "Unable to read meta-data: " + e);
            return null;
        }
    }
}
