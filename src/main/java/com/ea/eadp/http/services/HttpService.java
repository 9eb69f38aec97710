package com.ea.eadp.http.services;

/**
 * Carries push tracking events to the game's backend. A subclass of FCMMessageService supplies
 * one through getHttpService(); the main code has none.
 */
public interface HttpService
{
    /**
     * Sends one tracking event of the push pushId (of type pnType) named eventName.
     */
    void sendTrackingEvent(String pushId, String pnType, String eventName);
}
