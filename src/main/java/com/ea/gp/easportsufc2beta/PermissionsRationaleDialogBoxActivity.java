/*
 * The activity stores itself in the static instance field during onCreate, and OpenAppSettings
 * reads that field, so settings can open only after an instance exists. onCreate fills the button
 * and message from string resources. It routes both the OK button and the background layout to
 * onClick, where only the button's id acts. Taps outside the window do not dismiss it. The first
 * Back press moves the task to the background instead of closing the dialog.
 */
package com.ea.gp.easportsufc2beta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Explains the external storage request. OK closes the dialog when both storage permissions are
 * granted, so the game's start-up goes on. Otherwise it opens the app settings page and kills the
 * process.
 */
public class PermissionsRationaleDialogBoxActivity extends Activity implements  View.OnClickListener
{

    private Button ok_btn;
    private TextView text_view;
    private RelativeLayout relative_layout;
    /**
     * Request code for the settings screen; this class does not handle any result that comes back.
     */
    private static final int REQUEST_APP_SETTINGS = 123;
    private static PermissionsRationaleDialogBoxActivity instance;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        instance = this;
        super.onCreate(savedInstanceState);
        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permissions_rationale_dialog_box);
        this.setFinishOnTouchOutside(false);

        ok_btn = (Button) findViewById(R.id.ok_btn_id);
        ok_btn.setText(R.string.ok_button);
        ok_btn.setOnClickListener(this);

        text_view = (TextView) findViewById(R.id.text_view_id);
        text_view.setText(R.string.access_request_external_storage_explanation);

        relative_layout = (RelativeLayout) findViewById(R.id.dialog_box_screen);
        relative_layout.setOnClickListener(this);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event is consumed; repeats from a held key fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                moveTaskToBack(true);
            }
        else
            {
                return super.onKeyDown(keyCode, event);
            }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn_id:
                PackageManager pm = getPackageManager();
                // Checks the app's own package, giving PERMISSION_GRANTED or PERMISSION_DENIED for
                // each storage permission.
                int hasPermRead = pm.checkPermission("android.permission.READ_EXTERNAL_STORAGE", getPackageName());
                int hasPermWrite = pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName());

                if (hasPermRead==PackageManager.PERMISSION_GRANTED && hasPermWrite==PackageManager.PERMISSION_GRANTED)
                {
                    // both permissions granted: back to the game
                    finish();
                }
                else
                {
                    OpenAppSettings();
                    finish();
                    // The settings screen was started in a new task, so it stays open while this
                    // process ends.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            default:
                break;
        }

    }
    private static void OpenAppSettings() {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + instance.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
    }


}
