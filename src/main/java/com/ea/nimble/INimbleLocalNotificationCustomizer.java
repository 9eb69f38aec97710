package com.ea.nimble;

import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * Handed in by the game to change a local notification before it is built. extras holds the
 * caller's extras, or is null when there are none.
 */
public interface INimbleLocalNotificationCustomizer {
    // Android 8 and later.
    void customizeLocalNotification(Notification.Builder builder, Bundle extras);

    // Before Android 8.
    void customizeLocalNotification(NotificationCompat.Builder builder, Bundle extras);
}
