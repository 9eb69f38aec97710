package com.ea.ironmonkey.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Singleton that keeps the orientation the activity requested at creation. When rotation lock is
 * enabled, it follows the system auto-rotate setting: with auto-rotate off it pins the variant the
 * device is in now, and with it on it allows sensor rotation within the default family.
 */
@SuppressLint("InlinedApi")
public class ScreenOrientationComponent extends GameComponent
{
	private static final String TAG = "osiris-android";

	private Activity m_activity = null;

	private SurfaceView m_SurfaceView = null;

	private static ScreenOrientationComponent s_instance = null;
	
	/**
	 * Read at every step, but EnableRotationLock registers the settings observer only if this is
	 * already true when onCreate runs, so it must be set before then.
	 */
	private static boolean s_enable = false;

	public static ScreenOrientationComponent GetInstance() {
		if (s_instance == null) {
			s_instance = new ScreenOrientationComponent();
		}

		return s_instance;
	}

	/**
	 * Private constructor for singleton use.
	 */
	private ScreenOrientationComponent()
	{
		super();
	}
	
	/**
	 * Sets whether the rotation lock feature is enabled or not.
	 * 
	 * @param p_enable
	 */
	public static void setEnableRotationLock(boolean p_enable)
	{
		s_enable = p_enable;
	}
	
	/**
	 * Returns whether the rotation lock feature is enabled or not.
	 * 
	 * @return s_enable
	 */
	public static boolean enableRotationLock()
	{
		return s_enable;
	}
	
