package com.ea.eadp.pushnotification.forwarding;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Log;

import java.util.List;

/**
 * This class provides a base implementation for Firebase Cloud Messaging (FCM) which forwards
 * Firebase Messages to the appropriate local listeners, including:
 * <ul>
 *     <li>Forwarding the message payload via Broadcast while the application is in the foreground</li>
 *     <li>Creating a {@link Notification} in the Notification Tray otherwise</li>
 * </ul>
 *<p>
 *This class should be extended if the developer would like to customize the FCM handling</p>
 */
public class FCMMessageService extends JobIntentService
{
    /**
     * Every job enqueued through enqueueWork uses this id. JobIntentService needs the same id for
     * the same service class.
     */
    protected static final int JOB_ID=5566;

    /**
     * Resolves the service class by name. An unknown name only prints the stack trace, and the
     * work is dropped.
     */
    public static void enqueueWork(@NonNull Context context, @NonNull String className,@NonNull Intent work)
    {
        try
        {
            Class<?> clazz=Class.forName(className);
            enqueueWork(context,clazz,JOB_ID,work);
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private static final String LOG_TAG = "FCMMessageService";

    /**
     * These constants refer to the Push Notification keys that are provided in the intent
     */
    @SuppressWarnings("WeakerAccess")
    public interface PushIntentExtraKeys
    {
        /**
         * The type of Notification that was sent.
         */
        String PN_TYPE = "pnType";

        /**
         * The deep link URL of the Notification.
         */
        String DEEP_LINK_URL = "deepLinkUrl";

        /**
         * The ID of the Push Notification.  Used for tracking and as the notification id.
         */
        String PUSH_ID = "pushId";

        /**
         * The custom message text to display in the Notification.
         */
        String ALERT = "alert";

        /**
         * Collapse Key for the notification
         */
        String COLLAPSE_KEY = "collapse_key";

        /**
         * Parsed as an integer holding EnsEventFlags bits.
         */
        String ENS_EVENTS = "ensEvents";        
    }

    /**
     * Bit 1 enables click events and bit 2 enables received events, so 3 enables both.
     */
    @SuppressWarnings("WeakerAccess")
    public interface EnsEventFlags{
        int ALL_DISABLED = 0;
        int CLICK_ENABLED = 1; // will not be sending RECEIVED events.
        int RECEIVED_ENABLED = 2;
        int ALL_ENABLED = 3;
    }
    
    /**
     * Used to call the Push Service interface, to track when messages have been received on the device.
     */
    private IPushService pushManager;

    /**
     * Default do-nothing constructor.
     */
    public FCMMessageService()
    {
    }

    /**
     * Called when a new Message is received from the FCM server. This method implements
     * the following logic:
     * <ul>
     *     <li>If {@link #displayNotification(Bundle)} allows it, the message is posted (or broadcast while in the foreground)</li>
     *     <li>If the payload has a push id and the ensEvents flag allows it, a NOTIFICATION_RECEIVED tracking event is sent or persisted</li>
     * </ul>
     *
     * @param message The {@link Intent} whose extras hold the message payload.
     */
    protected void onHandleMessage(Intent message)
    {
        // An intent with no extras is logged, and nothing is posted or tracked.
        Bundle data=message.getExtras();
        if(data==null)
        {
            Log.Helper.LOGE(this,"Skipping Push Notification: Incomplete Intent.  Missing expected extras bundle.");
            return;
        }

        Log.Helper.LOGIS(LOG_TAG, "Message received: " + data.toString());
        // Tracking below runs whether or not the notification was posted.
        if(displayNotification(data))
        {
            postNotification(getApplicationContext(), data);
        }

        // When the key is absent or unparseable, every event stays enabled.
        int ensEventsFlags = EnsEventFlags.ALL_ENABLED;
        String ensEventsFlagsStr = data.getString(PushIntentExtraKeys.ENS_EVENTS);
        if (ensEventsFlagsStr != null) {
            //if 'ensEvents' flag failed to parse, ALL_ENABLED is kept.
            try {
                ensEventsFlags = Integer.parseInt(ensEventsFlagsStr);
            }
            catch (NumberFormatException nfe)
            {
                Log.Helper.LOGWS(LOG_TAG, "ensEvents flag found but not parseable as integer");
            }
        }

        // NOTIFICATION_RECEIVED is tracked for flag 2, 3 or anything higher, and for negative
        // values. Flags 0 and 1 skip it. A pushId is always required.
        if(data.containsKey(PushIntentExtraKeys.PUSH_ID) &&
                        (ensEventsFlags >= EnsEventFlags.RECEIVED_ENABLED || ensEventsFlags < 0))
        {
            // Created once per service instance. getHttpService() returns null unless a subclass
            // overrides it.
            if(pushManager == null)
            {
                pushManager = new AndroidPushService(getApplicationContext(), getHttpService());
            }

            // Sends the event now when the main application runs, otherwise stores it for later.
            if(ApplicationEnvironment.isMainApplicationRunning())
            {
                pushManager.sendTrackingEvent(
                        data.getString(PushIntentExtraKeys.PUSH_ID),
                        data.getString(PushIntentExtraKeys.PN_TYPE),
                        "NOTIFICATION_RECEIVED"
                );
            }
            else
            {
                pushManager.persistTrackingEvent(
                        data.getString(PushIntentExtraKeys.PUSH_ID),
                        data.getString(PushIntentExtraKeys.PN_TYPE),
                        "NOTIFICATION_RECEIVED"
                );
            }
        }
    }

    /**
     * While the application is in the foreground, broadcasts the payload to the forwarder component.
     * Otherwise creates a notification displayed in the Notification Tray, whose click sends the
     * payload to the forwarder component.
     *
     * @param bundle The payload of the Push Notification.
     */
    @SuppressLint("InlinedApi")
    private void postNotification(Context context, Bundle bundle)
    {
        // One intent carries the whole payload and is limited to this package. It is used both for
        // the foreground broadcast and for the tray click.
        Intent notificationPressedIntent = new Intent();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            // Lets the broadcast reach the app even while it is in the stopped state.
            notificationPressedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        notificationPressedIntent.putExtras(bundle);
        notificationPressedIntent.setPackage(
                context.getPackageName()
        );
        ComponentName broadcastReceiverComponent = getBroadcastForwarderComponent();
        // In the foreground the payload is broadcast right away, and no tray notification is
        // created.
        if(isInForeground())
        {
            if(broadcastReceiverComponent != null)
            {
                notificationPressedIntent.setComponent(broadcastReceiverComponent);
                this.sendBroadcast(notificationPressedIntent);
            }
            else
            {
                Log.Helper.LOGW(this, "Broadcast listener for action 'com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST' was not found. Not sending broadcast");
            }
        }
        else
        {
            String pushId = bundle.getString(PushIntentExtraKeys.PUSH_ID);
            // The id comes from the hash of pushId. Payloads without a pushId all get id 0 and
            // replace one another.
            int notificationId = pushId != null ? pushId.hashCode() : 0;
            String channelId = "nimble_default"; //default notification  channel
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // A channel id in the manifest meta-data overrides "nimble_default".
                if (ai.metaData != null && ai.metaData.containsKey("com.ea.nimble.pushtng.channel.id")) {
                    channelId = ai.metaData.getString("com.ea.nimble.pushtng.channel.id");
                }
            } catch (PackageManager.NameNotFoundException e) {
                android.util.Log.e("Nimble", String.format("%s>FCMMessageService.postNotification():\n%s", "FCMMessageService", e.getMessage()));
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            if(broadcastReceiverComponent != null)
            {
                String collapseKey = bundle.getString(PushIntentExtraKeys.COLLAPSE_KEY);
                // "do_not_collapse", in any letter case, counts as having no collapse key.
                if (collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse")) {
                    notificationPressedIntent.putExtra(PushIntentExtraKeys.COLLAPSE_KEY, collapseKey);
                }
                notificationPressedIntent.setComponent(broadcastReceiverComponent);
                // notificationId is the request code, so each push keeps its own PendingIntent. A
                // repeat of the same id updates that intent's extras; no one else can change them.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, notificationId, notificationPressedIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pIntent);
            }
            else
            {
                Log.Helper.LOGW(this, "Broadcast listener for action 'com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST' was not found. Not setting ContentIntent");
            }

            // Runs after the content intent is set, so an override can replace it.
            customizeNotification(builder, bundle);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
            {
                String collapseKey = bundle.getString(PushIntentExtraKeys.COLLAPSE_KEY);
                if (collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse")) {
                    // With a collapse key, the tag is the key and the id is 0. A later message
                    // with the same key replaces the earlier one. Otherwise notifications are
                    // keyed by the pushId hash.
                    notificationManager.notify(collapseKey, 0, builder.build());
                } else {
                    notificationManager.notify(notificationId, builder.build());
                }
            }
            else
            {
                Log.Helper.LOGE(this, "Notification Manager is not available or is inaccessible.  Skipping Notification formatting.");
            }
        }
    }

    /**
     * Determines if this application is in the foreground.
     */
    protected boolean isInForeground()
    {
        // Reads the static flag maintained by PushLifecycleCallbacks.
        return PushLifecycleCallbacks.inForeground;
    }

    /**
     * Provides a hook to to modify the Notification Builder right before the notification is
     * queued in the Notification Tray.  This can be overridden to customize the text of the
     * notification, or add new features to the notification.  Defaults to:
     * <ul>
     * <li>Use the pn_icon drawable for notification icon</li>
     * <li>Use application name for notification title</li>
     * <li>If the Application is configured with the VIBRATE permission, the Notification will be accompanied by a vibrate</li>
     * <li>Closes the Notification when the user taps on it</li>
     * </ul>
     *
     * @param builder The {@link androidx.core.app.NotificationCompat.Builder} that will be used to create the notification before the notification is queued in the Notification Tray.  Override this method modify the Notification Builder.
     * @param data The {@link Bundle} containing all of the PushNotification payload.
     */
    protected void customizeNotification(NotificationCompat.Builder builder, Bundle data)
    {
        String msg = data.getString(PushIntentExtraKeys.ALERT);

        Resources resources = getApplicationContext().getResources();
        String pkgName = getApplicationContext().getPackageName();
        // Looked up by name in the host application's resources, not this library's.
        String appName = getApplicationContext().getResources().getString(resources.getIdentifier("app_name", "string", pkgName));

        try {
            // getIdentifier returns 0 when the host app has no pn_icon drawable.
            builder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", pkgName));
        } catch (Exception e) {
            Log.Helper.LOGE(LOG_TAG, "PN NOT DISPLAYED: Unable to set application icon due to exception: " + e.toString());
        }

        int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        // Vibration is added to the defaults only when the VIBRATE permission is granted.
        if(getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
        {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setContentTitle(appName)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true)
                .setDefaults(defaults);
    }

    /**
     * A predicate used to determine if a notification should be displayed.
     *
     * By default, this method operates on all messages. Override this method to build in your own logic.
     *
     * @param data The {@link Bundle} containing the Push Notification Payload
     * @return If {@code true}, the notification will be posted.  If {@code false}, it is not posted
     */
    protected boolean displayNotification(Bundle data)
    {
        // By default every message is posted.
        return true;
    }

    /**
     * Provides a hook to get a reference to an {@link com.ea.eadp.http.services.HttpService} that FCMMessageService can use to dispatch tracking events to an EA backend web service.
     *
     * Returns {@code null} by default.
     *
     * @return a reference to an {@link com.ea.eadp.http.services.HttpService} that will send tracking events back to the game backend.
     */
    protected HttpService getHttpService()
    {
        return null;
    }

    /**
     * Find the Component that can handle the broadcast action "com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST"
     *
     * @return The component that can handle that broadcast action, or null
     */
    protected ComponentName getBroadcastForwarderComponent()
    {
        Log.Helper.LOGFUNC(this);
        PackageManager pm = getApplicationContext().getPackageManager();
        ComponentName cn = null;
        Intent intent = new Intent("com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST");
        intent.setPackage(getApplicationContext().getPackageName());
        // If several receivers match, only the first one returned is used.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        if (!receivers.isEmpty())
        {
            ResolveInfo ri = receivers.get(0);
            ActivityInfo activityInfo = ri.activityInfo;
            cn = new ComponentName(activityInfo.packageName, activityInfo.name);
        }

        return cn;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Extras are checked here too; the intent is then passed on unchanged.
        Bundle data=intent.getExtras();
        if(data==null)
        {
            Log.Helper.LOGE(this,"Skipping Push Notification: Incomplete Intent.  Missing expected extras bundle.");
            return;
        }

        onHandleMessage(intent);
    }
}
