package com.ea.EAMIO;

import android.app.Activity;

import java.io.File;

/**
 * Bridge to the engine's storage paths: hands it the internal and external storage folders. The
 * external path is empty when no external storage is mounted.
 */
public class StorageDirectory
{
	public static void Startup(Activity activity)
	{
		File external = activity.getExternalFilesDir(null);
		StartupNativeImpl(activity.getFilesDir().getAbsolutePath(),
				(external != null) ? external.getAbsolutePath() : "");
	}

	public static void Shutdown()
	{
		ShutdownNativeImpl();
	}

	private static native void StartupNativeImpl(String internalPath, String externalPath);
	private static native void ShutdownNativeImpl();
}
