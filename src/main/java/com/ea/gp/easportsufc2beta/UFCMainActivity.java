/*
 * Hosts the game's main Android activity, whose static initializer loads the native libraries and,
 * on failure, stores an error-dialog runnable that onCreateImpl later shows instead of starting
 * the game. Most lifecycle callbacks are gated by AreRequiredPermissionsGrantedToGame, which on
 * API 23+ raises either the system permission prompt or a rationale activity and returns a cached
 * grant flag that onRequestPermissionsResult updates. Engine start-up is split into onCreateImpl
 * and onStartImpl, guarded by static flags so onResume can run them once permissions arrive after
 * onCreate and onStart have already passed. Native methods carry social, audio, localization and
 * back-button decisions to the game library, while key and motion events go to an input manager.
 * All state, including the current instance, is held in static fields, so it survives activity
 * re-creation within the same process.
 */
package com.ea.gp.easportsufc2beta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.EAControllerUserPairing.EAControllerUserPairingServer;
import com.ea.EAIO.EAIO;
import com.ea.EAMIO.StorageDirectory;
import com.ea.EAThread.EAThread;
import com.ea.InputMan.InputMan;
import com.ea.fuel.DeviceMetrics;
import com.ea.fuel.FuelMetrics;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.fuel.crashlytics.CrashlyticsManager;
import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.SplashScreenComponent;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.rwfilesystem.rwfilesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UFCMainActivity extends GameActivity
{
    private static final String LOG_TAG = "UFCMainActivity";

    /**
     * Set in onCreate to the most recent activity; the static helpers and the dialog runnables
     * reach the activity only through it, so they must not run before onCreate.
     */
    public static UFCMainActivity instance;

    private static final boolean verbose = false;
    /**
     * Channel count passed to the audio core both at initial start-up and whenever ResumeAudio
     * restarts it.
     */
    private static final int channels = 2;

    private static int mainVersion = 0;

    /**
     * Immersive-sticky full-screen flags, applied when the window gains focus and by
     * HideSystemNavigation, because the system can clear them when the user reveals the bars.
     */
    private final int VIEW_FLAGS =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        |View.SYSTEM_UI_FLAG_FULLSCREEN
        |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static int patchVersion = 0;
    private static int currentApiVersion = Build.VERSION.SDK_INT;

    /**
     * Created in onCreate; key and motion callbacks forward every event to it with a first
     * argument of 0.
     */
    private static InputMan mInputMan;

    /**
     * Records whether SuspendAudio has shut the audio core down, so repeated suspend or resume
     * calls each act only once.
     */
    private static boolean mAudioPaused = false;
    private static long mDownloadProgress = 0;
    private static String mCurrentDownloadMessage = "";
    /**
     * Record whether onCreateImpl and onStartImpl have run; onResume and onStartImpl use them to
     * run only what is still pending, while onCreate and onStart call the implementations without
     * checking.
     */
    private static boolean mOnCreateImplInvoked = false;
    private static boolean mOnStartImplInvoked = false;

    /**
     * Saved state from the latest onCreate, handed on to the base class's onCreate.
     */
    private static Bundle mSavedInstanceState;

    private static CrashlyticsManager mCrashlyticsManager;

    /**
     * Started in onCreate and shut down in onDestroy regardless of the permission state.
     */
    private static EAControllerUserPairingServer mControllerUserPairingServer;
    /**
     * Non-null once a library load fails during class loading; it switches onCreateImpl to showing
     * the dialog and makes initToShowAnErrorOnly return true.
     */
    private static Runnable initErrorRunable = null;
    /**
     * Non-null while the exit confirmation is outstanding; Cancel clears it so the dialog can be
     * shown again, Confirm leaves it set as the activity finishes.
     */
    private static Runnable initExitRunable = null;

    /**
     * Rebuilt on every permission check with the manifest permissions that are not yet granted.
     */
    private static List<String> mPermissionsToRequest;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int GAME_REQUEST_REQUIRED_PERMISSIONS = 100;
    /**
     * Cached answer returned by AreRequiredPermissionsGrantedToGame; starts false and changes only
     * when nothing is missing, on API below 23, or in onRequestPermissionsResult.
     */
    private static boolean mPermissionsGranted = false;
    private static boolean mHasUserDismissedPermissionsDialog = true;  // Setting this to true in the beginning so we dont run into a situation of asking the user ...
                                                                // ... for permissions when the permissions dialog is being shown already
    private static boolean mHasUserDismissedPermissionsRationaleDialog = true; // Setting to true in the beginning so when clicked outside the permissions ...
                                                                        // ... rationale dialog will not fall into a loop of showing the permission ...
                                                                        // ... rationale dialog page
    private static boolean mIsFirstTimeThroughPermissionsFlow = true;
    /**
     * Last known grant result per permission, filled by UpdatePermissionsToRequest and overwritten
     * by onRequestPermissionsResult; entries are never removed, so every permission seen stays in
     * the grant decision.
     */
    private static Map<String, Integer> mRequiredPermissions = new HashMap<String, Integer>();

    /**
     * Returns null until the first onCreate has run.
     */
    public static UFCMainActivity GetInstance()
    {
        return instance;
    }

    public String GetPackageName()
    {
        return getPackageName();
    }

    /**
     * Loads the JNI libraries UFC game needs
     */
    static
    {
        // The dependency library is loaded before the main game library so the main library can
        // resolve it. If it fails to load, the library error dialog is set up; another failure
        // prints its message. Either way the class still loads.
        try
        {
            loadDependencies();
            loadMainGame();

            // Registers the splash component with the component manager; HideSplashScreen later
            // disables it once permissions are granted.
            SplashScreenComponent.SetSplashID(R.drawable.splash);
            ComponentManager.getInstance().add(SplashScreenComponent.GetInstance());

        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
        catch (UnsatisfiedLinkError ex)
        {
            ShowInitErrorDialog(R.string.jni_lib_load_error_title,
                                R.string.jni_lib_load_error_message);
        }
    }

    /**
     * Loads dependencies needed by the main game library
     * If any of these are not loaded, even if all the other
     * requirements are met, you won't be able to run
     *
     * @throws Exception if a needed library cannot be loaded
     */
    static void loadDependencies() throws Exception
    {
        // CPU metrics are initialized before loadMainGame asks DeviceMetrics whether NEON is
        // supported.
        DeviceMetrics.initCpuMetrics();
        System.loadLibrary("c++_shared");
    }

    /**
     * If an error happens with the initialization
     * this function will cause the app to just show
     * the error message and not finish loading the
     * activity hierarchy
     *
     * @return true if we should only load enough
     *         to show an error message
     */
    protected boolean initToShowAnErrorOnly()
    {
        // True whenever a load failure was recorded; onResume and onStartImpl then skip lifecycle
        // notifications, since onCreateImpl showed the dialog instead of initializing.
        return initErrorRunable != null;
    }

    /**
     * This method sets up a runnable to display
     * an error to the user on the UI thread,
     * unless such a runnable already exists
     */
    static void ShowInitErrorDialog(final int titleId,
                                    final int messageId)
    {
        // Only the first recorded error is kept; later calls leave its title and message
        // unchanged.
        if (initErrorRunable == null)
        {
            // The runnable is only stored here; onCreateImpl posts it to the UI thread after
            // instance has been set.
            initErrorRunable = new Runnable()
            {
                public void run()
                {
                    Resources res = instance.getResources();

                    AlertDialog.Builder builder =
                            new AlertDialog
                                    .Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                    // Not cancelable, so the only way out is the exit button, which dismisses the
                    // dialog and kills the process.
                    builder.setCancelable(false);
                    builder.setTitle(res.getString(titleId));
                    builder.setMessage(res.getString(messageId));
                    builder.setPositiveButton(
                            res.getString(R.string.init_error_msgbox_exit_btn),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int id)
                                {
                                    dialog.dismiss();
                                    android.os.Process
                                            .killProcess(
                                                    android.os.Process.myPid());
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().
                            setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                                     WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dialog.show();
                }
            };
        }
    }

    /**
     * Loads the main UFC game library
     *
     * @throws Exception if the main library cannot be loaded
     */
    static void loadMainGame() throws Exception
    {
        // Both failure paths only record an error dialog and return normally, so the static
        // initializer continues and still registers the splash screen.
        if (DeviceMetrics.isNeonSupported())
        {
            try
            {
                System.loadLibrary("UFCMobileNeon");
            }
            catch (Exception | UnsatisfiedLinkError ex)
            {
                ShowInitErrorDialog(R.string.jni_lib_load_error_title,
                                    R.string.jni_lib_load_error_message);
            }
        }
        else
        {
            ShowInitErrorDialog(R.string.neon_support_error_title,
                                R.string.neon_support_error_message);
        }
    }

    /**
     * Each social callback forwards straight to its native counterpart with no handling on the
     * Java side.
     */
    public void onSocialDialogError(String peekMsg)
    {
        NativeSocialDialogError(peekMsg);
    }

    public void onSocialDialogCancelled()
    {
        NativeSocialDialogCancelled();
    }

    public void onSocialDialogCompleted()
    {
        NativeSocialDialogCompleted();
    }

    public void onSessionStateUpdated()
    {
        NativeSocialSessionStateUpdated();
    }

    public native void SetUserAudioOff();

    public native void SetUserAudioOn();

    public native void PreInitNative();

    public native void PreInitialize();

    public native void InitJNIClasses();

    public native void NativeSocialSessionStateUpdated();

    public native void NativeSocialDialogCompleted();

    public native void NativeSocialDialogCancelled();

    public native void NativeSocialDialogError(String peerMsg);

    public native void NativeShowPromoMovieMessage();

    public native void NativeSurfaceDestroyed();

    public native boolean NativeAreWeInHomeMenu();

    public native boolean NativeOnBackPressedMadden();

    public native String NativeLocalizeString(String key);

    public boolean enableImmersive()
    {
        return true;
    }

    /**
     * Sets the main layout as the content view
     */
    @Override
    protected void setMainContentView()
    {
        setContentView(R.layout.main);
    }

    /**
     * @return The surface view for the android framework
     * base class GameActivity
     */
    @Override
    protected SurfaceView findIsisSurfaceView()
    {
        return (SurfaceView) findViewById(R.id.surfaceview);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "UFCMainActivity::onCreate");
        // Assigned first because the static permission helpers and dialog runnables dereference
        // instance.
        instance = this;
        mSavedInstanceState = savedInstanceState;

        // EACore Init
        EAThread.Init();
        // Core services start before anything native runs; onDestroy shuts them down again.
        FuelMetrics.Startup(this);
        EAIO.Startup(this);
        StorageDirectory.Startup(this);
        rwfilesystem.Startup(this);
        PushLifecycleCallbacks.register(getApplication());

        // Creates the ControllerPairingServer
        mControllerUserPairingServer = new EAControllerUserPairingServer(this);
        mControllerUserPairingServer.Startup();

        mInputMan = new InputMan();

        // Native pre-initialization runs before the base class's onCreate, whereas PreInitialize
        // runs after it.
        PreInitNative();

        // Display.Mode and its queries need API 23, so older devices keep the default mode.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Display disp = getWindowManager().getDefaultDisplay();
            Display.Mode dispModes[] = disp.getSupportedModes();
            if (dispModes != null)
            {
                for (Display.Mode m : dispModes) {
                    Log.d(LOG_TAG, "Available display mode: " + m.getModeId() + " width: " + m.getPhysicalWidth() + " height: " + m.getPhysicalHeight() + " refresh: " + m.getRefreshRate());
                }
            }

            Display.Mode dispMode = disp.getMode();
            if (dispMode != null)
            {
                Log.d(LOG_TAG, "Current display mode: " + dispMode.getModeId() + " width: " + dispMode.getPhysicalWidth() + " height: " + dispMode.getPhysicalHeight() + " refresh: " + dispMode.getRefreshRate());
            }
            // Above 61 Hz, look for a mode with the same physical size whose rate lies strictly
            // between 59 and 61 Hz; for example a current 1080x2400 mode at 120 Hz with a
            // 1080x2400 mode at 60 Hz picks the 60 Hz one. If several match, the last in the list
            // wins.
            if (dispMode.getRefreshRate() > 61.f)
            {
                Log.d(LOG_TAG, "Detected high refresh- attempting to find a refresh at 60hz with same dimensions");
                Display.Mode bestDispMode = disp.getMode();
                if (dispModes != null)
                {
                    for (Display.Mode m : dispModes)
                    {
                        if ((m.getPhysicalWidth() == dispMode.getPhysicalWidth()) &&
                            (m.getPhysicalHeight() == dispMode.getPhysicalHeight()) &&
                            (m.getRefreshRate() < 61.f) &&
                            (m.getRefreshRate() > 59.f))
                        {
                            bestDispMode = m;
                            Log.d(LOG_TAG, "Found display mode: " + bestDispMode.getModeId() + " width: " + bestDispMode.getPhysicalWidth() + " height: " + bestDispMode.getPhysicalHeight() + " refresh: " + bestDispMode.getRefreshRate());
                        }
                    }
                }
                // The chosen mode id, or the current one when nothing matched, becomes the
                // window's preferred mode before the base class creates its views.
                getWindow().getAttributes().preferredDisplayModeId = bestDispMode.getModeId() ;
            }
        }

        super.onCreate(mSavedInstanceState);

        PreInitialize();

        // onCreate is a specific case for the Lifecycle library since we need to invoke it in order
        // for the lifecycle component to not fail on any callbacks since some may be expected for
        // built in listeners.

        com.ea.nimble.ApplicationLifecycle.onActivityCreate(savedInstanceState, this);

        // If this check raises a permission prompt, onCreateImpl is skipped here and onResume runs
        // it once permissions are granted.
        if (AreRequiredPermissionsGrantedToGame())
        {
            onCreateImpl();
        }
        // Play services setup and base initialisation run whether or not permissions were granted.
        UFCGooglePlayServices.getInstance().Init(this);
        super.initalise();

    }

    private void onCreateImpl()
    {
        // Set before the work, so an exception below still counts as invoked and onResume will not
        // retry it.
        mOnCreateImplInvoked = true;
        try
        {
            // If we have an error we will be showing
            // a dialog instead of doing the normal
            // initalization.
            if (initErrorRunable != null)
            {
                runOnUiThread(initErrorRunable);
            }
            else
            {
                mCrashlyticsManager = CrashlyticsManager.getInstance(this);

                Log.d(LOG_TAG, "onCreate2...");

                // Stored in mainVersion; getVersion yields 0 when the package lookup fails.
                mainVersion = getVersion();

                Log.d(LOG_TAG, "onCreate3...");

                Log.d(LOG_TAG, "onCreate5...");
                // Audio starts before InitJNIClasses and CheckUserAudio; SuspendAudio and
                // ResumeAudio toggle it afterwards through mAudioPaused.
                AndroidEAAudioCore.Startup(instance, channels);

                Log.d(LOG_TAG, "onCreate6...");
                mAudioPaused = false;

                Log.d(LOG_TAG, "onCreate7...");

                Log.d(LOG_TAG, "pre InitJNIClasses...");
                InitJNIClasses();

                printDeviceMetrics();

                initializeApp();
            }
        }
        catch (Exception e)
        {
            // Any exception from the sequence above lands here; it is logged and the activity
            // carries on without the remaining steps.
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Logs one debug line combining CPU, memory and storage figures from DeviceMetrics.
     */
    protected void printDeviceMetrics()
    {
        Log.d(LOG_TAG, "DeviceMetrics: abi " + DeviceMetrics.getCpuArch()
                + " chipset " + DeviceMetrics.getCpuChipset()
                + " cores " + DeviceMetrics.getNumCpuCores()
                + " cpu " + DeviceMetrics.getCPUFrequencyMinInKHz() + "-" + DeviceMetrics.getCPUFrequencyMaxInKHz() + " kHz"
                + " bogomips " + DeviceMetrics.getCPUBogoMips()
                + " memory " + DeviceMetrics.getFreeMemoryInKB() + "/" + DeviceMetrics.getTotalMemoryInKB() + " KB free"
                + " storage " + DeviceMetrics.getTotalStorageSizeInKB() + " KB");
    }

    /**
     * Returns the manifest versionCode of this package, or 0 when the package cannot be found.
     */
    private int getVersion()
    {
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            return packageInfo.versionCode;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    /**
     * Exceptions from the audio check are printed and swallowed so start-up continues.
     */
    protected void initializeApp()
    {
        try
        {
            CheckUserAudio();
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.toString());
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.d(LOG_TAG, "UFCMainActivity::onDestroy");
        // The audio and lifecycle shutdowns run only when the permission check passes. The check
        // itself may raise a permission prompt.
        if (AreRequiredPermissionsGrantedToGame())
        {
            AndroidEAAudioCore.Shutdown();
            com.ea.nimble.ApplicationLifecycle.onActivityDestroy(this);
        }

        // Shuts down the saved server data framework
        rwfilesystem.Shutdown();

        // Shutsdown the ControlerPairingServer
        mControllerUserPairingServer.Shutdown();

        // Storage, IO and metrics services shut down in the reverse of their start-up order, with
        // the base class destroyed last.
        StorageDirectory.Shutdown();
        EAIO.Shutdown();
        FuelMetrics.Shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Log.d(LOG_TAG, "UFCMainActivity::onPause");
        // The lifecycle library is told about the pause without a permission check, before the
        // base class pauses.
        com.ea.nimble.ApplicationLifecycle.onActivityPause(this);
        super.onPause();
    }

    /**
     * Recursively logs every descendant view with its width and height between enter and exit
     * lines; v must be a ViewGroup or the cast throws.
     */
    private void show_children(View v)
    {
        ViewGroup viewgroup = (ViewGroup) v;

        Log.d(LOG_TAG, "UFCMainActivity::enter show_children " + v.toString());
        for (int i = 0; i < viewgroup.getChildCount(); ++i)
        {
            View child = viewgroup.getChildAt(i);
            Log.d(LOG_TAG, child.toString());
            Log.d(LOG_TAG, child.getWidth() + " " + child.getHeight());
            if (child instanceof ViewGroup)
            {
                show_children(child);
            }
        }
        Log.d(LOG_TAG, "UFCMainActivity::exit show_children " + v.toString());
    }

    @Override
    protected void onResume()
    {
        Log.d(LOG_TAG, "UFCMainActivity::onResume");
        // Catch-up point: if permissions were granted after onCreate or onStart ran, the skipped
        // implementations run here, create work before start work.
        boolean areRequiredPermissionsGranted = AreRequiredPermissionsGrantedToGame();
        if (areRequiredPermissionsGranted)
        {
            if (!mOnCreateImplInvoked)
            {
                onCreateImpl();
            }

            if (!mOnStartImplInvoked)
            {
                onStartImpl();
            }
        }
        super.onResume();

        // Lifecycle resume is skipped in error-only mode but, unlike the start notification, is
        // not gated on permissions.
        if (!initToShowAnErrorOnly())
        {
            com.ea.nimble.ApplicationLifecycle.onActivityResume(this);
        }
    }

    @Override
    protected void onStart()
    {
        Log.d(LOG_TAG, "UFCMainActivity::onStart...");

        // The base class starts before the permission check, which may raise a prompt.
        super.onStart();

        if (AreRequiredPermissionsGrantedToGame())
        {
            onStartImpl();
        }
    }

    private void onStartImpl()
    {
        // Sets its flag before ensuring onCreateImpl has run, so create work always precedes the
        // lifecycle start notification.
        mOnStartImplInvoked = true;
        if (!mOnCreateImplInvoked)
        {
            onCreateImpl();
        }
        if (!initToShowAnErrorOnly())
        {
            com.ea.nimble.ApplicationLifecycle.onActivityStart(this);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The saved state reaches the lifecycle library only when permissions are granted.
        if (AreRequiredPermissionsGrantedToGame())
        {
            com.ea.nimble.ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState,
                                                                             this);
        }
    }

    @Override
    protected void onRestart()
    {
        Log.d(LOG_TAG, "UFCMainActivity::onRestart");
        super.onRestart();
        // Restart is forwarded after the base class, and only with permissions granted.
        if (AreRequiredPermissionsGrantedToGame())
        {
            com.ea.nimble.ApplicationLifecycle.onActivityRestart(this);
        }
    }

    @Override
    public void onStop()
    {
        Log.d(LOG_TAG, "UFCMainActivity::onStop");
        // The lifecycle stop is sent before the base class stops, and only with permissions
        // granted.
        if (AreRequiredPermissionsGrantedToGame())
        {
            com.ea.nimble.ApplicationLifecycle.onActivityStop(this);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Sent without a permission check, after the base class has written its own state.
        com.ea.nimble.ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the lifecycle library and the UFCGooglePlayServices helper only once
        // permissions are granted.
        if (AreRequiredPermissionsGrantedToGame())
        {
            com.ea.nimble.ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);
            UFCGooglePlayServices.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // When the window gains focus, hide the system UI.
        if ((currentApiVersion >= Build.VERSION_CODES.KITKAT) && hasFocus)
        {
            getWindow().getDecorView().setSystemUiVisibility(VIEW_FLAGS);
        }

        super.onWindowFocusChanged(hasFocus);
        // The lifecycle library hears every focus change, gained or lost, with no permission
        // check.
        com.ea.nimble.ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.v("osiris-android", "UFCMainActivity::surfaceDestroyed");

        // The native side is notified before the base class handles the destroyed surface.
        NativeSurfaceDestroyed();

        Log.i("osiris-android", "UFCMainActivity::surfaceDestroyed finished");

        super.surfaceDestroyed(holder);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Defaults to true, so while permissions are missing every key-down is reported as handled
        // and never reaches the input manager or the base class.
        boolean ret = true;
        if (AreRequiredPermissionsGrantedToGame())
        {
            mInputMan.dispatchKeyEvent(0, event);

            // Below API level 5 the back key is forwarded to onBackPressed here
            if (Integer.parseInt(android.os.Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR &&
                keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0)
            {
                this.onBackPressed();
            }
            else
            {
                ret = super.onKeyDown(keyCode, event);
            }
        }

        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Key-up events go to the input manager and the base class regardless of permissions.
        mInputMan.dispatchKeyEvent(0, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Motion events are forwarded the same way, with no permission check.
        mInputMan.dispatchGenericMotionEvent(0, event);
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onBackPressed()
    {
        //If the permissions dialog box is being shown, then cannot start doing anything till the user interacts with the dialog
        if (AreRequiredPermissionsGrantedToGame())
        {
            // Neither the base handler nor finish is called; the task moves to the back when the
            // native side reports the home menu or NativeOnBackPressedMadden returns true,
            // otherwise the press is left to the game.
            if (NativeAreWeInHomeMenu())
            {
                instance.moveTaskToBack(true);
            }
            else if(NativeOnBackPressedMadden())
            {
                instance.moveTaskToBack(true);
            }
        }
    }

    /**
     * Builds the exit confirmation once and posts it to the UI thread; while initExitRunable is
     * set, further calls do nothing. All texts come from NativeLocalizeString.
     */
    private void ShowConfirmExitDialog()
    {
        if (initExitRunable == null)
        {
            initExitRunable = new Runnable()
            {
                public void run()
                {
                    Resources res = instance.getResources();

                    AlertDialog.Builder builder =
                            new AlertDialog
                                    .Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                    builder.setCancelable(false);
                    builder.setTitle(NativeLocalizeString("OS_Confirm_Exit_App_Title"));
                    builder.setMessage(NativeLocalizeString("OS_Confirm_Exit_App_Message"));
                    builder.setNegativeButton(
                            NativeLocalizeString("OS_Confirm_Exit_App_Cancel"),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int id)
                                {
                                    dialog.dismiss();
                                    // Clearing the runnable lets a later call show the
                                    // confirmation again.
                                    initExitRunable = null;
                                }
                            });

                    builder.setPositiveButton(
                            NativeLocalizeString("OS_Confirm_Exit_App_Confirm"),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int id)
                                {
                                    dialog.dismiss();
                                    // finishAndRemoveTask needs API 21; older versions only finish
                                    // the activity.
                                    if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP)
                                    {
                                        instance.finishAndRemoveTask();
                                    }
                                    else
                                    {
                                        instance.finish();
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().
                            setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                                     WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dialog.show();
                }
            };
            runOnUiThread(initExitRunable);
        }
    }

    /**
     * Notifies the lifecycle library when permissions are granted;
     * no state is retained.
     *
     * @return always null
     */
    @Deprecated
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        if (AreRequiredPermissionsGrantedToGame())
        {
            com.ea.nimble.ApplicationLifecycle.onActivityRetainNonConfigurationInstance();
        }
        return null;
    }

    /**
     * Hides the splash drawable that the static initializer registered, once the permission check
     * passes.
     */
    public static void HideSplashScreen()
    {
        if (AreRequiredPermissionsGrantedToGame())
        {
            SplashScreenComponent.SetSplashEnabled(false);
        }
    }

    /**
     * Hides system navigation while in android API level 19+
     */
    public static void HideSystemNavigation()
    {
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            Runnable uiThreadRunnable = new Runnable()
            {
                public void run()
                {
                    instance.getWindow().getDecorView().setSystemUiVisibility(instance.VIEW_FLAGS);
                }
            };

            // Posted to the UI thread because view visibility must be changed there; instance must
            // already be set.
            instance.runOnUiThread(uiThreadRunnable);
        }
    }

    /**
     * Query Android to see if the user has music playing thru his/her device
     */
    private void CheckUserAudio()
    {
        if (AreRequiredPermissionsGrantedToGame())
        {
            // When music is active on the device the native side is told through SetUserAudioOn,
            // otherwise through SetUserAudioOff.
            AudioManager audioInstance = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioInstance.isMusicActive())
            {
                SetUserAudioOn();
            }
            else
            {
                SetUserAudioOff();
            }
        }
    }

    /**
     * Shuts down audio until ResumeAudio is called
     */
    public void SuspendAudio()
    {
        if (AreRequiredPermissionsGrantedToGame())
        {
            // Guard keeps repeated calls from shutting the audio core down twice.
            if (mAudioPaused == false)
            {
                AndroidEAAudioCore.Shutdown();
                mAudioPaused = true;
            }
        }

    }

    /**
     * Resumes suspended audio
     */
    public void ResumeAudio()
    {
        if (AreRequiredPermissionsGrantedToGame())
        {
            if (mAudioPaused == true)
            {
                // Re-checks device music before restarting the audio core with the same channel
                // count.
                CheckUserAudio();
                AndroidEAAudioCore.Startup(instance, channels);
                mAudioPaused = false;
            }
        }
    }

    /**
     * Invokes a public static method looked up by class and method name via reflection; the null
     * receiver means instance methods cannot be called, and any failure, including a missing class
     * or method, is only logged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void CallMethod(String className, String methodName, Class[] parameterTypes,
                            Object[] args)
    {
        try
        {
            Class clazz = Class.forName(className);
            java.lang.reflect.Method method = clazz.getMethod(methodName, parameterTypes);
            method.invoke(null, args);
        }
        catch (Exception e)
        {
            Log.e("UFCMainActivity", "UFCMainActivity" + className + " is unavailable");
        }
    }

    /**
     * Updates permissions required by the game and stores them in mPermissionsToRequest
     */

    private static void UpdatePermissionsToRequest()
    {
        PackageManager pm = instance.getPackageManager();
        String packageName = instance.getPackageName();
        int permissionFlags = PackageManager.GET_PERMISSIONS;
        // A fresh list on every call, whereas mRequiredPermissions keeps accumulating results.
        mPermissionsToRequest = new ArrayList<String>();
        try
        {
            // If the lookup throws, the list stays empty, so AreRequiredPermissionsGrantedToGame
            // treats the game as fully granted.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, permissionFlags);
            if(packageInfo.requestedPermissions != null)
            {
                for(String perm : packageInfo.requestedPermissions)
                {
                    // Each manifest permission is checked and its result recorded; anything not
                    // granted is queued for request.
                    int result = pm.checkPermission(perm, packageName);
                    mRequiredPermissions.put(perm, result);
                    if(result != PackageManager.PERMISSION_GRANTED)
                    {
                        mPermissionsToRequest.add(perm);
                    }
                }
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
        }
    }

    /**
     * On API 23+, and only while no system prompt is pending, rebuilds the missing list; if
     * nothing is missing the grant flag becomes true, otherwise one prompt is raised. The cached
     * flag is returned, so calls made during a prompt see the last known answer.
     */
    public static boolean AreRequiredPermissionsGrantedToGame()
    {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(mHasUserDismissedPermissionsDialog)
            {
                UpdatePermissionsToRequest();
                if(mPermissionsToRequest.size() > 0)
                {
                    for(String permissionToRequest : mPermissionsToRequest)
                    {
                        // Both flags go false on the first prompt, so each call raises at most
                        // one: for example three missing permissions give one system prompt
                        // listing all three, not three prompts.
                        if(mHasUserDismissedPermissionsDialog && mHasUserDismissedPermissionsRationaleDialog)
                        {
                            if(mIsFirstTimeThroughPermissionsFlow)
                            {
                                Log.d(LOG_TAG, "AreRequiredPermissionsGrantedToGames: ActivityCompat");
                                mHasUserDismissedPermissionsDialog = false;
                                // The whole missing list goes into a single request; the answer
                                // arrives in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(instance, mPermissionsToRequest.toArray(new String[mPermissionsToRequest.size()]), GAME_REQUEST_REQUIRED_PERMISSIONS);
                            }
                            else
                            {
                                Log.d(LOG_TAG, "AreRequiredPermissionsGrantedToGames: PermissionsRationaleDialogBoxActivity");
                                mHasUserDismissedPermissionsRationaleDialog = false;
                                // Later rounds open the rationale activity; while the rationale
                                // flag stays false, this method raises no further prompt.
                                Intent intent = new Intent(instance, PermissionsRationaleDialogBoxActivity.class);
                                instance.startActivity(intent);
                            }
                        }
                    }

                    // Cleared after the first round, so every later round uses the rationale
                    // activity.
                    mIsFirstTimeThroughPermissionsFlow = false;
                }
                else
                {
                    mPermissionsGranted = true;
                }
            }
        }
        else
        {
            // Below API 23 permissions are granted at install time, so the check always passes.
            mPermissionsGranted = true;
        }

        Log.d(LOG_TAG, "AreRequiredPermissionsGrantedToGames: " + mPermissionsGranted);
        return mPermissionsGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only the game's own request code updates the grant map, but the dismissed flag is reset
        // for any code.
        switch(requestCode)
        {
        case GAME_REQUEST_REQUIRED_PERMISSIONS:
        {
            for(int i=0; i<permissions.length; i++)
            {
                // Relies on permissions and grantResults lining up index by index.
                mRequiredPermissions.put(permissions[i], grantResults[i]);
            }

            mPermissionsGranted = true;
            // The grant needs every recorded permission: with CAMERA and RECORD_AUDIO both denied
            // in the map, a reply granting only CAMERA leaves the flag false, one granting both
            // sets it true.
            for(String key : mRequiredPermissions.keySet())
            {
                if(mRequiredPermissions.get(key) != PackageManager.PERMISSION_GRANTED)
                {
                    mPermissionsGranted = false;
                    break;
                }
            }
            break;
        }
        }

        // Reopens the path for AreRequiredPermissionsGrantedToGame to re-check and, if still
        // needed, prompt again.
        mHasUserDismissedPermissionsDialog = true;
        Log.d(LOG_TAG, "onRequestPermissionsResult: " + mPermissionsGranted);
    }
}
