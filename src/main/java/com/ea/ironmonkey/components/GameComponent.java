/*
 * Gives every hook an empty body, so a subclass overrides just the activity or surface events it
 * reacts to and does nothing on the rest. The class is abstract though it declares nothing
 * abstract, so only subclasses are made.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Base of every component that ComponentManager forwards the activity's lifecycle and surface
 * callbacks to. Each callback does nothing unless a component overrides it.
 */
public abstract class GameComponent
{
    public void createSurface(SurfaceView surface, ViewGroup parentView)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intentData)
    {
    }

    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
    }

    public void onRestart()
    {
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void onDestroy()
    {
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    /**
     * null means this component has nothing to keep across a configuration change; a subclass that
     * does keep something returns it here.
     */
    public Object onRetainNonConfigurationInstance()
    {
        return null;
    }

    public void onBackPressed()
    {
    }

    public void onNewIntent(Intent intent)
    {
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    /**
     * Called with the surface's new pixel format and its width and height in pixels, as
     * SurfaceHolder.Callback defines them.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
}
