/*
 * Schedules, cancels and tracks one-shot local notifications through the system alarm service, and
 * sets or reads an app badge count carried by a dedicated notification. restore() must run first:
 * it loads the enabled flag and the pushId-to-fire-date map from component persistence, drops
 * expired entries and, on Android 8+, creates the default channel, and until it runs the map is
 * null. scheduleNotification builds the Notification up front, stores it in an Intent for
 * NimbleLocalNotificationReceiver and arms an alarm. cancelNotification finds that alarm again by
 * rebuilding a matching PendingIntent from the pushId hash. Every change to the map or the enabled
 * flag is written straight back to persistence, and scheduling and cancelling each send a tracking
 * broadcast through LocalBroadcastManager.
 */
package com.ea.nimble;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NimbleLocalNotificationsImpl extends Component implements INimbleLocalNotifications {
    /**
     * Persistence keys for the enabled flag and the notification map; restore(), setEnabled and
     * saveNotificationMap all use the same component persistence in CACHE storage.
     */
    private static final String PERSISTENCE_ENABLED_KEY = "enabled";
    private static final String PERSISTENCE_NOTIFICATION_MAP_KEY = "map";
    /**
     * Action of the local tracking broadcast sent when a notification is scheduled (status
     * "started") and when one is cancelled (status "canceled").
     */
    private static final String NOTIFICATION_TRACKING2_LOG_EVENT = "nimble.notification.tracking2.logEvent";

    // Instance Variables
    private boolean m_enabled = true;
    /**
     * Maps each scheduled pushId to its fire date. It is null until restore() runs, is persisted
     * as a whole by saveNotificationMap, and supplies the ids that cancelAllNotifications walks.
     */
    private HashMap<String, Date> m_notificationMap;

    // Static so that notifications built after a restart are customized the same way.
    private static INimbleLocalNotificationCustomizer m_notificationCustomizer = null;
    /**
     * Its hashCode() is used as the notification id of the badge notification, so setBadgeCount
     * and getBadgeCount both find the same posted notification.
     */
    private static String BADGE_ID = "Nimble_BadgeNotification";

    /**
     * Static like the customizer; when set, setBadgeCount and getBadgeCount hand all their work to
     * it instead of using the badge notification.
     */
    private static INimbleBadgeProvider m_badgeProvider = null;

    @Override
    public String getComponentId() {
        return "com.ea.nimble.base.localNotifications";
    }

    @Override
    public void restore() {
        Log.Helper.LOGPUBLICFUNC(this);

        // Get persistence for this component
        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.CACHE);

        // Restore enabled state
        if (persistence.hasKey(PERSISTENCE_ENABLED_KEY)) {
            // A stored flag overrides the default; with no stored key notifications start enabled.
            m_enabled = persistence.getBoolValue(PERSISTENCE_ENABLED_KEY);
        } else {
            m_enabled = true;
        }

        // Restore notification map
        if (persistence.hasKey(PERSISTENCE_NOTIFICATION_MAP_KEY)) {
            // Unchecked cast: it expects the same HashMap<String, Date> that saveNotificationMap
            // stored under this key.
            m_notificationMap = (HashMap)persistence.getValue(PERSISTENCE_NOTIFICATION_MAP_KEY);

            // Drop entries whose fire date has already passed.
            Iterator<String> it = m_notificationMap.keySet().iterator();
            Date dateNow = new Date();

            // Removal goes through the iterator so the map can shrink during the walk without a
            // ConcurrentModificationException. For example, with an entry dated one minute ago and
            // one due tomorrow, only the second survives.
            while ( it.hasNext() ) {
                String key = it.next();
                Date date = m_notificationMap.get(key);
                if ( date.before(dateNow)  ) {
                    Log.Helper.LOGV(this, "restore(): Removed notification list key " + key + " from map because its date ("+date.toString()+") is in the past!");
                    it.remove();
                }
            }

            // The pruned map is written back even when nothing was removed.
            saveNotificationMap();
        } else {
            m_notificationMap = new HashMap<>();
        }

        Context context = ApplicationEnvironment.getComponent().getApplicationContext();

        // for android 8, we need to set up the notification channel in order for the notifcations to work.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            NotificationManager nm  = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE );

            // The default "nimble_default" channel is created only when the app does not configure
            // its own channel id; with a configured id, this method creates no channel.
            if ( !NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id") ) {
                String channelName = "Default";
                if ( NimbleApplicationConfiguration.configValueExists("com.ea.nimble.pushtng.channel.name") ) {
                    int nameResourceId = NimbleApplicationConfiguration.getConfigValueAsInt("com.ea.nimble.pushtng.channel.name");
                    // The configured value is read as a string resource id, not as literal text;
                    // without it the channel is named "Default".
                    channelName = context.getResources().getString(nameResourceId);
                }
                NotificationChannel channel = new NotificationChannel("nimble_default",
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);

                if ( NimbleApplicationConfiguration.configValueExists("com.ea.nimble.pushtng.channel.description") ) {
                    int descrResourceId = NimbleApplicationConfiguration.getConfigValueAsInt("com.ea.nimble.pushtng.channel.description");
                    channel.setDescription(context.getResources().getString(descrResourceId));
                }

                nm.createNotificationChannel( channel );
            }


        }

    }

    @Override
    public Error scheduleNotification(String title, String message, String pushId, Date date) {
        // Convenience overload that schedules with no extras.
        return scheduleNotification(title, message, pushId, date, null);
    }

    @Override
    public Error scheduleNotification(String title, String message, String pushId, Date date, Map<String, String> extras) {
        Log.Helper.LOGPUBLICFUNC(this);

        Date now = new Date();

        // Check if enabled
        if (!m_enabled) {
            Log.Helper.LOGD(this, "scheduleNotification(): Local Notifications are not enabled!");
            // A disabled component returns null, the same value as success, so callers get no
            // error object and nothing is scheduled or recorded.
            return null;
        }

        Log.Helper.LOGD(this, "[scheduleNotification] Notification requested with: \n"
                        + "- Title       : %s\n"
                        + "- Message     : %s\n"
                        + "- ID          : %s\n"
                        + "- Date        : %s\n"
                        + "- Extras      : %s",
                title,
                message,
                pushId,
                date.toString(),
                String.valueOf(extras));

        // Check title
        if (!Utility.validString(title)) {
            Log.Helper.LOGE(this, "scheduleNotification(): Invalid title");
            return new Error(Error.Code.INVALID_ARGUMENT, "Invalid title");
        }

        // Check message
        if (!Utility.validString(message)) {
            Log.Helper.LOGE(this, "scheduleNotification(): Invalid message");
            return new Error(Error.Code.INVALID_ARGUMENT, "Invalid message");
        }

        // Check date
        if (date.before(now)) {
            // A date exactly equal to now is not before it and passes; any earlier date is
            // rejected before anything is built.
            Log.Helper.LOGE(this, "scheduleNotification(): Expired date");
            return new Error(Error.Code.INVALID_ARGUMENT, "Expired date");
        }

        // Create unique PushID if we don't have one
        if (!Utility.validString(pushId)) {
            // The generated id uses the current time in milliseconds, e.g. "auto_123456". Two
            // calls without an id in the same millisecond get the same id, so the later one
            // replaces the earlier map entry and alarm.
            pushId = "auto_" + now.getTime();
        }

        // Get application info
        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        Resources resources = ApplicationEnvironment.getComponent().getApplicationContext().getResources();
        String packageName = ApplicationEnvironment.getComponent().getApplicationContext().getPackageName();

        // create an Intent object to hold the information we will need to be passed through to the Broadcast intent
        // we've created - in order that that we can handle the notification in the case that the app is in the background

        Intent myIntent = new Intent(context, NimbleLocalNotificationReceiver.class);

        // if upper game had sent extras, send those through to the intent.
        // Reserved keys are reported; the values set below for them take precedence.
        if (extras != null)
        {
            for (String key: extras.keySet())
            {
                switch (key)
                {
                    case "pushId":
                    case "pnType":
                    case "notification":
                    {
                        Log.Helper.LOGE(this, "scheduleNotification(): Cannot use extra with key : " + key);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every extra is copied, reserved keys included; the reserved ones are overwritten
                // by the putExtra calls after the notification is built.
                myIntent.putExtra(key, extras.get(key));
            }
        }

        Notification notification;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String channelId = "nimble_default";
            // Must match the channel created in restore(); with a configured id that channel has
            // to exist already for the notification to show on Android 8+.
            if ( NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id") ) {
                channelId = NimbleApplicationConfiguration.getConfigValueAsString("com.ea.nimble.NimbleLocalNotifications.channel.id");
            }

            // Create notification
            Notification.Builder notificationBuilder = new Notification.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setAutoCancel(true);

            // Set icon
            try {
                // If the icon cannot be set the method returns before the map or any alarm is
                // touched, so a failed call leaves no trace.
                notificationBuilder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
            } catch (Exception e) {
                Log.Helper.LOGE(this, "scheduleNotification(): Not scheduled. Unable to set application icon due to exception: " + e.toString());
                return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
            }

            // Get notification customizer
            if (m_notificationCustomizer != null) {
                // The customizer sees only the caller's extras, because pushId, pnType and
                // notification are added to the intent later; with no extras the bundle it
                // receives is null.
                m_notificationCustomizer.customizeLocalNotification(notificationBuilder, myIntent.getExtras());
            }

            notification = notificationBuilder.build();
        }
        else
        {
            // Create notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true);

            // Set icon
            try {
                // Pre-Android 8 path, built with the compat builder and no channel; the icon and
                // customizer handling match the branch above.
                notificationBuilder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
            } catch (Exception e) {
                Log.Helper.LOGE(this, "scheduleNotification(): Not scheduled. Unable to set application icon due to exception: " + e.toString());
                return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
            }

            // Get notification customizer
            if (m_notificationCustomizer != null) {
                m_notificationCustomizer.customizeLocalNotification(notificationBuilder, myIntent.getExtras());
            }

            notification = notificationBuilder.build();
        }

        // Add and save the alarm manager stuff so that we can unregister if cancel notification is invoked.
        m_notificationMap.put(pushId, date);
        // The map is persisted before the alarm is armed, so the id is already known to
        // cancelNotification and cancelAllNotifications once the alarm exists.
        saveNotificationMap();

        // Add notification and id to intent. Actually send the intent and fire
        myIntent.putExtra("notification", notification);
        myIntent.putExtra("pushId", pushId);
        myIntent.putExtra("pnType", "local");

        // The FLAG_UPDATE_CURRENT is a flag passed at creation time for the Intent that we will receive from the system.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId != null ? pushId.hashCode() : 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // register the alarmManager intent.
        long triggerTime = date.getTime() - now.getTime();
        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The delay is measured from the start of the call and added to the current clock. For
        // example, now=1000 ms and date=61000 ms give a delay of 60000, and if the clock reads
        // 1005 here the alarm fires at 61005. RTC_WAKEUP wakes the device when it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerTime, pendingIntent);

        // log notification scheduled
        HashMap<String, String> messageLanguage = new HashMap<>();
        // The tracking payload carries the pushId as msg_id and marks the notification as a local
        // push; it is the same shape cancelNotification sends, except for status.
        messageLanguage.put("en", "message");
        Bundle trackingBundle = new Bundle();
        trackingBundle.putSerializable("core", messageLanguage);
        trackingBundle.putString("msg_id", pushId);
        trackingBundle.putString("type", "pn");
        trackingBundle.putString("service", "local");
        trackingBundle.putString("status", "started");
        trackingBundle.putString("format", "pn");
        Intent trackingIntent = new Intent();
        trackingIntent.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
        trackingIntent.putExtras(trackingBundle);

        // send it with the broadcast manager.
        LocalBroadcastManager.getInstance(ApplicationEnvironment.getComponent().getApplicationContext()).sendBroadcast(trackingIntent);

        // Null is the success value for every Error-returning method here.
        return null;    // return null for success.
    }

    @Override
    public void cancelAllNotifications() {
        // The map is copied because each cancelNotification call removes its key from
        // m_notificationMap; walking the live map would throw ConcurrentModificationException.
        HashMap<String, Date> ids = (HashMap<String, Date>) m_notificationMap.clone();

        Iterator<String> it = ids.keySet().iterator();

        while (it.hasNext()) {
            String key = it.next();
            cancelNotification(key);
        }
    }

    @Override
    public void cancelNotification(String pushId) {

        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        // This intent carries no extras yet still matches the scheduled one, because PendingIntent
        // matching compares component and request code but ignores extras.
        Intent myIntent = new Intent(context, NimbleLocalNotificationReceiver.class);

        // The FLAG_NO_CREATE is a flag passed at creation time for the Intent that we will receive from the system.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId.hashCode(), myIntent, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            // Stop alarm
            pendingIntent.cancel();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Only a found PendingIntent removes its map entry; in the "Not found" branch the map
            // and persistence stay unchanged.
            m_notificationMap.remove(pushId);
            saveNotificationMap();

            Log.Helper.LOGD(this, "cancelNotification(%s): Successfully canceled", pushId);

            // log notification cancelled
            HashMap<String, String> messageLanguage = new HashMap<>();
            messageLanguage.put("en", "message");
            Bundle trackingBundle = new Bundle();
            trackingBundle.putSerializable("core", messageLanguage);
            trackingBundle.putString("msg_id", pushId);
            trackingBundle.putString("type", "pn");
            trackingBundle.putString("service", "local");
            trackingBundle.putString("status", "canceled");
            trackingBundle.putString("format", "pn");
            Intent trackingIntent = new Intent();
            trackingIntent.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
            trackingIntent.putExtras(trackingBundle);

            // send it with the broadcast manager.
            LocalBroadcastManager.getInstance(ApplicationEnvironment.getComponent().getApplicationContext()).sendBroadcast(trackingIntent);
        } else {
            Log.Helper.LOGD(this, "cancelNotification(%s): Not found", pushId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calls that repeat the current value do nothing, so nothing is written and no
        // notification is cancelled.
        if (m_enabled != enabled) {

            m_enabled = enabled;

            // Get persistence for this component
            Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.CACHE);
            persistence.setValue(PERSISTENCE_ENABLED_KEY, m_enabled);
            persistence.synchronize();
            // Scheduled notifications are cancelled on every change, whether enabling or
            // disabling.
            cancelAllNotifications();
        }
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public void setCustomizer(INimbleLocalNotificationCustomizer customizer) {
        Log.Helper.LOGPUBLICFUNC(this);
        // Stored in a static field, so the customizer applies to every instance until it is
        // replaced.
        m_notificationCustomizer = customizer;
    }

    // BADGING SUPPORT
    // Without a badge provider, badging is only supported on Android 8+: the count is carried by a
    // notification posted on the local notifications channel under the BADGE_ID id.

    @Override
    public void setBadgeProvider(INimbleBadgeProvider badgeProvider) {
        Log.Helper.LOGPUBLICFUNC(this);
        m_badgeProvider = badgeProvider;
    }

    @Override
    public Error setBadgeCount(int badgeCount, String title, String message) {
        Log.Helper.LOGPUBLICFUNC(this);

        if (!m_enabled)
        {
            String errorMsg = "setBadgeCount(): Local notifications are disabled, unable to set badge count";
            Log.Helper.LOGE(this, errorMsg);
            return new Error(Error.Code.NOT_AVAILABLE, errorMsg);
        }

        // A provider bypasses the version, range, title and message checks below; only the enabled
        // check applies to it.
        if (m_badgeProvider != null) {
            return m_badgeProvider.setBadgeCount(badgeCount, title, message);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String errorMsg;

            // Get Service and Id's
            Context context = ApplicationEnvironment.getComponent().getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Resources resources = ApplicationEnvironment.getComponent().getApplicationContext().getResources();
            String packageName = ApplicationEnvironment.getComponent().getApplicationContext().getPackageName();

            // Reset badge count
            if (badgeCount == 0) {
                // A count of zero removes the badge notification and returns before the title and
                // message are checked, so those may be invalid when clearing.
                notificationManager.cancel(BADGE_ID.hashCode());
                return null;
            }

            // Check for correct range
            if (!(badgeCount >= 0 && badgeCount <= 999999))
            {
                errorMsg = "setBadgeCount(): Badge count " + String.valueOf(badgeCount) + "outside [0-999999] range";
                Log.Helper.LOGE(this, errorMsg);
                return new Error(Error.Code.INVALID_ARGUMENT, errorMsg);
            }

            // Check title
            if (!Utility.validString(title)) {
                Log.Helper.LOGE(this, "setBadgeCount(): Invalid title");
                return new Error(Error.Code.INVALID_ARGUMENT, "Invalid title");
            }

            // Check message
            if (!Utility.validString(message)) {
                Log.Helper.LOGE(this, "setBadgeCount(): Invalid message");
                return new Error(Error.Code.INVALID_ARGUMENT, "Invalid message");
            }

            // Create Notification
            String channelId = "nimble_default";
            if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id")) {
                channelId = NimbleApplicationConfiguration.getConfigValueAsString("com.ea.nimble.NimbleLocalNotifications.channel.id");
            }

            Notification.Builder notificationBuilder = new Notification.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel( true ) // autoCancel should better be set to true
                    .setNumber(badgeCount)
                    .setVisibility(Notification.VISIBILITY_SECRET);

            try {
                notificationBuilder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
            } catch (Exception e) {
                Log.Helper.LOGE(this, "setBadgeCount(): Unable to set application icon due to exception: " + e.toString());
                return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
            }
            Notification notification = notificationBuilder.build();

            // Find launch activity
            Context appContext = context.getApplicationContext();
            // Resolves the class name of the package's launcher activity so tapping the badge
            // notification opens the app.
            String notificationTarget = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName()).resolveActivity(appContext.getPackageManager()).getClassName();

            Intent myIntent;
            try {
                // The activity class is loaded by name; if it cannot be loaded, no notification is
                // posted.
                myIntent = new Intent(context, Class.forName(notificationTarget));
            } catch (ClassNotFoundException e) {
                errorMsg = String.format("setBadgeCount(): Could not launch target activity: %s, exception: %s", notificationTarget, e.toString());
                Log.Helper.LOGE(this, errorMsg);
                return new Error(Error.Code.SYSTEM_UNEXPECTED, errorMsg);
            }
            myIntent.putExtra("pushId", BADGE_ID);
            myIntent.putExtra("pnType", "local");
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_ONE_SHOT: the PendingIntent can be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
            notification.contentIntent = pendingIntent;

            // Notify
            notificationManager.notify(BADGE_ID.hashCode(), notification);
            return null;
        }
        else
        {
            String errorMsg = "setBadgeCount(): Unsupported Android version, unable to set badge count";
            Log.Helper.LOGE(this, errorMsg);
            return new Error(Error.Code.UNSUPPORTED, errorMsg);
        }
    }

    /**
     * Get the current notification badge count.
     * @return: current notification badge count, 0 if not set or running on Android version prior to 8.0
     */
    @Override
    public int getBadgeCount() {
        Log.Helper.LOGPUBLICFUNC(this);

        // With a provider set, the count comes only from it and no notification is inspected.
        if (m_badgeProvider != null) {
            return m_badgeProvider.getBadgeCount();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Get Service and Id's
            NotificationManager notificationManager = (NotificationManager) ApplicationEnvironment.getComponent().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Get all notifications
            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            // Scans the app's active notifications for the badge id; the first match supplies the
            // count.
            for (int i = 0; i < statusBarNotifications.length; ++i) {
                StatusBarNotification current = statusBarNotifications[i];
                int id = current.getId();

                // See if this is the notification with the badge count, and if it is, return the badge count
                if (id == BADGE_ID.hashCode()) {
                    return current.getNotification().number;
                }

            }

            // No notification with the correct ID was found
            return 0;
        }

        // On versions before Android 8 without a provider the count is always reported as zero.
        Log.Helper.LOGE(this, "getBadgeCount(): Unsupported Android version, unable to get badge count");

        return 0;
    }

    // Helper to update notification map and synchronize
    private void saveNotificationMap() {
        // The whole map is written on every call and synchronize() flushes it, so persistence
        // matches memory after each schedule, cancel and restore.
        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.CACHE);
        persistence.setValue(PERSISTENCE_NOTIFICATION_MAP_KEY, m_notificationMap);
        persistence.synchronize();
    }
}
