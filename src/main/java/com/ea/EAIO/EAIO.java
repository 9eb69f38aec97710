package com.ea.EAIO;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * Bridge to the engine's file I/O: hands it the asset manager and the app's file folders.
 */
public class EAIO
{
	public static void Startup(Activity activity)
	{
		StartupNativeImpl(activity.getAssets(),
				activity.getFilesDir().getAbsolutePath(),
				activity.getCacheDir().getAbsolutePath());
	}

	public static void Shutdown()
	{
		ShutdownNativeImpl();
	}

	private static native void StartupNativeImpl(AssetManager assetManager, String filesDir, String cacheDir);
	private static native void ShutdownNativeImpl();
}
