/*
 * Captures a launch URL carried in an activity's intent extras and forwards it to native code as
 * either a push notification or a local notification. onCreate reads the launching intent;
 * onResume and onNewIntent deliver whatever is pending. At most one URL is delivered per call, and
 * a delivered URL is cleared so it is not sent again.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushnoteComponent extends GameComponent
{
    // Class constants
    private static final String TAG = "osiris-android-pn";
    public static final String LAUNCH_URL = "launchURL";
    public static final String PUSH_NOTIFICATION = "PushNotification";

    // Other variables
    private static PushnoteComponent s_instance = null;
    /**
     * Static, so GetActivity returns the activity from the most recent onCreate.
     */
    private static Activity s_activity = null;
    private String pushNoteLaunchURL = null;
    private String localNoteLaunchURL = null;


    // Singleton access method
    public static PushnoteComponent GetInstance()
    {
        if( s_instance == null )
        {
            s_instance = new PushnoteComponent();
        }

        return s_instance;
    }

    // Private constructor for Singleton
    private PushnoteComponent()
    {

    }

    public static Activity GetActivity()
    {
        return s_activity;
    }
    
    private void SetLaunchURLStrings(Intent intent)
    {
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null && !bundle.isEmpty())
            {
                // The LAUNCH_URL key must be present. If its value is not a String, getStringExtra
                // gives null and nothing is queued.
                if (bundle.get(LAUNCH_URL) != null)
                {
                    String launchURL = intent.getStringExtra(LAUNCH_URL);
                    // Only the key's presence counts, not its value.
                    boolean isPushnote = (bundle.get(PUSH_NOTIFICATION) != null);

                    if (isPushnote)
                    {
                        pushNoteLaunchURL = launchURL;
                    }
                    else
                    {
                        localNoteLaunchURL = launchURL;    
                    }
                }
            }
        }
    }
    
    private void HandleLaunchURLStrings()
    {
        // If both URLs are pending, the push one goes now and the local one waits for the next
        // onResume or onNewIntent.
        if (pushNoteLaunchURL != null)
        {
            nativePushnoteReceived(pushNoteLaunchURL);
            pushNoteLaunchURL = null;
        }
        else if (localNoteLaunchURL != null)
        {
            nativeLocalnoteReceived(localNoteLaunchURL);
            localNoteLaunchURL = null;
        }
    }


    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        s_activity = activity;
        Intent intent = s_activity.getIntent();
        SetLaunchURLStrings(intent);
    }

    @Override
    public void onResume()
    {
        HandleLaunchURLStrings();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Delivered immediately. A following onResume then finds the fields cleared, unless a
        // local URL was left behind as above.
        SetLaunchURLStrings(intent);
        HandleLaunchURLStrings();
    }

    private native void nativeLocalnoteReceived(String launchURL);
    private native void nativePushnoteReceived(String launchURL);
}
