/*
 * Static on/off switches for Android logging under the Osiris tag. Warnings and errors are written
 * when logging is enabled, while trace and info also need debug logging. Both switches start off,
 * so nothing is written until enableLogging is called. Each message is prefixed with the parent's
 * toString in brackets, as in [HttpThread] HTTP thread interrupted.
 */
package com.ea.ironmonkey;

import android.util.Log;

public class Logging {

    private static final String LOG_NAMESPACE = "Osiris";
    private static boolean m_Debug = false;
    private static boolean m_Logging = false;

    public static void enableDebugLogging()
    {
        setDebugLogging(true);
    }

    public static void enableLogging()
    {
        setLogging(true);
    }

    public static void setDebugLogging(boolean bEnabled)
    {
        m_Debug = bEnabled;
    }

    public static void setLogging(boolean bEnabled)
    {
        m_Logging = bEnabled;
    }

    public static void IM_TRACE(Object parent, String message)
    {
        if (m_Logging && m_Debug)
        {
            Log.v(LOG_NAMESPACE, "[" + parent.toString() + "] " + message);
        }
    }

    public static void IM_INFO(Object parent, String message)
    {
        if (m_Logging && m_Debug)
        {
            Log.i(LOG_NAMESPACE, "[" + parent.toString() + "] " +  message);
        }
    }

    public static void IM_WARN(Object parent, String message)
    {
        if (m_Logging)
        {
            Log.w(LOG_NAMESPACE, "[" + parent.toString() + "] " + message);
        }
    }

    public static void IM_ERROR(Object parent, String message)
    {
        if (m_Logging)
        {
            Log.e(LOG_NAMESPACE, "[" + parent.toString() + "] " + message);
        }
    }
}
