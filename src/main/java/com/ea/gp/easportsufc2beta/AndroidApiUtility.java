/*
 * Static helpers for Android platform facts and actions. Every one reaches the activity through
 * the static UFCMainActivity.instance field, so they assume it is set. Lookups return a fallback
 * string instead of throwing. installApk reports failure as a message string. The permission and
 * airplane-mode helpers post their work to the UI thread and return at once.
 */
package com.ea.gp.easportsufc2beta;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;

public class AndroidApiUtility
{
	static String getNativePackageName()
	{
		return UFCMainActivity.instance.getPackageName();
	}

	static String getVersionNumber()
	{

		// Returned unchanged when the package lookup throws NameNotFoundException.
		String version = "NotFound";

		try
		{
			PackageManager manager = UFCMainActivity.instance.getPackageManager();
			PackageInfo info = manager.getPackageInfo(UFCMainActivity.instance.getPackageName(), 0);

			version = info.versionName;
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e)
		{

		}

		return version;
	}

	static String getApkPath()
	{
		// Stays empty when there is no activity, no package manager or no application info, or
		// when the lookup fails.
		String apkPath = "";
		try
		{
			if (UFCMainActivity.instance != null) {
				PackageManager pm = UFCMainActivity.instance.getPackageManager();
				if (pm != null) {
					ApplicationInfo information = pm.getApplicationInfo(UFCMainActivity.instance.getPackageName(), 0);
					if (information != null)
						apkPath = information.sourceDir;
				}
			}
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e)
		{
			return apkPath;
		}
		return apkPath;
	}

	static String getAppCachePath()
	{
		String path = "";

		final String storageState = Environment.getExternalStorageState();

		// When external storage is mounted, the app's external files directory is used; otherwise
		// the internal cache directory is used. Either one is created if missing before its path
		// is returned.
		if (storageState.equals(Environment.MEDIA_MOUNTED))
		{
			File file = UFCMainActivity.instance.getExternalFilesDir(null);
			if (file.exists() == false)
			{
				file.mkdirs();
			}
			path =  file.getPath();
		}
		else
		{
			File file = UFCMainActivity.instance.getCacheDir();
			if (file.exists() == false)
			{
				file.mkdirs();
			}
			path = file.getPath();
		}

		return path;
	}

	/* outside external storage, sets permission 755 (writable by the app alone) on the apk and its parent directories up to the files directory, then launches the installer */
	static String installApk(String apkPath) {
		// Empty on success; otherwise a message naming the step that failed, so callers test for
		// an empty result.
		String returnString = "";
		if ((apkPath == null) || (apkPath.length() == 0)) {
			returnString = "Input APK path was NULL or an empty string";
		}
		else {
			File file = new File(apkPath);
			if (file.exists() && file.isFile()) {
				String extStorageParentDir = Environment.getExternalStorageDirectory().getPath();
				// Plain prefix test: an APK under the external storage root skips the permission
				// walk entirely.
				boolean isExternalStorage = apkPath.startsWith(extStorageParentDir);
				if (!isExternalStorage)
				{
					String internalStorageParentDir = UFCMainActivity.instance.getFilesDir().getPath();
					// walk up from the apk file until the files directory is reached
					String dirName = null;
					try {
						dirName = file.getAbsolutePath();
						// Stops on reaching the files directory, which itself is left unchanged,
						// or at the root, where getParent returns null. Example: for
						// files/a/b.apk, chmod runs on b.apk and then on files/a.
						while ((dirName != null) && (!internalStorageParentDir.equals(dirName))) {
							String[] commandLine = {"chmod", "755", dirName};
							// Each chmod is waited for, so the installer starts after the modes are
							// set. IOException arises only if the command cannot be launched.
							Runtime.getRuntime().exec(commandLine).waitFor();
							dirName = new File(dirName).getParent();
						}

					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
						// dirName holds the path whose mode change failed, or the absolute path if
						// the first step failed.
						returnString = "Input APK path '" + apkPath + "' with absolute path '" + dirName + "' can't have its file permissions changed.";
						return returnString;
					}
				}
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setAction(Intent.ACTION_VIEW);
				// A file URI with the APK MIME type lets the system package installer handle the
				// view request.
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				try {
					UFCMainActivity.instance.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					returnString = "Unable to start activity application/vnd.android.package-archive";
				}
			}
			else {
				returnString = "Input APK path '" + apkPath + "' doesn't exist.";
			}
		}
		return returnString;
	}

    public static boolean requestPermissions(String permsStr)
	{
		// Splits on commas without trimming, so "A,B" gives two names, but "A, B" keeps a leading
		// space on the second.
		String [] reqdPerms = permsStr.split(",");
        Runnable requestPermissions = new Runnable() {
            public void run() {
                ActivityCompat.requestPermissions(UFCMainActivity.instance, reqdPerms, 0);
            }
        };

		UFCMainActivity.instance.runOnUiThread(requestPermissions);
		// True only means the request was posted. The answers arrive through the activity's
		// permission callback with request code 0.
		return true;
	}

	public static boolean isAirplaneModeActive() {
        boolean retVal = false;
        try {
            // From API 17 the key is read under its Settings.Global name. A value of 1 means
            // airplane mode is on, and a missing setting counts as off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (1 == Settings.System.getInt(UFCMainActivity.instance.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON)) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            } else {
                if (1 == Settings.System.getInt(UFCMainActivity.instance.getContentResolver(), Settings.System.AIRPLANE_MODE_ON)) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            retVal = false;
        }
		return retVal;
	}

	public static void showSetAirplaneMode() {
		Runnable openAirplaneModeSettings = new Runnable() {
			public void run() {
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				UFCMainActivity.instance.startActivity(intent);
			}
		};

   		// The settings screen is started from the UI thread; this method returns before it opens.
   		UFCMainActivity.instance.runOnUiThread(openAirplaneModeSettings);
	}

	public static void handleBackButton() {
		// back closes the main activity
		UFCMainActivity.instance.finish();
	}
}
