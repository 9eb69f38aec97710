/*
 * Hosts a native game engine inside an Android activity. Lifecycle callbacks, surface events,
 * touch, key, gamepad and joystick input are passed to native methods, and most callbacks also go
 * to the ComponentManager singleton. CreatePumpThread starts two threads that share the semaphore
 * m_EnableRender: the pump thread releases a permit on each frame callback, or every 33 ms, and
 * the loop thread calls nativeOnRunLoopTick when it takes a permit while the surface is valid and
 * m_RunLoopLifecycle is Running. The volatile fields m_Lifecycle, m_RunLoopLifecycle,
 * m_SurfaceViewValid and needToDeactivate carry state between the UI thread and those threads. The
 * public helpers cover device, battery, storage, permission, blocking dialog, store and restart
 * requests, and several of them reach the activity through the static m_Self set in onCreate.
 * Subclasses supply the content view and the surface view through setMainContentView and
 * findIsisSurfaceView.
 */
package com.ea.ironmonkey;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.ea.ironmonkey.components.AudioComponent;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.PushnoteComponent;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SensorsComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The activity is registered as both the holder callback and the touch listener of the one surface
 * view that CreateSurface obtains, so surfaceCreated, surfaceChanged, surfaceDestroyed and onTouch
 * below all concern that view.
 */
