package com.ea.eadp.pushnotification.forwarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ea.ironmonkey.components.PushnoteComponent;

/**
 * Receives the push payload that FCMMessageService broadcasts in the foreground or attaches to a
 * tray notification's tap, and opens the app's launch activity with it. PushnoteComponent then
 * hands the payload's deepLinkUrl to the engine as a push note.
 */
public class BroadcastForwarder extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null)
        {
            android.util.Log.w("BroadcastForwarder", "No launch activity; push payload dropped");
            return;
        }
        // A running game gets the payload in onNewIntent.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            launch.putExtras(extras);
        }
        launch.putExtra(PushnoteComponent.LAUNCH_URL, intent.getStringExtra(FCMMessageService.PushIntentExtraKeys.DEEP_LINK_URL));
        launch.putExtra(PushnoteComponent.PUSH_NOTIFICATION, true);
        context.startActivity(launch);
    }
}
