package com.ea.EAAudioCore;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Bridge to the engine's audio core, which plays through the device itself. Startup hands it the
 * channel count with the device's output sample rate and frames per buffer (0 when the device
 * does not say).
 */
public class AndroidEAAudioCore
{
	public static void Startup(Activity activity, int channels)
	{
		AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		StartupNativeImpl(channels,
				parseProperty(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)),
				parseProperty(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)));
	}

	public static void Shutdown()
	{
		ShutdownNativeImpl();
	}

	private static int parseProperty(String value)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static native void StartupNativeImpl(int channels, int sampleRate, int framesPerBuffer);
	private static native void ShutdownNativeImpl();
}
