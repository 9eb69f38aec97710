package com.ea.eadp.pushnotification.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.ea.eadp.http.services.HttpService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends tracking events through an {@link HttpService}. Without one, events are persisted, so
 * none is lost.
 */
public class AndroidPushService implements IPushService
{
    /**
     * Persisted events are a JSON array of {pushId, pnType, event} under this key of these preferences.
     */
    static final String PREFS_NAME = "com.ea.eadp.pushnotification.tracking";
    static final String EVENTS_KEY = "events";

    private final Context mContext;
    private final HttpService mHttpService;

    public AndroidPushService(Context context, HttpService httpService)
    {
        mContext = context;
        mHttpService = httpService;
    }

    @Override
    public void sendTrackingEvent(String pushId, String pnType, String eventName)
    {
        if (mHttpService != null)
        {
            mHttpService.sendTrackingEvent(pushId, pnType, eventName);
        }
        else
        {
            persistTrackingEvent(pushId, pnType, eventName);
        }
    }

    @Override
    public void persistTrackingEvent(String pushId, String pnType, String eventName)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try
        {
            JSONArray events = new JSONArray(prefs.getString(EVENTS_KEY, "[]"));
            // A null pnType leaves its key out.
            events.put(new JSONObject().put("pushId", pushId).put("pnType", pnType).put("event", eventName));
            // commit, not apply: this runs on a worker thread and the process may end soon after.
            prefs.edit().putString(EVENTS_KEY, events.toString()).commit();
        }
        catch (JSONException e)
        {
            android.util.Log.e("AndroidPushService", "Tracking event not persisted: " + e.getMessage());
        }
    }
}
