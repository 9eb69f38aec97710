/*
 * Forwards Android input-device connect and disconnect events to native code. Startup registers
 * this object as a listener on a main-looper handler and then starts the native side, while
 * Shutdown unregisters before stopping it, so no callbacks reach native code after shutdown
 * begins.
 */
package com.ea.EAControllerUserPairing;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.InputDevice;

public class EAControllerUserPairingServer implements InputManager.InputDeviceListener
{
	private Activity	mMainActivity;
	private InputManager	mInputManager;
	private Handler		mHandler;

	public EAControllerUserPairingServer(Activity mainActivity)
	{
		mMainActivity = mainActivity;
		mInputManager = 
			(InputManager)mMainActivity.getSystemService(Context.INPUT_SERVICE);

		// Listener callbacks are delivered on the main thread through this handler, which adds no
		// handling of its own.
		mHandler = new Handler(Looper.getMainLooper())
		{
			@Override public void handleMessage(Message inputMessage)
			{
				super.handleMessage(inputMessage);
			}
		};
	}

	public void Startup()
	{
		mInputManager.registerInputDeviceListener(this, mHandler);

		StartupNativeImpl(mInputManager);
	}

	public void Shutdown()
	{
		mInputManager.unregisterInputDeviceListener(this);

		ShutdownNativeImpl();
	}
	
	public void onInputDeviceAdded(int deviceId) 
	{
		InputDevice device = mInputManager.getInputDevice(deviceId);
		// -1 marks unknown sources, because getInputDevice returns null when no device has that
		// id.
		int sources = (device != null) ? device.getSources() : -1;

		EACUP_OnDeviceAdded(
				deviceId, sources);
	}

	public void onInputDeviceRemoved(int deviceId) 
	{
		EACUP_OnDeviceRemoved(deviceId);
	}

	/**
	 * Changes are ignored, so native code sees only additions and removals.
	 */
	public void onInputDeviceChanged(int deviceId) 
	{
	}

	private static native void	StartupNativeImpl(InputManager inputManager);
	private static native void	ShutdownNativeImpl();
	private static native void	EACUP_OnDeviceAdded(
		int deviceId, int sources);
	private static native void	EACUP_OnDeviceRemoved(int deviceId);
}
