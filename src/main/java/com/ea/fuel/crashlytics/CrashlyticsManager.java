/*
 * Wraps Firebase Crashlytics behind static calls. getInstance sets up Firebase Analytics and turns
 * Crashlytics collection on, and keeps the object only once that setup succeeds. The typed
 * setters, setUserId and the previous-crash query call the Crashlytics singleton directly, never
 * through mInstance.
 */
package com.ea.fuel.crashlytics;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsManager
{

    private static FirebaseAnalytics mFirebaseAnalytics;
    private static CrashlyticsManager mInstance = null;

    public static CrashlyticsManager getInstance(Context iContext)
    {
        // If setup throws, mInstance stays null: the caller gets null and the next call tries the
        // setup again.
        if (mInstance == null)
        {
            try
            {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(iContext);
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

                mInstance = new CrashlyticsManager();
            }
            catch(Exception e)
            {
                Log.d("fuel.crashlytics: Crashlytics error message: ",e.getMessage());
            }

        }
        return (mInstance);
    }

    /**
     * Reports whether the previous run of the app ended in a crash recorded by Crashlytics.
     */
    public static boolean didCrashDuringPreviousExecution() {
        return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
    }

    /**
     * Each overload maps to the matching setCustomKey type, so a value is stored with its own type
     * rather than as a string.
     */
    public static void setString(String iKey,String iValue)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(iKey, iValue);
    }

    public static void setDouble(String iKey,double iValue)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(iKey, iValue);
    }

    public static void setFloat(String iKey,float iValue)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(iKey, iValue);
    }

    public static void setInt(String iKey,int iValue)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(iKey, iValue);
    }

    public static void setBool(String iKey,boolean iValue)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(iKey, iValue);
    }

    public static void setUserId(String iValue)
    {
        FirebaseCrashlytics.getInstance().setUserId(iValue);
    }

    private static void CrashlyticsManager()
    {
    }
}
