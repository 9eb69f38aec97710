/*
 * Shows or clears a splash image as the background of the game's surface view. Calls to
 * setSplashEnabled post a SplashScreenTask to the main thread, which sets the view background from
 * the stored splash ID. When the calling thread has a Looper, a LocalHandler on that thread
 * receives a completion message and calls back into the component. Creating the surface turns the
 * splash on, so SetSplashID must be called before then for an image to appear.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class SplashScreenComponent extends GameComponent {
	private static final String TAG = "osiris-android";
	
	private static SplashScreenComponent s_instance = null;
	/**
	 * Completion code sent by SplashScreenTask and matched by LocalHandler.
	 */
	private static int SPLASH_TASK_COMPLETE_MSG = 45636;
	
	/**
	 * Static and shared; 0 means no splash, so enabling with it still at 0 just clears the
	 * background.
	 */
	private static int m_splashID = 0;
	
	private boolean splashScreenEnabled = false;
	private SurfaceView m_SurfaceView = null;
	private Activity m_Activity = null;
	/**
	 * Private constructor for singleton use.
	 */
	private SplashScreenComponent() {
		super();
	}
	
	public static SplashScreenComponent GetInstance() {
		if (s_instance == null) {
			s_instance = new SplashScreenComponent();
		}

		return s_instance;
	}
	
	@Override
	public void createSurface(SurfaceView view, ViewGroup layout) {
		m_SurfaceView = view;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		setSplashEnabled(true);
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState){
		m_Activity = activity;
	}
	
	/**
	 * Bound to the Looper of the thread that creates it, so the completion callback runs on the
	 * thread that called setSplashEnabled, not the main thread.
	 */
	class LocalHandler extends Handler {
		
		private SplashScreenComponent m_Component = null;
		
		LocalHandler(SplashScreenComponent component) 
		{
			super(Looper.myLooper());
			m_Component = component;
		}

		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == SPLASH_TASK_COMPLETE_MSG)
			{
				m_Component.postSplashEnabledSurfaceCreatedCallback();	
			}
		}
	}
	
	class SplashScreenTask implements Runnable
	{
		private Handler m_Handler = null;
		private SurfaceView m_View = null;
		private int m_SplashResourceId = 0;
		private Activity m_Activity = null;
		SplashScreenTask(Handler caller, SurfaceView view, int splashResourceId, Activity activity)
		{
			m_Handler = caller;
			m_View = view;
			m_SplashResourceId = splashResourceId;
			m_Activity = activity;
		}
		@Override
		public void run() 
		{
			// Picks the drawable for the display's density; with no activity it falls back to the
			// plain resource, and ID 0 clears the background.
			if (m_Activity != null && m_SplashResourceId != 0)
			{
				DisplayMetrics metrics = new DisplayMetrics();
				m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				Drawable drawable = m_Activity.getResources().getDrawableForDensity( m_SplashResourceId, metrics.densityDpi);
				m_View.setBackgroundDrawable(drawable);
			}
			else 
			{
				m_View.setBackgroundResource(m_SplashResourceId);
			}
		
		    Log.w(TAG, "SplashScreenComponent::SplashScreenTask::run   Splash screen is now " + ((m_SplashResourceId != 0) ? "Enabled" : "Disabled"));	
		    // Only a shown splash sends the message, so disabling never triggers the callback.
		    if (m_Handler != null && m_SplashResourceId != 0)
		    {
		    	m_Handler.sendEmptyMessage(
		    		SPLASH_TASK_COMPLETE_MSG
		    	);
		    }
		}
	}
	
	private void postSplashEnabledSurfaceCreatedCallback()
	{
	}
	
	public static void SetSplashID(int splashID) {
		m_splashID = splashID;
	}
	
	public static boolean GetSplashEnabled() {
		return GetInstance().splashScreenEnabled;
	}
	
	public static void SetSplashEnabled(boolean enabled) {
		GetInstance().setSplashEnabled(enabled);
	}
	
	private void setSplashEnabled(boolean enabled) {
		Log.w(TAG, "SplashScreenComponent::SetSplashEnabled called with status " + enabled );
		
		splashScreenEnabled = enabled;
		try
		{
			Handler handler = null;
			// Without a Looper the handler stays null and no completion message is delivered.
			if (Looper.myLooper() != null) //are we in a Looper thread?
			{
				handler = new LocalHandler(this);	
			}

			// Disabling passes 0, which makes the task clear the background.
			int splashID = (enabled) ? m_splashID : 0;
			// The view is changed on the main thread, since the caller may be any thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new SplashScreenTask(handler, m_SurfaceView, splashID, m_Activity));
		}
		catch (Exception e) 
		{
    		Log.e(TAG, "SplashScreenComponent::SetSplashEnabled> " + e.getMessage());
		}
	}
	
}
