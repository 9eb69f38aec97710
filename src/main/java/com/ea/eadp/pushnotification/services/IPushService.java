package com.ea.eadp.pushnotification.services;

/**
 * Tracks what happens to a push notification, such as NOTIFICATION_RECEIVED.
 */
public interface IPushService
{
    /**
     * Sends the event to the backend now.
     */
    void sendTrackingEvent(String pushId, String pnType, String eventName);

    /**
     * Keeps the event on the device, where it survives a restart.
     */
    void persistTrackingEvent(String pushId, String pnType, String eventName);
}
