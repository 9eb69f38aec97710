/*
 * Buffers motion sensor readings in a fixed-size ring and hands them to native code on request.
 * The platform calls onSensorChanged, which stores the milliseconds since the previous event and
 * up to m_SampleSize values per slot. GetSamples then drains the oldest readings first through
 * OnSensorValue, and both sides synchronize on this object. Listening starts only once a positive
 * frequency is set, and it stops on pause or a zero frequency. setBufferSize must be called before
 * any reading is kept.
 */
package com.ea.ironmonkey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AndroidSensor implements SensorEventListener {
    private SensorManager m_SensorManager;
    private Sensor m_Sensor;
    private boolean m_Registered = false;
    private float m_SamplesPerSecond = 0;
	private long m_LastTimestamp = 0;
	private int m_BufferSize = 0;
	private int[] m_BufferTimesteps = new int[1];
	private float[] m_BufferValues = new float[1];
	private int m_BufferWriteIndex = 0;
	private int m_BufferReadIndex = 0;
	/**
	 * The number of floats per slot: four for the gyroscope and three for the gravity and
	 * acceleration types.
	 */
	private int m_SampleSize = 3;

    public AndroidSensor(SensorManager sensor_manager, Sensor sensor) {
        m_SensorManager = sensor_manager;
        m_Sensor = sensor;

		if(m_Sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			m_SampleSize = 4;
		} else if (m_Sensor.getType() == Sensor.TYPE_GRAVITY ||
				m_Sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION ||
				m_Sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			m_SampleSize = 3;
		}else{
			assert(false);
		}
    }

    public float getFrequency() {
        return m_SamplesPerSecond;
    }

    public void setFrequency(float samples_per_second) {
        m_SamplesPerSecond = samples_per_second;
		register();
    }

	public void setBufferSize(int buffer_size){
		m_BufferSize = buffer_size;
		m_BufferTimesteps = new int[m_BufferSize];
		// Slot i holds its values from index i*m_SampleSize onward. Both indices reset, so any
		// buffered readings are dropped.
		m_BufferValues = new float[m_SampleSize*m_BufferSize];
		m_BufferWriteIndex = 0;
		m_BufferReadIndex = 0;
	}

	public int getBufferSize(){
		return m_BufferSize;
	}

    public void pause() {
        unregister();
    }

    public void resume() {
		register();
    }

	private int getSensorDelay() {
		// Below 20 samples per second the normal delay is requested, and otherwise the game delay;
		// for example, 10 gives NORMAL and 60 gives GAME.
		if(m_SamplesPerSecond < 20) {
			return SensorManager.SENSOR_DELAY_NORMAL;
		}
		return SensorManager.SENSOR_DELAY_GAME;
	}

	private native static void OnSensorValue(int timestamp, float x, float y, float z, float w);

	private void register() {
		// It registers only when not yet listening and the rate is positive, and a zero rate
		// unregisters.
		if (!m_Registered && m_SamplesPerSecond > 0) {
			int sensorDelay = getSensorDelay();
			m_SensorManager.registerListener(this, m_Sensor, sensorDelay);
			m_Registered = true;
		} else if (m_Registered && m_SamplesPerSecond == 0) {
			m_SensorManager.unregisterListener(this);
			m_Registered = false;
		}
	}

	    private void unregister() {
        if (m_Registered) {
            m_SensorManager.unregisterListener(this);
            m_Registered = false;
        }
    }

	public int GetSamples(int maxSamples) {
		synchronized (this)
		{
			int numSamples = 0;
			while (m_BufferReadIndex != m_BufferWriteIndex) {
				// It stops after maxSamples readings and leaves the rest for the next call, and
				// the return value is how many were sent.
				if(numSamples >= maxSamples)break;
				// The read index moves before reading, as the write index does before writing, so
				// the slot at the write index holds the newest sample.
				++m_BufferReadIndex;
				if(m_BufferReadIndex >= m_BufferSize){
					m_BufferReadIndex = 0;
				}
				int timestamp = m_BufferTimesteps[m_BufferReadIndex];
				float x = m_BufferValues[(m_BufferReadIndex * m_SampleSize) + 0];
				float y = m_BufferValues[(m_BufferReadIndex * m_SampleSize) + 1];
				float z = m_BufferValues[(m_BufferReadIndex * m_SampleSize) + 2];
				// Three-value sensors report w as 0.
				float w = (m_SampleSize > 3 ? m_BufferValues[(m_BufferReadIndex * m_SampleSize) + 3] : 0.0f);

				OnSensorValue(timestamp , x, y ,z ,w);
				++numSamples;
			}
			return numSamples;
		}
	}
    public void onSensorChanged(SensorEvent event) {

		// No buffer has been sized yet, so the reading is dropped.
		if (m_BufferSize == 0)return;

		// Event timestamps are in nanoseconds; for example, 5,000,000,000 followed by
		// 5,020,000,000 gives a step of 20 ms.
		int timeDiff = (int)((event.timestamp - m_LastTimestamp) / 1000000L);
		m_LastTimestamp = event.timestamp;

		synchronized (this)
		{
			m_BufferWriteIndex++;
			if (m_BufferWriteIndex >= m_BufferSize) {
				m_BufferWriteIndex = 0;
			}
			// When the write index catches up with the read index, the oldest reading is dropped,
			// so a buffer of size 4 holds at most 3 unread readings.
			if (m_BufferWriteIndex == m_BufferReadIndex) {
				if (++m_BufferReadIndex >= m_BufferSize) {
					m_BufferReadIndex = 0;
				}
			}
			m_BufferTimesteps[m_BufferWriteIndex] = timeDiff;
			// It copies no more values than the event carries, so any remaining values in the slot
			// are left from an earlier reading.
			for (int i = 0; i<m_SampleSize && i<event.values.length; ++i) {
				m_BufferValues[(m_BufferWriteIndex * m_SampleSize) + i] = event.values[i];
			}
		}
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
