/*
 * Shows and hides a full-screen loading dialog over one activity through a shared single instance.
 * CreateInstance must run before ShowSplashScreen, which reads the instance's activity directly.
 * Both static methods post their work to the activity's UI thread, so the stored dialog is only
 * read and replaced there, in posting order. Show replaces any current dialog with a new one; Hide
 * dismisses the current dialog and clears the reference.
 */
package com.ea.SplashScreen;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.ea.gp.easportsufc2beta.UFCMainActivity;

public class SplashScreen {

    public static void init() {

    }

    private static final String LOG_TAG = "SplashScreen";
    public UFCMainActivity   mMainActivityInstance;
    /**
     * Null until CreateInstance is first called; GetInstance returns it as is.
     */
    public static SplashScreen mInstance = null;

    /**
     * The dialog currently on screen, or null when none has been shown or Hide has removed it.
     */
    private Dialog mLoadingDialog;

    public static SplashScreen GetInstance() {
        return mInstance;
    }

    /**
     * Only the first call's activity is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static SplashScreen CreateInstance(UFCMainActivity activity) {
        if (mInstance == null) {
            mInstance = new SplashScreen(activity);
        }
        return mInstance;
    }

    public SplashScreen() {

    }

    protected SplashScreen(UFCMainActivity activity) {
        mMainActivityInstance = activity;
        mLoadingDialog = null;
    }

    public static void ShowSplashScreen() {
        Log.e(LOG_TAG, "Showing Splash Screen");
        final SplashScreen instance = SplashScreen.GetInstance();
        SplashScreen.GetInstance().mMainActivityInstance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.e(LOG_TAG, "Showing Splash in runnable");
                    // Dismissing the previous dialog first means repeated Show calls leave at most
                    // one dialog on screen.
                    final Dialog oldDialog = instance.mLoadingDialog;
                    final UFCMainActivity activity = instance.mMainActivityInstance;
                    if (oldDialog != null) {
                        oldDialog.dismiss();
                    }

                    final Dialog dialog = new Dialog(activity, com.ea.gp.easportsufc2beta.R.style.BlankBackgroundStyle);
                    // The immersive, screen-on setup is applied only on KitKat and later; older
                    // versions get a plain dialog of the same style.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dialog.setCanceledOnTouchOutside(false);
                        // The not-focusable flag is held only until after show(), where it is
                        // cleared so the dialog can take focus.
                        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }

                    Display display = instance.mMainActivityInstance.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    float deviceWidth = (float) size.x;
                    float deviceHeight = (float) size.y;
                    // Ratio of the longer side to the shorter, independent of orientation:
                    // 1080x1920 and 1920x1080 both give about 1.78.
                    float deviceRatio = 0.0f;
                    if (deviceWidth < deviceHeight){
                        deviceRatio = deviceHeight/deviceWidth;
                    } else {
                        deviceRatio = deviceWidth/deviceHeight;
                    }

                    dialog.setContentView(com.ea.gp.easportsufc2beta.R.layout.splash_screen);
                    // Not cancelable, so the back key cannot close it; only a later Show or Hide
                    // removes it.
                    dialog.setCancelable(false);
                    dialog.show();
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    instance.mLoadingDialog = dialog;
                    Log.e(LOG_TAG, "DONE Showing Splash Screen");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exceptions " + e.getMessage(), e);
                }
            }
        });
    }

    public static void HideSplashScreen() {
        Log.e(LOG_TAG, "Hiding Splash Screen");
        final SplashScreen instance = SplashScreen.GetInstance();
        // Without an instance there is no activity to post to, so Hide does nothing.
        if (instance == null) {
            return;
        }
        SplashScreen.GetInstance().mMainActivityInstance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Checked on the UI thread, after any Show posted before this Hide has stored
                    // its dialog.
                    if (instance.mLoadingDialog == null) {
                        return;
                    }
                    Log.e(LOG_TAG, "Hiding Splash Screen start");
                    instance.mLoadingDialog.dismiss();
                    // Clearing the reference makes a second Hide return early instead of
                    // dismissing again.
                    instance.mLoadingDialog = null;
                } catch (Exception e) {
                    System.out.println("HideSplashScreen Exception: " + e.toString());
                }
            }
        });
    }
}