public class GameActivity extends Activity
  implements SurfaceHolder.Callback, View.OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Shared log tag for nearly all logging here; the pump thread and getTotalMemory log under
	 * their own tags instead.
	 */
	public static final String TAG = "osiris-android";
	/**
	 * Set by onPause and onStop once the surface is valid, and cleared only by SetAppDeactivated;
	 * while it is set, the loop thread issues an extra tick on each pass that did not tick
	 * normally.
	 */
	private volatile boolean needToDeactivate = false;
	
	/**
	 * Clearing the flag ends the extra deactivation ticks that the loop thread runs after a pause
	 * or stop.
	 */
	public void SetAppDeactivated() {
	    needToDeactivate = false;
	}
	
	/**
	 * Logs the calling thread's stack at verbose level, one frame per line; the frames of the
	 * capturing calls themselves come first.
	 */
	public static void dumpStack() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		for (int i = 0; i < stackTrace.length; i++) {
			Log.v(TAG, stackTrace[i].toString());
		}
	}

	/**
	 * Returns the instance whose onCreate ran most recently, or null before any onCreate;
	 * onDestroy does not clear it.
	 */
	public static Activity GetActivity()
	{
		return m_Self;
	}

	/**
	 * Same reference as GetActivity, typed as GameActivity so callers can reach its public helpers
	 * without a cast.
	 */
	public static GameActivity GetInstance() {
		return m_Self;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to ComponentManager after the base class has seen it.
        ComponentManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Sends a first set of insets to native from the rounded-corner radius, then on API 28+
     * installs a listener that replaces them with the display cutout's safe insets whenever the
     * window insets are applied.
     */
    private void SetupDisplayCutoutCallback() {
        Log.v(TAG, "GameActivity::SetupDisplayCutoutCallback");
        try {
        	// The margin is in pixels and is 0 when neither the secure setting nor the edge-screen
        	// default applies; in that case nothing is sent here.
        	int displayCutoutMargin = getRoundedCornerRadius();
   	    	if (displayCutoutMargin > 0)
   	    	{
   	    		Log.v(TAG,"GameActivity    sysui_rounded_size:" + displayCutoutMargin +"px");
   	    		// The arguments are top, left, bottom, right, so the corner margin is reported
   	    		// only on the left and right; for example 78 px gives (0, 78, 0, 78).
   	    		nativeOnInsetsChanged(0, displayCutoutMargin, 0, displayCutoutMargin);
   	    	}
            
            if (isAtLeastAPI(Build.VERSION_CODES.P)) {
                final View view = this.getWindow().getDecorView();
                view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                		Log.v(TAG,"GameActivity    onApplyWindowInsets");
                        // Stored for later use; when the insets carry no cutout nothing is sent,
                        // and the values sent earlier stay in effect on the native side.
                        m_displayCutout = insets.getDisplayCutout();
                        if(m_displayCutout != null)
                        {
                  	    	nativeOnInsetsChanged(m_displayCutout.getSafeInsetTop(),m_displayCutout.getSafeInsetLeft(), m_displayCutout.getSafeInsetBottom(), m_displayCutout.getSafeInsetRight());
                            Log.v(TAG, "Safe area: left = " + Integer.toString(m_displayCutout.getSafeInsetLeft()) + " right = " + Integer.toString(m_displayCutout.getSafeInsetRight()) + " bottom = " + Integer.toString(m_displayCutout.getSafeInsetBottom()) + " top = " + Integer.toString(m_displayCutout.getSafeInsetTop()));
                        }
                        // The insets are returned unchanged so that normal dispatch to child views
                        // continues.
                        return insets;
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, including one from the settings lookup, is only printed, and the
            // activity carries on without inset updates.
            e.printStackTrace();
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    Log.v(TAG, "GameActivity::onCreate");

	    // m_Self is assigned before super.onCreate, so the static getters already see this
	    // instance while the components run their own onCreate.
	    m_Self = this;
	    super.onCreate(savedInstanceState);
	    // Window flags and requestWindowFeature must come before a content view is set;
	    // CreateSurface sets it further down through setMainContentView, so these calls have to
	    // stay ahead of it.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
	        // Lets the window extend into the cutout on the short edges, which is why
	        // SetupDisplayCutoutCallback reports safe insets to native.
	        getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	    }

	    // Components get onCreate before the duplicate checks, so they see it even when this
	    // instance then finishes or ignores the call.
	    ComponentManager.getInstance().onCreate(this, savedInstanceState);
	    // m_Lifecycle belongs to this instance, so the first two branches matter only for a
	    // repeated onCreate on the same object; a fresh instance starts at Lifecycle_None and
	    // takes the last branch.
	    if (m_Lifecycle == Lifecycle_Destroyed) {
	        Log.e(TAG, "GameActivity::onCreate> calling finish() - m_Lifecycle == Lifecycle_Destroyed");
	        finish();
	    } else if (m_Lifecycle >= Lifecycle_Created) {
	        Log.w(TAG, "GameActivity::onCreate> ignoring - m_Lifecycle == " + s_LifecycleNames[m_Lifecycle]);
	    } else {
	        setLifecycle(Lifecycle_Created);
	        
	        // The surface view and its callbacks must exist before the layout listener and the
	        // threads are set up, because both read m_SurfaceView.
	        CreateSurface();
	        if (enableImmersive()) {
	        	setupSystemUiVisibility();
	        }
	        setupGlobalLayoutListener();
	        CreatePumpThread();
	        // The run loop is marked Created, not Running: ticks begin only after onResume or
	        // DispatchRunLoopStart sets Running and surfaceCreated marks the surface valid.
	        m_RunLoopLifecycle = Lifecycle_Created;
	    }
	}

  protected void onRestart() {
    Log.v(TAG, "GameActivity::onRestart");
    super.onRestart();
    ComponentManager.getInstance().onRestart();
    // Runs before onStart when a stopped activity returns, so native sees onRestart while
    // m_Lifecycle is still Stopped.
    nativeOnRestart();
  }
  
  protected void onStart()
  {
	  Log.v(TAG, "GameActivity::onStart");
    super.onStart();
    ComponentManager.getInstance().onStart();
    // The call is skipped only in Started or Running (2 or 3). From Created (1), Stopped (4) or
    // Destroyed (5) the state moves to Started; for example onStop followed by onRestart gives 4
    // -> 2 here.
    if ((m_Lifecycle >= Lifecycle_Started) && (m_Lifecycle < Lifecycle_Stopped)) {
      Log.w(TAG, "GameActivity::onStart> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
    } else {
      setLifecycle(Lifecycle_Started);
      nativeOnStart();
    }
  }

  protected void onResume()
  {
	  Log.v(TAG, "GameActivity::onResume");
	  super.onResume();
	  ComponentManager.getInstance().onResume();
    // Only a repeated resume is ignored; from any other state the activity becomes Running and the
    // tick gate opens again.
    if (m_Lifecycle == Lifecycle_Running) {
		    Log.w(TAG, "GameActivity::onResume> ignoring - m_Lifecycle is currently " + LifecycleName(m_Lifecycle));
    } else {
      setLifecycle(Lifecycle_Running);
      m_RunLoopLifecycle = Lifecycle_Running;
      nativeOnResume();
    }
  }
  
  protected void onPause()
  {
	  Log.v(TAG, "GameActivity::onPause");
    super.onPause();
    // Wakes a thread that is blocked in showMessageWithOptionalTextField; no button has set
    // m_DialogButton, so that call returns -1, and the dialog itself stays on screen.
    if (mAlertDialogRunnable != null) {
      synchronized (mAlertDialogRunnable) {
        mAlertDialogRunnable.notify();
      }
    }
    ComponentManager.getInstance().onPause();
    // Only a Running activity is paused, and m_Lifecycle drops back to Started rather than
    // Stopped, so a later onResume or onStop finds the state it expects.
    if (m_Lifecycle != Lifecycle_Running) {
        Log.w(TAG, "GameActivity::onPause> ignoring - m_Lifecycle is currently " + LifecycleName(m_Lifecycle));
    } else {
      	setLifecycle(Lifecycle_Started);
      	// The tick gate closes before native is told, so the loop thread stops taking
      	// permit-driven ticks first.
      	m_RunLoopLifecycle = Lifecycle_Stopped;
      	if (m_SurfaceViewValid == false) {
        	Log.w(TAG, "GameActivity::onPause message is ignored because the surface hasn't been created yet");
      	} else {
        	// The flag is set before nativeOnPause so that the loop thread's extra deactivation
        	// ticks can start.
        	needToDeactivate = true;
    		nativeOnPause();
      	}
    }
  }
  
  protected void onStop()
  {
	  Log.v(TAG, "GameActivity::onStop");
	  super.onStop();
	  ComponentManager.getInstance().onStop();
	  // The call is ignored when the activity is already Stopped or Destroyed; a paused activity
	  // is at Started here and goes on.
	  if (m_Lifecycle >= Lifecycle_Stopped) {
		    Log.w(TAG, "GameActivity::onStop> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
	  } else {
		  	
		    setLifecycle(Lifecycle_Stopped);
		    if (m_SurfaceViewValid == false) {
		      Log.w(TAG, "GameActivity::onStop message is ignored because the surface hasn't been created yet");
		    } else {
		      	// As in onPause, native hears about the stop only once surfaceCreated has run.
		      	needToDeactivate = true;
				nativeOnStop();
		    }
	  }
  }
  
  protected void onDestroy()
  {
	  Log.v(TAG, "GameActivity::onDestroy");
	  super.onDestroy();
	  ComponentManager.getInstance().onDestroy();
	  if (m_Lifecycle >= Lifecycle_Destroyed) {
	    Log.w(TAG, "GameActivity::onDestroy> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
	  } else {
	    // Setting Destroyed first ends the loop thread's while loop and makes the pump thread quit
	    // its Looper on its next callback, which is what lets the join below return.
	    setLifecycle(Lifecycle_Destroyed);
	    nativeOnDestroy();
	    try {
	      // Blocks the UI thread until the pump thread's Looper quits on its next frame callback
	      // or handler run; an interrupt silently ends the wait. The loop thread is not joined.
	      m_PumpThread.join();
	    } catch (InterruptedException e) {
	    }
	  }
  }

  public void onLowMemory()
  {
	  Log.v(TAG, "GameActivity::onLowMemory");
	  super.onLowMemory();
	  // Only native is warned; ComponentManager does not receive low-memory notices.
	  nativeOnMemoryWarning();
  }

  public void onTrimMemory(int level)
  {
	  Log.v(TAG, "GameActivity::onTrimMemory level=" + level);
	  super.onTrimMemory(level);
	  // The trim level is passed on unchanged, and components are not told.
	  nativeOnTrimMemory(level);
  }

  public void onWindowFocusChanged(boolean hasFocus)
  {
	  Log.v(TAG, "GameActivity::onWindowFocusChanged " + hasFocus);
	  super.onWindowFocusChanged(hasFocus);
	  ComponentManager.getInstance().onWindowFocusChanged(hasFocus);
	  // m_HasFocus is read by the system UI visibility listener, which re-hides the bars only
	  // while the window has focus.
	  m_HasFocus = hasFocus;
	  nativeOnFocusChanged(hasFocus);
	  if (m_HasFocus && enableImmersive()) {
		  // Regaining focus schedules HideSystemKeys again, because the system bars can come back
		  // while focus is elsewhere.
		  onSystemUiVisibilityChanged();
	  }
  }

  public void onSaveInstanceState(Bundle outState)
  {
	  super.onSaveInstanceState(outState);
	  // Only the components add to the saved state; the activity's own lifecycle fields are not
	  // saved.
	  ComponentManager.getInstance().onSaveInstanceState(outState);
  }

  public Object onRetainNonConfigurationInstance()
  {
	  // Components are notified but return nothing here; the activity returns whatever the base
	  // class gives.
	  ComponentManager.getInstance().onRetainNonConfigurationInstance();
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Activity state as seen by the callbacks above; it is written on the UI thread and read by both
   * worker threads, which is why it is volatile.
   */
  private volatile int m_Lifecycle = Lifecycle_None;
  /**
   * The values are ordered None through Destroyed so that range checks such as >=
   * Lifecycle_Stopped work, and each one indexes s_LifecycleNames, so the two must stay in the
   * same order.
   */
  private static int Lifecycle_None = 0;
  private static int Lifecycle_Created = 1;
  private static int Lifecycle_Started = 2;
  private static int Lifecycle_Running = 3;
  private static int Lifecycle_Stopped = 4;
  private static int Lifecycle_Destroyed = 5;
  private static String[] s_LifecycleNames = { "Lifecycle_None", "Lifecycle_Created", "Lifecycle_Started", "Lifecycle_Running", "Lifecycle_Stopped", "Lifecycle_Destroyed" };
  /**
   * The last focus state reported to onWindowFocusChanged.
   */
  private boolean m_HasFocus = false;

  /**
   * Logs old -> new and stores the value; no transition is refused here, because the callers make
   * the checks.
   */
  private void setLifecycle(int lifecycle)
  {
    Log.i(TAG, "GameActivity::setLifecycle> " + LifecycleName(m_Lifecycle) + " -> " + LifecycleName(lifecycle));
    m_Lifecycle = lifecycle;
  }

  private String LifecycleName(int lifecycle)
  {
    // A value outside 0..5 throws ArrayIndexOutOfBoundsException.
    return s_LifecycleNames[lifecycle];
  }

  /**
   * Empty hook, called from surfaceCreated just before the surface is handed to native; a subclass
   * may override it.
   */
  public void FindBestDeviceResolution() {
  }

  public SurfaceView getSurfaceView()
  {
    return m_SurfaceView;
  }

  /**
   * Needs m_SurfaceView, which CreateSurface sets; before that it throws NullPointerException.
   */
  public Surface getSurface() { return m_SurfaceView.getHolder().getSurface(); }
  
  public void surfaceCreated(SurfaceHolder holder) {
    Log.v(TAG, "GameActivity::surfaceCreated");
    ComponentManager.getInstance().surfaceCreated(holder);
    FindBestDeviceResolution();
    // Passes the view's current width and height. m_SurfaceViewValid becomes true only after this
    // native call returns, so the loop thread cannot tick against a surface that native has not
    // yet received.
    nativeSurfaceCreated(m_SurfaceView.getHolder().getSurface(), m_SurfaceView.getWidth(), m_SurfaceView
      .getHeight());
    m_SurfaceViewValid = true;
  }
  
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    Log.v(TAG, "GameActivity::surfaceChanged(" + w + ", " + h + ")");
    ComponentManager.getInstance().surfaceChanged(holder, format, w, h);
    // Sends both the holder's buffer size and the view size; they differ after setScreenFixedSize,
    // for example a fixed 1280x720 buffer in a 2400x1080 view.
    nativeSurfaceChanged(holder.getSurface(), m_SurfaceView, w, h, 
      this.m_SurfaceView.getWidth(), this.m_SurfaceView.getHeight());
  }
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.v(TAG, "GameActivity::surfaceDestroyed");
    ComponentManager.getInstance().surfaceDestroyed(holder);
    // The gate closes before the native destroy call, so no permit-driven tick starts while the
    // surface is being torn down.
    m_RunLoopLifecycle = Lifecycle_Stopped;
    nativeSurfaceDestroyed(holder.getSurface());

    Log.i(TAG, "GameActivity::surfaceDestroyed> finished");
  }

  /**
   * Also called a second time on the UI thread by the loop thread's recovery path, which re-runs
   * setMainContentView and registers this activity on whatever view is returned then.
   */
  protected void CreateSurface() {
    Log.v(TAG, "GameActivity::CreateSurface");

    setMainContentView();

    // The cast requires findIsisSurfaceView to return an IsisSurfaceView; with the default below
    // it returns null and the next line throws.
    this.m_SurfaceView = (IsisSurfaceView) findIsisSurfaceView();

    this.m_SurfaceView.setOnTouchListener(this);
    this.m_SurfaceView.getHolder().addCallback(this);

    ComponentManager.getInstance().createSurface(m_SurfaceView, null);
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    Log.v(TAG, "GameActivity::onConfigurationChanged - " + newConfig);
    super.onConfigurationChanged(newConfig);
    // Only components hear about configuration changes; native learns of a rotation through the
    // loop thread's polling instead.
    ComponentManager.getInstance().onConfigurationChanged(newConfig);
  }

  /**
   * Empty by default; a subclass sets a layout here that contains the surface view.
   */
  protected void setMainContentView() {
  }

  /**
   * Returns null by default, so a subclass must return the IsisSurfaceView from the layout set in
   * setMainContentView.
   */
  protected SurfaceView findIsisSurfaceView() {
    return null;
  }

  public void showKeyboard()
  {
    // Posted to the UI thread, so any thread may call it; the view is made focusable in touch mode
    // so requestFocus can succeed, and the keyboard is shown only when focus was gained.
    runOnUiThread(new Runnable()
    {
      public void run() {
        m_SurfaceView.setFocusableInTouchMode(true);
        boolean receivedFocus = m_SurfaceView.requestFocus();
        if (!receivedFocus) {
          Log.e(TAG, "GameActivity.showKeyboard was unable to gain focus");
        } else {
          InputMethodManager imm = (InputMethodManager)GameActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(m_SurfaceView, InputMethodManager.SHOW_FORCED);
        }
      }
    });
  }

  public void hideKeyboard()
  {
    // Reverses showKeyboard on the UI thread: touch-mode focus is dropped and the keyboard is
    // hidden through the view's window token.
    runOnUiThread(new Runnable()
    {
      public void run() {
        m_SurfaceView.setFocusableInTouchMode(false);
        InputMethodManager imm = (InputMethodManager)GameActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_SurfaceView.getWindowToken(), 0);
      }
    });
  }

  public void onOpenURL(String url)
  {
    // An incoming URL is handed to native; openURL does the opposite and launches a viewer for a
    // URL.
    nativeOnOpenURL(url);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The base class always sees the key first, and its return value is ignored.
    super.onKeyDown(keyCode, event);

    // Gamepad key-downs are always consumed.
    boolean retVal = true;
    // Matches only when every bit of SOURCE_GAMEPAD is set in the source.
    if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
    {
      onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), true);
    }
    else {
      // KEYCODE_UNKNOWN always reports a repeat count of 0.
      int repeatCount = 0;
      if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
        repeatCount = event.getRepeatCount();
      }
      nativeOnPhysicalKeyDown(keyCode, event.getScanCode(), repeatCount);
      // Returning false for system keys lets the platform act on them, so volume and call keys
      // keep working.
      retVal = !isSystemKey(keyCode);
    }

    return retVal;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    boolean retVal = true;
    // Routed as onKeyDown routes key-downs: only gamepad key-ups go to onGamepadButton.
    if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD)
    {
      // Only non-gamepad key-ups reach the base class.
      super.onKeyUp(keyCode, event);
      nativeOnPhysicalKeyUp(keyCode, event.getScanCode());
      retVal = !isSystemKey(keyCode);
    }
    else
    {
      onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), false);
    }

    return retVal;
  }

  /**
   * Always returns true, so the view consumes each event and keeps receiving the rest of the
   * gesture.
   */
  public boolean onTouch(View v, MotionEvent ev)
  {
    final int historySize = ev.getHistorySize();
    final int pointerCount = ev.getPointerCount();
    int action = ev.getAction() & MotionEvent.ACTION_MASK;
    // For a second finger going down, the action is ACTION_POINTER_DOWN with index 1 in the upper
    // bits, so action becomes ACTION_POINTER_DOWN and index becomes 1; native gets the pointer id
    // at that index, not the index itself.
    int index = ev.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    // For ACTION_MOVE every pointer is sent, with historical samples first, oldest first, when
    // m_EnableHistoricalEvents is on. That flag is false and nothing here sets it. Other actions
    // send only the pointer at index.
    if (action == MotionEvent.ACTION_MOVE) {
      if (this.m_EnableHistoricalEvents) {
        for (int h = 0; h < historySize; h++) {
          for (int p = 0; p < pointerCount; p++) {
            nativeTouchEvent(m_SurfaceView, action, ev.getPointerId(p), ev
              .getHistoricalX(p, h), ev.getHistoricalY(p, h));
          }
        }
      }

      for (int p = 0; p < pointerCount; p++) {
        nativeTouchEvent(m_SurfaceView, action, ev.getPointerId(p), ev.getX(p), ev
          .getY(p));
      }
    } else {
      nativeTouchEvent(m_SurfaceView, action, ev.getPointerId(index), ev.getX(index), ev
        .getY(index));
    }

    return true;
  }

  public boolean onGenericMotionEvent(MotionEvent event)
  {
    boolean retVal;
    // Only ACTION_MOVE events whose source has every bit of SOURCE_JOYSTICK set go to the controller path.
    // All others go to the default handling.
    if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) && 
      (event.getAction() == MotionEvent.ACTION_MOVE))
    {
      onGameControllerMotionEvent(event);
      retVal = true;
    }
    else {
      retVal = super.onGenericMotionEvent(event);
    }
    return retVal;
  }

  public void onBackPressed() {
    Log.v(TAG, "GameActivity::onBackPressed");
    // Back goes only to the components; super.onBackPressed is not called, so pressing back does
    // not finish the activity here.
    ComponentManager.getInstance().onBackPressed();
  }

  /**
   * Decides the return value of the key handlers: true here means the key is left to the platform.
   */
  private boolean isSystemKey(int androidKey) {
    boolean isSystem;
    switch (androidKey) {
    case KeyEvent.KEYCODE_VOLUME_UP:
    case KeyEvent.KEYCODE_VOLUME_DOWN:
    case KeyEvent.KEYCODE_POWER:
    case KeyEvent.KEYCODE_CAMERA:
    case KeyEvent.KEYCODE_HOME:
    case KeyEvent.KEYCODE_CALL:
    case KeyEvent.KEYCODE_ENDCALL:
    case KeyEvent.KEYCODE_MUTE:
      isSystem = true;
      break;
    // KEYCODE_BACK falls through to default on purpose: it is reported as not a system key, so
    // onKeyDown consumes it.
    case KeyEvent.KEYCODE_BACK:
    default:
      isSystem = false;
    }

    return isSystem;
  }

  /**
   * A GameController is created on first use for each device id; native receives the device id and
   * the key code as mapped by that controller's getKeyCode.
   */
  private void onGamepadButton(int deviceID, int keycode, int repeat, boolean press) {
    if (!m_GameControllers.containsKey(deviceID)) {
      m_GameControllers.put(deviceID, new GameController(deviceID));
    }

    nativeOnGameControllerButton(deviceID, m_GameControllers.get(deviceID).getKeyCode(keycode), 
      repeat, press);
  }

  private void onGameControllerMotionEvent(MotionEvent event) {
    int id = event.getDeviceId();
    if (!m_GameControllers.containsKey(id)) {
      m_GameControllers.put(id, new GameController(id));
    }
    GameController controller = m_GameControllers.get(id);
    // The event is fed to the device's controller first, so the current and previous states read
    // next include it.
    controller.processEvent(event);

    GameController.State cs = controller.getCurrentState();
    GameController.State ps = controller.getPreviousState();

    if ((cs.axisX != ps.axisX) || (cs.axisY != ps.axisY)) {
      // Sticks are sent in pairs, X with Y and Z with RZ, in one call each, and only when either
      // axis of the pair changed; the axes argument ORs the two flags.
      nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_X | GameController.AXIS_Y, cs.axisX, 
        cs.axisY);
    }

    if ((cs.axisZ != ps.axisZ) || (cs.axisRZ != ps.axisRZ)) {
      nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_Z | GameController.AXIS_RZ, cs.axisZ, 
        cs.axisRZ);
    }

    if (cs.axisLTrigger != ps.axisLTrigger) {
      // A trigger has a single value, which is sent as both x and y.
      nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_LTRIGGER, 
        cs.axisLTrigger, cs.axisLTrigger);
    }

    if (cs.axisRTrigger != ps.axisRTrigger) {
      nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_RTRIGGER, 
        cs.axisRTrigger, cs.axisRTrigger);
    }

    int cd = controller.getDpadState(event);
    int pd = controller.getPreviousDpadState();
    // XOR leaves a bit set for each direction whose state changed; for example, previous UP and
    // current UP|RIGHT give changed == RIGHT, so only RIGHT is sent, with pressed true.
    int changed = cd ^ pd;

    if ((changed & GameController.BUTTON_DPAD_UP) > 0) {
      // D-pad changes are sent with a repeat count of 0.
      nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_UP, 0, 
        (cd & GameController.BUTTON_DPAD_UP) > 0);
    }
    if ((changed & GameController.BUTTON_DPAD_DOWN) > 0) {
      nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_DOWN, 0, 
        (cd & GameController.BUTTON_DPAD_DOWN) > 0);
    }
    if ((changed & GameController.BUTTON_DPAD_LEFT) > 0) {
      nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_LEFT, 0, 
        (cd & GameController.BUTTON_DPAD_LEFT) > 0);
    }
    if ((changed & GameController.BUTTON_DPAD_RIGHT) > 0) {
      nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_RIGHT, 0, 
        (cd & GameController.BUTTON_DPAD_RIGHT) > 0);
    }
    // Runs after every comparison above, all of which read getPreviousState and
    // getPreviousDpadState; moving it earlier would change what those comparisons see.
    controller.updateState();
  }

  static
  {
    // Runs once when the class is loaded, before any instance exists, so these four components are
    // registered by the first ComponentManager.onCreate; the rotation lock is enabled before its
    // component is added.
    ScreenOrientationComponent.setEnableRotationLock(true);
    ComponentManager.getInstance().add(ScreenOrientationComponent.GetInstance());
    ComponentManager.getInstance().add(SensorsComponent.GetInstance());
    ComponentManager.getInstance().add(AudioComponent.GetInstance());
    ComponentManager.getInstance().add(PushnoteComponent.GetInstance());
  }

  public void DispatchRunLoopStart() {
    // Lets other code open the tick gate without a lifecycle change; the loop thread sees it on
    // its next pass because the field is volatile.
    m_RunLoopLifecycle = Lifecycle_Running;
  }

  public void DispatchRunLoopStop() {
    // Closes the tick gate; ticks stop after the pass already in progress.
    m_RunLoopLifecycle = Lifecycle_Stopped;
  }

  /**
   * Raises the calling thread to THREAD_PRIORITY_FOREGROUND; if that is refused it tries -1, and
   * if that also fails it only logs, leaving the thread's priority unchanged.
   */
  public static void setForegroundPriority() {
    try {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
    }
    catch (IllegalArgumentException | SecurityException e) {
      try {
        android.os.Process.setThreadPriority(-1);
      }
      catch (IllegalArgumentException | SecurityException ignored) {
        Log.w(TAG, "Couldn't set thread priority.");
      }
    }
  }

  private void CreatePumpThread() {
    Log.i(TAG, "Creating pump thread");
    // The semaphore starts with no permits and is created before either thread starts, so the loop
    // thread waits for the pump thread's first release.
    m_EnableRender = new Semaphore(0);

    m_MainThread = new Thread()
    {
      public void run()
      {
        boolean warnedNoSurface = false;
        int warnedNoSurfaceCount = 0;
        boolean calledDispatchedTick = false;

        WindowManager winMan = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        setForegroundPriority();

        // Rotation is polled once per pass, so a change reaches nativeOnRotation within about one
        // tick or one 100 ms wait; native is given no value and has to query the rotation itself.
        int prevRot = winMan.getDefaultDisplay().getRotation();

        // Checked once per pass, so after onDestroy the thread ends after at most one more tick or
        // one 100 ms wait.
        while (m_Lifecycle != Lifecycle_Destroyed) {
          final int rotation = winMan.getDefaultDisplay().getRotation();
          if (rotation != prevRot) {
            prevRot = rotation;
            nativeOnRotation();
          }

          try {
            // The 100 ms timeout keeps the loop polling rotation and the deactivation check even
            // when no permits arrive.
            if (m_EnableRender.tryAcquire(100L, TimeUnit.MILLISECONDS)) {
              if ((m_SurfaceViewValid == true) && (m_RunLoopLifecycle == Lifecycle_Running)) {
                nativeOnRunLoopTick();
                calledDispatchedTick = true;
                // After a normal tick the pass ends here, so the deactivation tick below never
                // runs in the same pass.
                continue;
              } else if (!warnedNoSurface) {
                // The counter rises only on permits taken while the run loop is Running but the
                // surface is not valid; at 30 releases a second, 501 of them take about 16.7 s.
                // warnedNoSurface limits the recovery to once per thread.
                if ((m_RunLoopLifecycle == Lifecycle_Running) && (++warnedNoSurfaceCount > 500)) {
                  // The surface never became valid; try recreating it once.
                  warnedNoSurfaceCount = 0;
                  warnedNoSurface = true;

                  runOnUiThread(new Runnable() {
                    public void run() {
                      CreateSurface();
                      int surfaceWidth = m_SurfaceView.getWidth();
                      int surfaceHeight = m_SurfaceView.getHeight();
                      if ((surfaceWidth > 0) && (surfaceHeight > 0)) {
                        // The holder's buffer is fixed to the new view's size only when the view
                        // already has one; a view that has not been laid out yet is left alone.
                        setScreenFixedSize(surfaceWidth, surfaceHeight);
                      }
                    }
                  });
                }
              }
            }
          } catch (InterruptedException e) {
          }
          // Keep ticking while paused/stopped so the native side can finish deactivating.
          if ((m_RunLoopLifecycle != Lifecycle_Running) && 
              (!needToDeactivate) || m_SurfaceViewValid != true
            || !needToDeactivate
            || !calledDispatchedTick)
            continue;
          // The extra tick runs only when the surface is valid, needToDeactivate is set and at
          // least one normal tick has run before; it repeats on every pass without a normal tick
          // until SetAppDeactivated clears the flag.
          Log.i(TAG, "Tick - about to deactivate");
          nativeOnRunLoopTick();
          Log.i(TAG, "Tick - returned from deactivate");
        }
      }
    };
    m_MainThread.start();

    // The pump thread prepares its own Looper because Choreographer.getInstance and new Handler
    // both need one on the calling thread.
    m_PumpThread = new Thread()
    {
      public void run()
      {
        setForegroundPriority();
        Looper.prepare();

        // From API 16 the pump is driven by display vsync through Choreographer; older versions
        // fall back to a 33 ms Handler timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
          Log.i("osiris-system", "Trying choreographer object for vsync");
          m_Interval = 0;
          m_Choreographer = Choreographer.getInstance();

          m_FrameCallback = new Choreographer.FrameCallback()
          {
            public void doFrame(long frameTimeNanos) {
              if (m_Lifecycle == Lifecycle_Destroyed) {
                // Quitting the Looper ends Looper.loop below and with it the thread, which lets
                // onDestroy's join return.
                Looper.myLooper().quit();
                return;
              }

              // Without the unlimited flag, m_Interval alternates 0, 1, 0, 1, so a permit is
              // released on every second vsync: a 60 Hz display gives 30 ticks a second. With the
              // flag, every vsync releases a permit.
              if ((m_Interval == 0) || (m_FrameRateUnlimited == true)) {
                m_Interval = 1;


                // Only this thread releases, and it drains before each release, so drainPermits
                // returns 0 or 1; a 1 means the loop thread skipped the previous permit, and
                // native counts it as a missed vsync.
                nativeCountMissedVsync(m_EnableRender.drainPermits());
                m_EnableRender.release();

              }
              else if (m_Interval == 1) {
                m_Interval = 0;
              }

              // A Choreographer frame callback fires only once, so it reposts itself for the next
              // frame.
              m_Choreographer.postFrameCallback(this);
            }
          };
          m_Choreographer.postFrameCallback(m_FrameCallback);
        }
        else {
          m_Handler = new Handler();

          final Runnable runnable = new Runnable()
          {
            public void run() {
              if (m_Lifecycle == Lifecycle_Destroyed) {
                Looper.myLooper().quit();
              } else {
                nativeCountMissedVsync(m_EnableRender.drainPermits());
                m_EnableRender.release();
                // A fixed 33 ms period gives about 30 Hz, and m_FrameRateUnlimited has no effect
                // on this path.
                m_Handler.postDelayed(this, 33L);
              }
            }
          };
          m_Handler.postDelayed(runnable, 33L);
        }

        // Blocks here, dispatching the frame callbacks or timer runs, until the Looper is quit.
        Looper.loop();
      }
    };
    m_PumpThread.start();
  }

  public void setFrameRateUnlimited(boolean unlimited)
  {
    // Read by the pump thread's frame callback on its next frame; it affects only the
    // Choreographer path.
    m_FrameRateUnlimited = unlimited;
  }

  public boolean isFrameRateUnlimited()
  {
    return m_FrameRateUnlimited;
  }

  public long getJavaAppUsedMemory() 
  {
	  Runtime runtime = Runtime.getRuntime();
	  // Bytes of Java heap in use (allocated minus free); native allocations are not included.
	  long usedMem = runtime.totalMemory() - runtime.freeMemory(); 
	  return usedMem;
  }
  
  public int getAvailableAppMemoryMB()
  {
    int result = 0;
    final ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    // getLargeMemoryClass is the per-app heap limit in megabytes for large-heap apps, not the
    // memory currently free.
    result = am.getLargeMemoryClass();
    return result;
  }

  /**
   * Does nothing until the surface view and holder exist; the resize is posted to the UI thread,
   * and surfaceChanged then reports the new buffer size.
   */
  public void setScreenFixedSize(int width, int height) {
    if (m_SurfaceView != null) {
      final SurfaceHolder holder = m_SurfaceView.getHolder();
      if (holder != null) {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            holder.setFixedSize(width, height);
            Log.i(TAG, "setScreenFixedSize: " + width + "x" + height);
          }
        });
      }
    }
  }

  public boolean hasLockedMenu() {
    boolean result = true;
    if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
      // Below API 14 the result is always true, which makes getScreenRealSize use display metrics
      // there.
      result = ViewConfiguration.get(this).hasPermanentMenuKey();
    }

    return result;
  }

  public Point getScreenRealSize() {
    Point size = new Point();
    Display display = getWindowManager().getDefaultDisplay();

    // getRealSize, which includes the system bars, is used only on API 17+ devices without a
    // permanent menu key; a missing method falls back to getSize.
    if ((isAtLeastAPI(Build.VERSION_CODES.JELLY_BEAN_MR1)) && (!hasLockedMenu()))
    {
      try
      {
        display.getRealSize(size);
      }
      catch (NoSuchMethodError noSuchMethodError) {
        display.getSize(size);
      }
    }
    else {
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      size.x = metrics.widthPixels;
      size.y = metrics.heightPixels;
    }
    return size;
  }

  public boolean enableImmersive() {
  	// Always true here; a subclass can override it to turn off immersive handling, and every
  	// immersive path checks it again.
  	return true;
  }

  public String[] getExtraStorageLocations() { 
      HashSet<String> storageLocations = new HashSet<String>();
      String primaryExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
      
      // For example, "/storage/sdcard1/Android/data/com.example.game/files/external" becomes
      // "/storage/sdcard1/Android/data/com.example.game"; entries under primary external storage
      // are dropped, null entries are skipped, and the set removes duplicates in no fixed order.
      File[] possibleStorageDirs = getApplicationContext().getExternalFilesDirs("external");
      for (File storageDir : possibleStorageDirs) {
    
            if (storageDir != null) {
                String path = storageDir.getAbsolutePath();
                int androidPos = path.indexOf("/Android/data"); 
                if (androidPos >= 0) {
                    // Strip the app-specific suffix to get the volume root
                    androidPos = path.lastIndexOf("/files/external");
                    if (androidPos >= 0) {                            
                        path = path.substring(0, androidPos);
                    }
                    if (!path.startsWith(primaryExternalStorage)) {
                        storageLocations.add(path);
                    }
                }
            }
    
      }
      return storageLocations.toArray(new String[0]);
  }
  
  public static int getFreeSpaceAtPathMB(String path) {
    StatFs statFs = new StatFs(path);
    // The multiplication is done in long before dividing; for example 4096-byte blocks * 262144
    // available blocks = 1073741824 bytes, which gives 1024 MB.
    long bytesAvailable = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
    return (int)(bytesAvailable / 1048576L); }

  public float getBatteryTemperature() {
    float result = 0;
    Context context = getApplicationContext();
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // Registering a null receiver for the sticky battery broadcast returns its last intent without
    // installing a receiver.
    Intent intent = context.registerReceiver(null, filter);
    int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

    if (temperature != 0) {
      // The extra is in tenths of a degree Celsius, so 315 becomes 31.5; a reading of exactly 0 is
      // returned as 0.
      result = temperature / 10.0F;
    }
    return result;
  }

  public boolean isBatteryCharging() {
    boolean result = false;
    Context context = getApplicationContext();
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent intent = context.registerReceiver(null, filter);
    // Statuses other than CHARGING and FULL, including a missing extra (-1), count as not charging.
    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

    if ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL)) {
      result = true;
    }
    return result;
  }

  public long getBatteryCurrent() {
    long result = 0L;
    Context context = getApplicationContext();
    BatteryManager bm;

    bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
    
    // BATTERY_PROPERTY_CURRENT_NOW is reported in microamperes.
    result = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
    return result;
  }

  public float getBatteryLevel() {
    float batteryPct = 0f;
    
    Context context = getApplicationContext();
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent intent = context.registerReceiver(null, filter);
    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // The result is a fraction, not a percent: level 45 with scale 100 gives 0.45.
    batteryPct = level / (float)scale;
    return batteryPct;
  }

  /**
   * Reads the intent that started the activity; returns null when there are no extras, the key is
   * absent or the value is not a String.
   */
  public String getStartupParameter(String key) {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    String retrieved = null;
    if (extras != null) {
      retrieved = extras.getString(key);
    }
    return retrieved;
  }

  public String getApplicationPropertyString(String szName) {
    String szValue = "";
    try {
      ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

      // "" is returned only when the package is not found. A key missing from the metadata, or
      // an application without metadata, gives null.
      szValue = (ai.metaData != null) ? ai.metaData.getString(szName) : null;
    }
    catch (PackageManager.NameNotFoundException e) {
    }
    return szValue;
  }

  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only components receive a new intent; setIntent is not called, so getIntent and
    // getStartupParameter still see the original launch intent.
    ComponentManager.getInstance().onNewIntent(intent);
  }

  public void initalise() {
    // Native is created before the inset callback is installed, so the first inset values sent
    // reach a native side that has already been created.
    nativeOnCreate();
    SetupDisplayCutoutCallback();
  }

  public DisplayMetrics getDisplayMetrics() {
    return getResources().getDisplayMetrics();
  }

  public static String getDeviceName() {
    // The model string as reported by the build.
    return Build.MODEL;
  }

  public static String getDeviceId_2() {
    // Needs an activity whose onCreate has run, since GetInstance is dereferenced; a null setting
    // is returned as "<unknown>".
    String androidId = Settings.Secure.getString(GetInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    if (androidId == null)
      androidId = "<unknown>";
    return androidId;
  }

  public static String getDefaultLanguage() {
    // The locale's toString form, for example "en_US".
    return Locale.getDefault().toString();
  }

  public static String getDeviceCountryCode() {
    Locale locale = Locale.getDefault();
    // Upper-cased with the same locale; the result is "" when the locale has no country.
    return locale.getCountry().toUpperCase(locale);
  }

  /**
   * Scans /proc/meminfo for the MemTotal line, such as "MemTotal:  3809300 kB", takes the first
   * number and divides by 1024, giving 3720 MB. Without a match, or on any read error, the result
   * is 0.
   */
  public int getTotalMemory() {
    int ret = 0;
    File file = new File("/proc/meminfo");
    if (file.exists()) {
      try {
        String memLine = null;
        FileReader fileReader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fileReader);

        while ((memLine = bufferedReader.readLine()) != null) {
          Log.d("mem", memLine);
          String[] lineString = memLine.split(":");
          Log.d("mem", lineString[0]);
          Log.d("mem", lineString[1]);
          // The key is compared after trimming and lower-casing; the first matching line ends the
          // scan, whether or not its number parsed.
          if (!lineString[0].trim().toLowerCase().equals("memtotal"))
            continue;
          String[] token = lineString[1].trim().split(" ");
          Log.d("mem", token[0]);
          try {
            ret = Integer.parseInt(token[0].trim()) / 1024;
          }
          catch (NumberFormatException e) {
            Log.d("mem", e.toString());
          }
          break;
        }

        bufferedReader.close();
      }
      catch (Exception e)
      {
        Log.e(TAG, String.format("Error reading system file: %s (%s)", file.getAbsolutePath(), e.getMessage()));
      }
    }

    Log.d("mem", "totalmemory=" + ret);
    return ret;
  }

  public static String getApplicationVersion() {
    // Used only when the package lookup throws NameNotFoundException; otherwise versionName is
    // returned.
    String ret = "1.0.1";
    try {
      PackageInfo pinfo = m_Self.getPackageManager().getPackageInfo(m_Self.getPackageName(), 0);
      ret = pinfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return ret;
  }

  public static String getApplicationVersionCode() {
    String ret = "1";
    try {
      PackageInfo pinfo = m_Self.getPackageManager().getPackageInfo(m_Self.getPackageName(), 0);
      // The integer version code returned as a decimal string, with "1" as the fallback.
      ret = String.valueOf(pinfo.versionCode);
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Returns the position of the current state in s_ExternalStorageStateNames, for example 3 for
   * MEDIA_MOUNTED, or -1 when the state matches no entry.
   */
  public static int getExternalStorageState() {
    int ret = -1;
    String state = Environment.getExternalStorageState();
    for (int i = 0; i < s_ExternalStorageStateNames.length; i++) {
      if (state.equals(s_ExternalStorageStateNames[i])) {
        ret = i;
        break;
      }
    }
    return ret;
  }

  /**
   * The array order is the value getExternalStorageState returns, so reordering it changes every
   * result.
   */
  private static String[] s_ExternalStorageStateNames = { Environment.MEDIA_BAD_REMOVAL, Environment.MEDIA_CHECKING, Environment.MEDIA_EJECTING, Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_NOFS, Environment.MEDIA_REMOVED, Environment.MEDIA_SHARED, Environment.MEDIA_UNKNOWN, Environment.MEDIA_UNMOUNTABLE, Environment.MEDIA_UNMOUNTED };
  Choreographer m_Choreographer;
  /**
   * Toggled between 0 and 1 by the frame callback to release permits on alternate frames.
   */
  int m_Interval;
  /**
   * The loop thread that calls nativeOnRunLoopTick, not the UI thread; onDestroy does not join it.
   */
  Thread m_MainThread;
  private Thread m_PumpThread;
  Handler m_Handler;
  Choreographer.FrameCallback m_FrameCallback;
  /**
   * Shared between the pump thread, which drains and releases, and the loop thread, which takes
   * permits.
   */
  Semaphore m_EnableRender;
  Semaphore m_WasRendered;
  /**
   * Static, so it outlives the activity instance that set it.
   */
  private static GameActivity m_Self = null;
  /**
   * Controllers are created on first input and keyed by device id; none are removed here.
   */
  private Map<Integer, GameController> m_GameControllers = new HashMap<>();
  private boolean m_EnableHistoricalEvents = false;
  /**
   * The latest cutout from the inset listener; null before the first dispatch or when the insets
   * carry no cutout.
   */
  private DisplayCutout m_displayCutout = null;

  public String GetMobileCarrier()
  {
    String carrierName = "";
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // The name of the current network operator, which can be empty.
    carrierName = telephonyManager.getNetworkOperatorName();
    return carrierName;
  }

  public void SetScreenDimEnabled(final boolean allowDim) {
    try {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable()
      {
        public void run() {
          // allowDim true clears FLAG_KEEP_SCREEN_ON so the screen may dim; the change is posted
          // to the main looper, so the try block covers only the posting, not the flag change.
          if (allowDim)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
    catch (Exception e) {
      Log.e(TAG, "Screen-Dimming: " + e.getMessage());
    }
  }

  public void SetScreenLockEnabled(final boolean allowLock) {
    try {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable()
      {
        public void run() {
          // allowLock true adds FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, which onCreate also sets, and
          // false removes it; like SetScreenDimEnabled, the change runs later on the main thread.
          if (allowLock)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
          else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
      });
    }
    catch (Exception e) {
      Log.e(TAG, "Screen-Locking: " + e.getMessage());
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void setupSystemUiVisibility()
  {
  	if (enableImmersive()) {
	    if (isAtLeastAPI(Build.VERSION_CODES.KITKAT)) {
	      getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
	      // On KitKat and later the window may use the overscan area and gets a translucent
	      // navigation bar, in addition to the flags HideSystemKeys sets.
	      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	    }
	    if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
	    {
	      getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
	      {
	        public void onSystemUiVisibilityChange(int visibility)
	        {
	          // Each visibility change while focused and immersive schedules HideSystemKeys, so
	          // bars the user reveals are hidden again.
	          if ((m_HasFocus) && (GameActivity.this.enableImmersive())) {
	        		onSystemUiVisibilityChanged();
	          }
	        }
	      });
	    }
  	}
  }
  
  private void onSystemUiVisibilityChanged() {
	  if( enableImmersive() ) {
			// The 1000 ms delay leaves revealed bars on screen for about a second before
			// HideSystemKeys hides them again.
			m_SurfaceView.postDelayed(HideSystemKeys, 1000);		
	  }
  }

  private final Runnable HideSystemKeys = new Runnable() {
	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	    public void run() {
	    	if( enableImmersive() ) {
	    	if (isAtLeastAPI(Build.VERSION_CODES.KITKAT)) {
		        // Sticky immersive mode on KitKat and later: the layout covers the whole screen
		        // and the bars come back only briefly after a swipe.
		        getWindow().getDecorView().setSystemUiVisibility(
		                                                         View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                                                         | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                                                         | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		                                                         | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
		                                                         | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
		                                                         | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		                                                         );
		      } else if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
		        // Before KitKat the bars can only be dimmed, and the low-profile flag is set only
		        // when it is not already present.
		        if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
		        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		        }
		      }
	    	}
	    }
	};
  
  
  private void setupGlobalLayoutListener()
  {
    // Detects soft keyboard height changes from the visible display frame.
    final View decorView = getWindow().getDecorView();
    // Estimates the soft keyboard height after each layout pass from the window's visible frame.
    decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      private final Rect windowVisibleDisplayFrame = new Rect();
      private int lastKeyboardHeight = 0;
      @Override
      public void onGlobalLayout() {
    	  if( m_SurfaceView != null ) {
  	        // Retrieve visible rectangle dimensions
  	        decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
	        Log.v(TAG, "GameActivity::getWindowVisibleDisplayFrame: " + windowVisibleDisplayFrame.toShortString());
  	        // Get screen height
  	        int screenHeight = m_SurfaceView.getHeight();
  	        // Calculate height difference
  	        int keyboardHeight = screenHeight - windowVisibleDisplayFrame.bottom;
  	        // Only changes are forwarded, and lastKeyboardHeight starts at 0, so a first layout
  	        // with no keyboard sends nothing.
  	        if( keyboardHeight != lastKeyboardHeight ) {
  	        	lastKeyboardHeight = keyboardHeight;
  	        	onKeyboardHeightChanged(keyboardHeight);
  	        }
    	  }
      }
    });
  }
  
  private void onKeyboardHeightChanged(int keyboardHeight) {
	  Log.v(TAG, "GameActivity::onKeyboardHeightChanged: " + keyboardHeight);
	  nativeOnKeyboardHeightChanged(keyboardHeight);
  }
  
  public static boolean isAtLeastAPI(int api_level) {
    // A plain comparison with the running SDK level, used to gate calls to newer APIs.
    return Build.VERSION.SDK_INT >= api_level;
  }
  
  public void exitApplication() {
	  Log.v(TAG, "GameActivity::exitApplication");
	  Context context = getApplicationContext();
	  ExitActivity.exitApplication(context);
  }
  
  /**
   * Kills this process at once, so no further lifecycle callbacks or native teardown run.
   */
  public void terminateProcess() {
	  Log.v(TAG, "GameActivity::terminateProcess");
	  android.os.Process.killProcess(android.os.Process.myPid());
  }
  
  public boolean hasPermission(String permission) {
	  Log.v(TAG, "GameActivity::hasPermission - testing " + permission);
	  boolean result = false;
	  
	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		  // From API 23 runtime permission state is checked; below it the package manager reports
		  // install-time grants.
		  result = (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
		  Log.v(TAG, "GameActivity::hasPermission - VERSION_CODES.M - " + permission + ", result=" + result);
	  } else {
          result = m_Self.getPackageManager().checkPermission(permission, getPackageName()) == PackageManager.PERMISSION_GRANTED;
		  Log.v(TAG, "GameActivity::hasPermission - not VERSION_CODES.M - " + permission + ", result=" + result);
	  }
	  
	  return result;
  }
  
  public void requestPermission(String permission, int requestCode) {
	  Log.v(TAG, "GameActivity::requestPermission, permission=" + permission + ", requestCode=" + requestCode);
	  // Below API 23 nothing is requested, because permissions are granted at install time.
	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
	  {
		  Log.v(TAG, "GameActivity::requestPermission - at least M, attempting request");
		  ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	  }
  }
  
  /**
   * Returns true only when a request was actually started; it returns false below API 23 and when
   * the permission is already granted. The request always uses code 0.
   */
  public boolean checkAndRequestPermission(String permission) {
	  Log.v(TAG, "GameActivity::checkAndRequestPermission, permission=" + permission);
	  boolean requestingPermission = false;
	  
	  if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
		  Log.v(TAG, "GameActivity::checkAndRequestPermission - not at least M, returning false");
	  } else {
		  int permissionCheck = ActivityCompat.checkSelfPermission(this,permission);
		  if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		  {
			  Log.v(TAG, "GameActivity::checkAndRequestPermission - already granted, returning false");
		  } else {
			  Log.v(TAG, "GameActivity::checkAndRequestPermission - attempting request");
			  ActivityCompat.requestPermissions(this, new String[] {permission},0);
			  requestingPermission = true;
		  }
	  }
	  
	  return requestingPermission;
  }
  
  /**
   * For example main true, versionCode 42 and package "com.example.game" give
   * "main.42.com.example.game.obb"; context supplies the package name.
   */
  public String getExpansionAPKFileName(Context context, boolean main, int versionCode)
  {
    String fileName = "";
    fileName = fileName + (main ? "main." : "patch.");

    fileName = fileName + versionCode;
    fileName = fileName + "." + context.getPackageName() + ".obb";

    return fileName;
  }

  public void openURL(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(intent);
  }

  /**
   * Static, so onPause can wake the caller of the pending dialog; it is set when the dialog is
   * built and cleared when a button is clicked.
   */
  private static Runnable mAlertDialogRunnable = null;
  /**
   * Holds the text from the last prompt closed by a button that reads the field; it keeps that
   * value across later dialogs that do not update it.
   */
  private String m_TextPrompt;
  private int m_DialogButton;

  public String GetTextPrompt() { return m_TextPrompt; }

  /**
   * Runs on the UI thread. With 2 or 3 labels they become the positive, neutral and negative
   * buttons, returning 0, 1 and 2. With more than 3 they become a list whose click returns the
   * item index. With one label the dialog only closes.
   */
  private void showAlertDialogWithOptionalTextField(String textPrompt, String message, final String[] buttons, final Runnable runnable)
  {
    mAlertDialogRunnable = runnable;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText input = textPrompt != null ? new EditText(this) : null;
    if (input != null) {
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      input.setText(textPrompt);
      builder.setView(input);
    }
    // The dialog can't be cancelled, so only a button or onPause releases the waiting caller; an
    // empty buttons array adds no button at all.
    builder.setCancelable(false);

    // Reset to -1 so that a release without a button click, from onPause or the single-button
    // path, returns -1.
    this.m_DialogButton = -1;
    if (buttons.length > 1) {
      if (buttons.length > 3)
      {
        // With a text field, the field already occupies the custom view, so the message moves to
        // the title; otherwise it goes in a TextView above the list.
        if (input != null) {
          builder.setTitle(message);
        }
        else {
          TextView text = new TextView(this);
          text.setText(message);
          builder.setView(text);
        }

        builder.setItems(buttons, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which) {
            m_DialogButton = which;
            if (input != null) {
              m_TextPrompt = input.getText().toString();
            }
            // notify needs the runnable's monitor; the waiting thread gave it up in wait, so the
            // click handler can take it here.
            synchronized (runnable) {
              runnable.notify();
              mAlertDialogRunnable = null;
            }
          }
        });
      }
      else
      {
        builder.setMessage(message);
        if (buttons.length > 0) {
          builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id) {
              m_DialogButton = 0;
              if (input != null) {
                m_TextPrompt = input.getText().toString();
              }
              synchronized (runnable) {
                runnable.notify();
                mAlertDialogRunnable = null;
              }
            }
          });
        }

        if (buttons.length > 1) {
          builder.setNeutralButton(buttons[1], new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id) {
              m_DialogButton = 1;
              if (input != null) {
                m_TextPrompt = input.getText().toString();
              }
              synchronized (runnable) {
                runnable.notify();
                mAlertDialogRunnable = null;
              }
            }
          });
        }

        if (buttons.length > 2)
          builder.setNegativeButton(buttons[2], new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id) {
              m_DialogButton = 2;
              if (input != null) {
                m_TextPrompt = input.getText().toString();
              }
              synchronized (runnable) {
                runnable.notify();
                mAlertDialogRunnable = null;
              }
            }
          });
      }
    }
    else if (buttons.length == 1) {
      builder.setMessage(message);
      builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id) {
          // The single button closes the dialog without setting m_DialogButton or reading the text
          // field, so the caller gets -1 and m_TextPrompt keeps its earlier value.
          dialog.cancel();
          synchronized (runnable) {
            runnable.notify();
            mAlertDialogRunnable = null;
          }
        }
      });
    }

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Blocks the calling thread until a button is clicked or onPause wakes it, then returns
   * m_DialogButton. Called on the UI thread, runOnUiThread would run the runnable at once and wait
   * would then block the thread that must deliver the click, so this needs a caller off the UI
   * thread.
   */
  private int showMessageWithOptionalTextField(String _textPrompt, String _message, String[] _buttons) {
    final String textPrompt = _textPrompt;
    final String message = _message;
    final String[] buttons = _buttons;
    final Runnable dialogRunnable = new Runnable()
    {
      public void run() {
        showAlertDialogWithOptionalTextField(textPrompt, message, buttons, this);
      }
    };
    // The monitor is held from posting until wait releases it, and the click handler needs the
    // same monitor to notify, so the notify cannot happen before the wait has started.
    synchronized (dialogRunnable) {
      runOnUiThread(dialogRunnable);
      try {
        dialogRunnable.wait();
      }
      catch (InterruptedException e) {
      }
    }
    return m_DialogButton;
  }



  /**
   * Shows a dialog without a text field; the return value follows the button rules of
   * showAlertDialogWithOptionalTextField.
   */
  public int ShowMessage(String _message, String[] _buttons) {
    return showMessageWithOptionalTextField(null, _message, _buttons); }

  /**
   * Pre-fills the field with _textPrompt; after a reading button is clicked, GetTextPrompt returns
   * the edited text.
   */
  public int ShowTextPrompt(String _textPrompt, String _message, String[] _buttons) {
    return showMessageWithOptionalTextField(_textPrompt, _message, _buttons);
  }

  /**
   * parameters must hold key/value pairs such as {"mode", "safe"}, so an odd length throws at
   * parameters[i + 1]. The alarm fires about 200 ms later; this method does not stop the current
   * process.
   */
  public void restartApplication(String[] parameters)
  {
    Context context = getApplicationContext();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

    for (int i = 0; i < parameters.length; i += 2) {
      intent.putExtra(parameters[i], parameters[i + 1]);
    }
    // The launch intent already starts a new task. The extras of an earlier restart are replaced.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager mgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200L, pendingIntent);
  }
  private class DebugCrashException extends Exception {}

  public void crash() throws GameActivity.DebugCrashException {
    // Always throws, so callers must handle or declare the checked DebugCrashException.
    throw new DebugCrashException();
  }

  /**
   * The tick gate read by the loop thread; only Running allows permit-driven ticks.
   */
  private volatile int m_RunLoopLifecycle = Lifecycle_None;
  private boolean m_FrameRateUnlimited = false;
  /**
   * Set true in surfaceCreated and read by onPause, onStop and the loop thread.
   */
  private volatile boolean m_SurfaceViewValid = false;
  private IsisSurfaceView m_SurfaceView = null;

  /**
   * JNI entry points into the engine; calling one before its library is loaded throws
   * UnsatisfiedLinkError.
   */
  private native void nativeOnCreate();

  private native void nativeOnDestroy();

  private native void nativeOnPause();

  private native void nativeOnRestart();

  private native void nativeOnResume();

  private native void nativeOnStart();

  private native void nativeOnStop();

  private native void nativeOnTrimMemory(int level);

  private native void nativeOnFocusChanged(boolean hasFocus);

  private native void nativeOnGameControllerMotion(int controllerIndex, int axes, float x, float y);

  private native void nativeOnGameControllerButton(int controllerIndex, int button, int repeat, boolean pressed);

  private native void nativeOnPhysicalKeyDown(int keyCode, int scanCode, int repeatCount);

  private native void nativeOnPhysicalKeyUp(int keyCode, int scanCode);

  private native void nativeSurfaceChanged(Surface surface, SurfaceView surfaceView, int width, int height, int viewWidth, int viewHeight);

  private native void nativeSurfaceCreated(Surface surface, int width, int height);

  private native void nativeSurfaceDestroyed(Surface surface);

  private native void nativeTouchEvent(SurfaceView surfaceView, int action, int pointerID, float x, float y);

  private native void nativeOnRotation();

  /**
   * Called only from the loop thread, both for normal ticks and for deactivation ticks.
   */
  private native void nativeOnRunLoopTick();

  /**
   * Receives the 0 or 1 that the pump thread drained just before releasing a new permit.
   */
  private native void nativeCountMissedVsync(int count);

  private native void nativeOnMemoryWarning();

  private native void nativeOnOpenURL(String url);
  
  private native void nativeOnKeyboardHeightChanged(int height);
  
  /**
   * Arguments are in top, left, bottom, right order, for both the rounded-corner margin and the
   * cutout safe insets.
   */
  public native void nativeOnInsetsChanged(int top, int left, int bottom, int right);

  /**
   * Empty hooks that a subclass may override.
   */
  public void requestScreenshot() {
  }

  public void handleScreenshotRequest() {
  }
  
  public void OpenSystemSettings() {
	  // Opens the device's main settings screen in a new activity.
	  Intent intent = new Intent(Settings.ACTION_SETTINGS);
	  startActivity(intent);
  }

  /**
   * Looks up the activities that can handle the market URI. Each handler that is not the store
   * package starts the web page intent; reaching the store package sends the market intent to it
   * explicitly with task flags and ends the loop. With no handlers nothing is opened.
   */
  public void OpenAppStore()
  {
    String appId = getPackageName();

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));

    boolean openedMarket = false;

    PackageManager packageManager = getPackageManager();

    List <ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

    for (ResolveInfo info : activities) {
      if (!info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
        if (openedMarket) continue;
        String url = "https://play.google.com/store/apps/details?id=" + appId;
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(webIntent);
      } else {
        ActivityInfo actInfo = info.activityInfo;
        ComponentName comp = new ComponentName(actInfo.applicationInfo.packageName, actInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(comp);
        startActivity(intent);
        break;
      }
    }
  }

  private int getRoundedCornerRadius() {
	  float roundedSizeDip = 0F;
	  int roundedSizePx = 0;
	  final String SAMSUNG_ROUNDED_SIZE_KEY = "sysui_rounded_size";
	  // The setting is a size in dp and defaults to 0F when absent; on edge-screen devices a 0 is
	  // replaced by 26 dp.
	  roundedSizeDip = Settings.Secure.getFloat(getContentResolver(), SAMSUNG_ROUNDED_SIZE_KEY, 0F);
	  if((roundedSizeDip == 0F) && isEdgeDevice()) {
		  // Default rounded corner size on edge devices
		  roundedSizeDip = 26F;
	  }
      if( roundedSizeDip > 0 ) {
	        Display display = getWindowManager().getDefaultDisplay();
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        display.getMetrics(displayMetrics);
	        // Converted with the display density, so 26 dp at density 3.0 gives 78 px, rounded to
	        // the nearest pixel.
	        float roundedSizePxFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, roundedSizeDip, displayMetrics);
	        roundedSizePx = Math.round(roundedSizePxFloat);
      }
      return roundedSizePx;
  }
  
  /**
   * Finds the vendor look SDK class by reflection and invokes its static isFeatureEnabled with
   * feature 7; any exception, including a missing class, leaves the result false.
   */
  private boolean isEdgeDevice() {
	  final int S_LOOK_FEATURE_EDGE_SCREEN = 7;
	  Boolean hasEdgePanel = false;
	  try {
		  Class<?> cls = Class.forName("com.samsung.android.sdk.look.SlookImpl");
	  	if (cls != null) {
	
	  		 Log.v(TAG, "Found the samsung Slook SDK.");
	  		 Method m = cls.getMethod("isFeatureEnabled", int.class);
	         if (m != null) {
	     		 Log.v(TAG, "Found the samsung Slook isFeatureEnabled method.");	
	     		 hasEdgePanel = (Boolean) m.invoke(null, S_LOOK_FEATURE_EDGE_SCREEN);
	         }
	  		 Log.v(TAG, "hasCocktailPanel: " + hasEdgePanel);	         
	  	}
	  } catch (Exception e) {  }

	  return hasEdgePanel;
  }

/**
 * True only in Stopped; a paused activity reports Started and a destroyed one Destroyed, so both
 * return false.
 */
public boolean isLifecycleStopped() {
	return m_Lifecycle == Lifecycle_Stopped;
}
}
