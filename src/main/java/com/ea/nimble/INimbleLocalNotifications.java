/*
 * Local notifications keyed by pushId: schedule one for a date, optionally with string extras,
 * cancel one or all, toggle the feature, add a customizer or badge provider, and set or read the
 * badge count.
 */
package com.ea.nimble;

import java.util.Date;
import java.util.Map;

public interface INimbleLocalNotifications {
    Error scheduleNotification(String title, String message, String pushId, Date date);

    Error scheduleNotification(String title, String message, String pushId, Date date, Map<String, String> extras);

    void cancelAllNotifications();

    void cancelNotification(String pushId);

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setCustomizer(INimbleLocalNotificationCustomizer customizer);

    void setBadgeProvider(INimbleBadgeProvider badgeProvider);

    Error setBadgeCount(int badgeCount, String title, String message);

    int getBadgeCount();
}
