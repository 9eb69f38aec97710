package com.ea.nimble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the alarm set by NimbleLocalNotificationsImpl.scheduleNotification. Posts the intent's
 * notification; tapping it opens the launch activity with the intent's other extras.
 */
public class NimbleLocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra("notification");
        String pushId = intent.getStringExtra("pushId");
        Log.Helper.LOGD(this, "onReceive(): Posting notification %s", pushId);

        Bundle extras = intent.getExtras();
        extras.remove("notification");
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.putExtras(extras);
        // The pushId's request code keeps each notification's extras apart.
        notification.contentIntent = PendingIntent.getActivity(context, pushId.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(pushId.hashCode(), notification);
    }
}
