package com.ea.ironmonkey;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Static state filled by CalculateOBBFilenameAndOffset(). Until it succeeds, the APK path is null
 * and the offset is 0.
 */
public class OBBUtilities
{
    public static final String TAG = "osiris-android";

    private static String apkFilePath = null;

    // The offset to the embedded OBB data in the apk file
    private static long obbOffset = 0;

    public static void CalculateOBBFilenameAndOffset()
    {
        GameActivity activity = com.ea.ironmonkey.GameActivity.GetInstance();

        PackageManager packMgmr = activity.getPackageManager();

        // 1. Get the APK location
        try
        {
            // sourceDir is the path of the installed APK file. On failure this returns with both
            // values left unset.
            apkFilePath = packMgmr.getApplicationInfo( activity.getPackageName(), 0).sourceDir;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            return;
        }


        // 2. Store the offset to the embedded OBB data.
        int versionCode = 0;
        try
        {
            PackageInfo packageInfo = packMgmr.getPackageInfo(activity.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }
        catch( PackageManager.NameNotFoundException E )
        {
            Log.e(TAG, "OBBUtilities: Unexpected error retrieving package info");
            return;
        }

        // The asset name depends on versionCode, so a version bump changes which asset is looked
        // up.
        String fileName = activity.getExpansionAPKFileName(activity, true, versionCode);
        AssetManager assetManager = activity.getAssets();

        // The OBB data is stored as a png asset in the obb directory of the APK.
        // If GetOBBOffsetInAPK() returns 0, the asset could not be opened.
        try
        {
            // With fileName "x" this is "obb/x.png".
            String pngFilename = "obb" + File.separator + fileName + ".png";
            // openFd works only for assets stored uncompressed. A compressed asset throws
            // IOException and the offset stays 0.
            AssetFileDescriptor assetFD = assetManager.openFd(pngFilename);
            if (assetFD != null)
            {
                // Get the offset and then close the AssetFileDescriptor.
                obbOffset = assetFD.getStartOffset();
                assetFD.close();
            }
        }
        catch (java.io.IOException e)
        {
            // The APK path stays set even when the offset could not be found.
            return;
        }
    }

    public static long GetOBBOffsetInAPK()
    {
        return obbOffset;
    }

    public static String GetOBBFilenameFromWithinAPK()
    {
        return apkFilePath;
    }
}
