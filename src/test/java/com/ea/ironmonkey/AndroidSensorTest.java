/*
 * Checks how SensorsComponent's AndroidSensor objects register with SensorManager and buffer
 * samples for the engine. One shadow records the delay of every listener registration. The other
 * records each sample AndroidSensor passes to the engine through its static OnSensorValue, as a
 * timestamp and four floats. The first test runs an accelerometer through frequency changes and
 * the activity's pause and resume. The second test feeds a gyroscope directly to check the ring
 * buffer's order and overflow. Both lists are cleared before each test.
 */
package com.ea.ironmonkey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ea.gp.easportsufc2beta.GameHost;
import com.ea.gp.easportsufc2beta.UFCMainActivity;
import com.ea.ironmonkey.components.SensorsComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SensorsComponent's sensors, their registration and their ring buffer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidSensorTest.ShadowAndroidSensor.class, AndroidSensorTest.ShadowSensors.class})
public class AndroidSensorTest
{
    /** Records the samples handed to the engine. */
    @Implements(AndroidSensor.class)
    public static class ShadowAndroidSensor
    {
        /**
         * Samples are stored as "timestamp:x,y,z,w" in the order they were delivered.
         */
        static final List<String> samples = new ArrayList<>();

        @Implementation
        protected static void OnSensorValue(int timestamp, float x, float y, float z, float w)
        {
            // Float concatenation prints whole values with ".0", as in the expected strings.
            samples.add(timestamp + ":" + x + "," + y + "," + z + "," + w);
        }
    }

    /** Records the delay of each registration. */
    @Implements(SensorManager.class)
    public static class ShadowSensors extends ShadowSensorManager
    {
        static final List<Integer> delays = new ArrayList<>();

        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int delay)
        {
            delays.add(delay);
            // Defers to ShadowSensorManager so that hasListener still sees the registration.
            return super.registerListener(listener, sensor, delay);
        }
    }

    @Before
    public void clear()
    {
        ShadowAndroidSensor.samples.clear();
        ShadowSensors.delays.clear();
    }

    @Test
    public void accelerometerRegistersPerFrequencyAndDeliversItsSample()
    {
        GameHost.arm64Phone(true);
        ActivityController<UFCMainActivity> controller = GameHost.launch();
        SensorManager manager = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added only after launch. No gyroscope is added, so getGyroscope
        // answers null.
        shadowOf(manager).addSensor(accel);
        SensorsComponent sensors = SensorsComponent.GetInstance();
        assertNull(sensors.getGyroscope());
        AndroidSensor sensor = sensors.getAccelerometer();

        // A nonzero frequency registers the listener; 0 removes it.
        sensor.setFrequency(10);
        assertTrue(shadowOf(manager).hasListener(sensor, accel));
        sensor.setFrequency(0);
        assertFalse(shadowOf(manager).hasListener(sensor));
        sensor.setFrequency(30);
        // Only two registrations appear: 10 gave SENSOR_DELAY_NORMAL and 30 gave
        // SENSOR_DELAY_GAME, while 0 added none.
        assertEquals(Arrays.asList(SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_GAME), ShadowSensors.delays);
        // the activity's pause and resume stop and restart the sensor
        controller.pause();
        // Pausing the activity removes the listener.
        assertFalse(shadowOf(manager).hasListener(sensor));
        controller.resume();
        // Resuming registers it again on the same sensor.
        assertTrue(shadowOf(manager).hasListener(sensor, accel));

        // A buffer must exist, or incoming events are dropped.
        sensor.setBufferSize(4);
        // 5,000,000 ns becomes the sample's 5. The accelerometer's three values fill x, y and z,
        // and w stays 0.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {1, 2, 3})
                .setTimestamp(5000000L).build());
        // GetSamples hands over up to its argument and returns how many it delivered: here 1,
        // though 10 were allowed.
        assertEquals(1, sensor.GetSamples(10));
        assertEquals(Arrays.asList("5:1.0,2.0,3.0,0.0"), ShadowAndroidSensor.samples);
        GameHost.destroy(controller);
    }

    @Test
    public void ringDeliversOldestFirstAndDropsOldestWhenFull()
    {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Built directly on the gyroscope without a registration, so only the onSensorChanged
        // calls below feed it.
        AndroidSensor sensor = new AndroidSensor(manager, gyro);
        event(sensor, gyro, 0); // no buffer yet: dropped
        sensor.setBufferSize(4);
        for (int i = 1; i <= 3; i++)
        {
            event(sensor, gyro, i);
        }
        // With three stored, asking for 2 delivers samples 1 and 2, and the next call delivers
        // only 3.
        assertEquals(2, sensor.GetSamples(2));
        assertEquals(1, sensor.GetSamples(10));
        // the ring holds 3: of 4 more, the first is dropped
        for (int i = 4; i <= 7; i++)
        {
            event(sensor, gyro, i);
        }
        // Events 4 to 7 go into a ring of three, so 4 is dropped and 5, 6 and 7 come out. An empty
        // ring then answers 0.
        assertEquals(3, sensor.GetSamples(10));
        assertEquals(0, sensor.GetSamples(10));
        // a gyroscope event holds 3 values: the sample's fourth float stays 0
        assertEquals(Arrays.asList("16:1.0,1.0,10.0,0.0", "16:2.0,2.0,20.0,0.0", "16:3.0,3.0,30.0,0.0",
                "16:5.0,5.0,50.0,0.0", "16:6.0,6.0,60.0,0.0", "16:7.0,7.0,70.0,0.0"), ShadowAndroidSensor.samples);
    }

    private static void event(AndroidSensor sensor, Sensor gyro, int i)
    {
        // Event i has timestamp 16,000,000 ns × i. Every recorded sample reads 16, including
        // sample 5, whose predecessor 4 was dropped.
        sensor.onSensorChanged(SensorEventBuilder.newBuilder(gyro, new float[] {i, i, 10 * i})
                .setTimestamp(16000000L * i).build());
    }
}