	@Override
	public void createSurface(SurfaceView view, ViewGroup layout) {
		m_SurfaceView = view;
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		m_activity = activity;
		
		// Captured before this class calls setRequestedOrientation, so it keeps the launch value
		// even after the lock changes the requested orientation.
		m_defaultOrientation = m_activity.getRequestedOrientation();
		
		EnableRotationLock();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		Log.v(TAG, "ScreenOrientationComponent::onConfigurationChanged - " + config);
		super.onConfigurationChanged(config);

		// createSurface must have run before any configuration change, since m_SurfaceView is
		// dereferenced here.
		int width = m_SurfaceView.getMeasuredWidth();
		int height = m_SurfaceView.getMeasuredHeight();

		// Forces the size to match the default family, e.g. a landscape default measured at
		// 1080x1920 becomes 1920x1080. Other values, such as unspecified, keep the measured size.
		switch (m_defaultOrientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
			// If the current width > the current height the current orientation
			// is landscape so do nothing
			if (width < height) {
				// If the current width < the current height the current orientation
				// is portrait and the specified default orientation is landscape, so
				// swap the measured width and height to correct the aspect ratio

				// Swap values
				int temp = width;
				width = height;
				height = temp;
			}
			break;

		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
			// If the current width > the current height the current orientation
			// is landscape and the specified default orientation is portrait, so
			// swap the measured width and height to correct the aspect ratio
			if (width > height) {
				// Swap values
				int temp = width;
				width = height;
				height = temp;
			}
			break;

		default:
			Log.w(TAG, "Not forcing backbuffer aspect ratio for screen orientation: " + m_defaultOrientation);
			break;
		}
		
		// The surface's parent must be a View that already has layout params.
		View parent = (View)m_SurfaceView.getParent();
		
		// Only resize the parent view below Marshmallow.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	    {
			parent.getLayoutParams().width = width;
			parent.getLayoutParams().height = height;
	    }
	}
	
	private void EnableRotationLock()
	{
		if(enableRotationLock())
		{
			// Watches the whole Settings.System tree, so any system setting change re-runs the
			// check. new Handler() binds to the calling thread's Looper, so onCreate must run on a
			// Looper thread.
			m_activity.getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, new ContentObserver(
					new Handler()) 
			{
				@Override
				public void onChange(boolean selfChange) {
					// Routes the single-argument callback through the same enable check.
					onChange(selfChange, null);
				}
	
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					if(enableRotationLock())
					{
						updateScreenOrientationConfiguration();
					}
				}
			});
	
			// Applies the current setting at once instead of waiting for the first change.
			updateScreenOrientationConfiguration();
		}
	}
	
	private void updateScreenOrientationConfiguration()
	{
		if(enableRotationLock())
		{
			// Auto-rotate off is 0. A missing setting defaults to 1 and is treated as on.
			if (Settings.System.getInt(m_activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0) 
			{
				// Locks to the variant currently shown, so turning auto-rotate off does not flip
				// the screen by 180 degrees.
				switch (m_defaultOrientation) 
				{
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
						lockToLandscape();
						break;
					case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
						lockToPortrait();
						break;
					default:
						// USER_* and unspecified defaults are not locked and are re-requested
						// unchanged.
						Log.w(TAG, "Unable to lock rotation: " + m_defaultOrientation);
						m_activity.setRequestedOrientation(m_defaultOrientation);
						break;
				}
			} 
			else 
			{
				// Auto-rotate on: both variants of the default family are allowed through the
				// sensor.
				switch (m_defaultOrientation) 
				{
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
						m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
						m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						break;
					default:
						Log.w(TAG, "Unable to lock rotation: " + m_defaultOrientation);
						m_activity.setRequestedOrientation(m_defaultOrientation);
						break;
				}
			}
		}
	}
	
	private void lockToLandscape()
	{
		if(enableRotationLock())
		{
			if(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == getScreenOrientation())
			{
				m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			else
			{
				m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
	
	private void lockToPortrait()
	{
		if(enableRotationLock())
		{
			if(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == getScreenOrientation())
			{
				m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else
			{
				m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			}
		}
	}
	
	/**
	 * Works out the current screen orientation by looking at the native screen orientation
	 * and the rotation of the device.
	 * 
	 * @return Screen orientation (landscape, portrait or their reverse variants)
	 */
	public static int getScreenOrientation()
	{
		// Requires onCreate to have run, because the activity is reached through the singleton.
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		WindowManager windowManager = (WindowManager)GetInstance().m_activity.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Rotation is relative to the natural orientation. At ROTATION_90 a natural-portrait phone
		// is landscape and a natural-landscape tablet is portrait.
		boolean bDeviceNaturalOrientationIsLandscape = isNaturalOrientationLandscape();
		if(bDeviceNaturalOrientationIsLandscape)
		{
			switch(rotation)
			{
				case Surface.ROTATION_0:
				{
					// Natural orientation of device is Landscape
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				}

				case Surface.ROTATION_90:
				{
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				}

				case Surface.ROTATION_180:
				{
					// Landscape but upside down
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				}

				case Surface.ROTATION_270:
				{
					// Portrait but upside down
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				}

				default:
				{
					Log.w(TAG, "Unknown screen orientation (" + rotation + "). Defaulting to landscape.");
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				}
			}	
		}
		else
		{
			switch(rotation)
			{
				case Surface.ROTATION_0:
				{
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				}

				case Surface.ROTATION_90:
				{
					// Landscape
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				}

				case Surface.ROTATION_180:
				{
					// Portrait upside down
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				}

				case Surface.ROTATION_270:
				{
					// Landscape but upside down
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				}

				default:
				{
					Log.w(TAG, "Unknown screen orientation (" + rotation + "). Defaulting to portrait.");
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				}	
			}

		}

		return screenOrientation;
	}
	
	/**
	 * Works out whether the device's natural orientation is landscape
	 * 
	 * @return true if device is landscape 
	 */
	public static boolean isNaturalOrientationLandscape()
	{
		WindowManager windowManager = (WindowManager)GetInstance().m_activity.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();

		int width = GetInstance().getDisplayMetrics().widthPixels;
		int height = GetInstance().getDisplayMetrics().heightPixels;
	
		// Natural orientation is portrait if the display is taller than wide while
		// unrotated (or upside down), or wider than tall while turned sideways.
		boolean bResult = true;
	
		// Example: ROTATION_90 with a display 1920 wide and 1080 tall gives false (natural
		// portrait). A square display always gives true.
		if((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
			bResult = false;
		else if((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)
			bResult = false;
	
		return bResult;	
	}
	
	private int m_defaultOrientation;
	
	private DisplayMetrics getDisplayMetrics()
	{
		return m_activity.getResources().getDisplayMetrics();
	}
}
