package com.ea.rwfilesystem;

import android.app.Activity;

/**
 * Bridge to the engine's saved-data file system: hands it the folder that saved data lives in.
 */
public class rwfilesystem
{
	public static void Startup(Activity activity)
	{
		StartupNativeImpl(activity.getFilesDir().getAbsolutePath());
	}

	public static void Shutdown()
	{
		ShutdownNativeImpl();
	}

	private static native void StartupNativeImpl(String saveDataPath);
	private static native void ShutdownNativeImpl();
}
