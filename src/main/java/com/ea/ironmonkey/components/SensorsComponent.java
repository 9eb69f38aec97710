package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.AndroidSensor;

/**
 * Singleton that creates AndroidSensor wrappers on first request and pauses or resumes them with
 * the activity lifecycle.
 */
public class SensorsComponent extends GameComponent
{
	public static final String TAG = "osiris-android";
	
	private AndroidSensor m_Accelerometer     = null;
	private AndroidSensor m_Gyroscope         = null;
	private AndroidSensor m_Gravity			  = null;
	private AndroidSensor m_LinearAccelerationSensor = null;

	private static SensorsComponent s_instance = null;
	
	private SensorManager m_SensorManager = null;
	public static SensorsComponent GetInstance() 
{
	if (s_instance == null) {
			s_instance = new SensorsComponent();
 	}

		return s_instance;
	}

	/**
	 * Constructor for singleton use.
	 */
	SensorsComponent()
	{
		super();
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) 
	{
		// Must run before any getter, since CreateSensor dereferences m_SensorManager.
		m_SensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Gets hold of the accelerometer, creating it on first successful lookup.
	 * 
	 * @return The accelerometer sensor or null if none exists.
	 */
	public AndroidSensor getAccelerometer()
	{
		// A null result is not cached, so each call retries the lookup and logs again until it
		// succeeds.
		if (m_Accelerometer == null)
			m_Accelerometer = CreateSensor(Sensor.TYPE_ACCELEROMETER);

		if(m_Accelerometer == null)
		{
			Log.w(TAG, "No accelerometer on device.");
		}

		return m_Accelerometer;
	}

	/**
	 * Gets hold of the gyroscope, creating it on first successful lookup.
	 * 
	 * @return The gyroscope sensor or null if none exists.
	 */
	public AndroidSensor getGyroscope()
	{
		if (m_Gyroscope == null)
			m_Gyroscope = CreateSensor(Sensor.TYPE_GYROSCOPE);

		return m_Gyroscope;
	}

	/**
	 * 
	 * @return gravity sensor
	 */
	public AndroidSensor getGravity()
	{
		if (m_Gravity == null)
			m_Gravity = CreateSensor(Sensor.TYPE_GRAVITY);

		if(m_Gravity == null)
		{
			Log.w(TAG, "No gravity sensor on device.");
		}

		return m_Gravity;
	}
	
	public AndroidSensor getLinearAccelerationSensor()
	{
		if (m_LinearAccelerationSensor == null)
			m_LinearAccelerationSensor = CreateSensor(Sensor.TYPE_LINEAR_ACCELERATION);

		if(m_LinearAccelerationSensor == null)
		{
			Log.w(TAG, "No linear acceleration sensor on device.");
		}

		return m_LinearAccelerationSensor;		
	}
	
	@Override
	public void onPause()
	{
		Log.v(TAG, "OsirisSensorManager: stopping all sensors" );

		// Only sensors already obtained through a getter are paused; ones never requested stay
		// null.
		if (m_Accelerometer != null)
			m_Accelerometer.pause();
		if (m_Gyroscope != null)
			m_Gyroscope.pause();
		if (m_Gravity != null)
			m_Gravity.pause();
		if (m_LinearAccelerationSensor != null)
		{
			m_LinearAccelerationSensor.pause();		
		}
	}

	@Override
	public void onResume()
	{
		Log.v(TAG, "OsirisSensorManager: resuming all sensors" );	

		if (m_Accelerometer != null)
			m_Accelerometer.resume();
		if (m_Gyroscope != null)
			m_Gyroscope.resume();
		if (m_Gravity != null)
			m_Gravity.resume();
		if (m_LinearAccelerationSensor != null)	
		{
			m_LinearAccelerationSensor.resume();
		}
	}
	
	/**
	 * Creates an AndroidSensor implementation using a sensor device of the given type.
	 * 
	 * @param sensorType Type of sensor to associate with the AndroidSensor.
	 * @return new AndroidSensor instance, or null if it cannot be created
	 */
	private AndroidSensor CreateSensor(int sensorType)
	{
		// Returns null both when the device lacks the sensor and when ScreenOrientationComponent
		// is not registered with ComponentManager.
		Sensor sensor = m_SensorManager.getDefaultSensor(sensorType);
		
		if (sensor != null)
		{
			// Check we have a screenorientation component. If we don't we won't be able to 
			// compensate for varying screen orientations and the sensor will be useless.
			if (ComponentManager.getInstance().hasComponent(ScreenOrientationComponent.class))
			{
				return new AndroidSensor(m_SensorManager, sensor);
			}
			else
			{
				Log.w(TAG, "Not creating a sensor because ScreenOrienationComponent is not present.");
			}
		}
		else
		{
			Log.w(TAG, "Sensor is not available on this device." );
		}

		return null;
	}
}
