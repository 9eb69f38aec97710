/*
 * Passes key and generic motion events to native code, each tagged with the caller's player index.
 * A key event goes as its device id, source, action and key code. A motion event is reduced to one
 * reading per axis in AXES, sent as two parallel arrays.
 */
package com.ea.InputMan;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Bridge to the engine's input manager: passes each key and generic motion event on, with the
 * player it belongs to.
 */
public class InputMan
{
	/**
	 * values[i] is read from AXES[i], so native code pairs each reading with its axis by index.
	 */
	private static final int[] AXES = {
		MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
		MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER
	};

	public InputMan()
	{
	}

	public void dispatchKeyEvent(int playerIndex, KeyEvent event)
	{
		nativeKeyEvent(playerIndex, event.getDeviceId(), event.getSource(), event.getAction(), event.getKeyCode());
	}

	public void dispatchGenericMotionEvent(int playerIndex, MotionEvent event)
	{
		float[] values = new float[AXES.length];
		for (int i = 0; i < AXES.length; i++)
		{
			values[i] = event.getAxisValue(AXES[i]);
		}
		nativeMotionEvent(playerIndex, event.getDeviceId(), event.getSource(), event.getAction(), AXES, values);
	}

	private native void nativeKeyEvent(int playerIndex, int deviceId, int source, int action, int keyCode);
	private native void nativeMotionEvent(int playerIndex, int deviceId, int source, int action, int[] axes, float[] values);
}
