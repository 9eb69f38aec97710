/*
 * Keeps an ordered list of GameComponents and fans each activity lifecycle call and surface
 * callback out to all of them. Components receive every call in the order they were added. One
 * shared instance is created on the first getInstance call.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ComponentManager extends GameComponent
{
    private static ComponentManager s_Inst = null;

    /**
     * Plain list with no duplicate check. A component added twice gets each callback twice, and
     * remove drops only its first occurrence.
     */
    private ArrayList<GameComponent> m_Components = new ArrayList<GameComponent>();

    private ComponentManager()
    {
    }

    public static ComponentManager getInstance()
    {
        if (s_Inst == null)
        {
            s_Inst = new ComponentManager();
        }
        return s_Inst;
    }

    public void add(GameComponent comp)
    {
        // Must not be called from inside a forwarded callback, because the for-each loops below
        // would then throw ConcurrentModificationException.
        m_Components.add(comp);
    }

    public void remove(GameComponent comp)
    {
        m_Components.remove(comp);
    }

    public boolean hasComponent(Class<? extends GameComponent> componentClass)
    {
        for (GameComponent c : m_Components)
        {
            // This needs an exact class match; a subclass of componentClass does not count.
            if (c.getClass() == componentClass)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void createSurface(SurfaceView surface, ViewGroup parentView)
    {
        for (GameComponent c : m_Components)
        {
            // Each component gets the same surface and parent view. A component that throws stops
            // delivery to the ones after it.
            c.createSurface(surface, parentView);
        }
    }

    /*
     * interface lifecycle callbacks
     */

    public void onActivityResult(int requestCode, int resultCode,
            Intent intentData)
    {
        for (GameComponent c : m_Components)
        {
            c.onActivityResult(requestCode, resultCode, intentData);
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        for (GameComponent c : m_Components)
        {
            c.onCreate(activity, savedInstanceState);
        }
    }

    public void onRestart()
    {
        for (GameComponent c : m_Components)
        {
            c.onRestart();
        }
    }

    public void onStart()
    {
        for (GameComponent c : m_Components)
        {
            c.onStart();
        }
    }

    public void onStop()
    {
        for (GameComponent c : m_Components)
        {
            c.onStop();
        }
    }

    public void onPause()
    {
        for (GameComponent c : m_Components)
        {
            c.onPause();
        }
    }

    public void onResume()
    {
        for (GameComponent c : m_Components)
        {
            c.onResume();
        }
    }

    public void onDestroy()
    {
        for (GameComponent c : m_Components)
        {
            c.onDestroy();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        for (GameComponent c : m_Components)
        {
            c.onWindowFocusChanged(hasFocus);
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        for (GameComponent c : m_Components)
        {
            c.onConfigurationChanged(newConfig);
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        for (GameComponent c : m_Components)
        {
            c.onSaveInstanceState(outState);
        }
    }

    public Object onRetainNonConfigurationInstance()
    {
        for (GameComponent c : m_Components)
        {
            // Each component's return value is discarded and null is always returned, so no
            // retained instance comes from here.
            c.onRetainNonConfigurationInstance();
        }
        return null;
    }

    public void onBackPressed()
    {
        for (GameComponent c : m_Components)
        {
            c.onBackPressed();
        }
    }

    public void onNewIntent(Intent intent)
    {
        for (GameComponent c : m_Components)
        {
            c.onNewIntent(intent);
        }
    }

    /*
     * interface SurfaceHolder.Callback implementation
     */

    public void surfaceCreated(SurfaceHolder holder)
    {
        for (GameComponent c : m_Components)
        {
            c.surfaceCreated(holder);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        for (GameComponent c : m_Components)
        {
            c.surfaceChanged(holder, format, width, height);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        for (GameComponent c : m_Components)
        {
            c.surfaceDestroyed(holder);
        }
    }

}
