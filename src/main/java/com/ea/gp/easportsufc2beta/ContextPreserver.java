/*
 * Keeps a GLSurfaceView's EGL context alive across pauses. Any SurfaceView that is not a
 * GLSurfaceView fails the cast.
 */
package com.ea.gp.easportsufc2beta;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;

public class ContextPreserver implements ContextPreserverInterface
{
    @Override
    public void preserve(SurfaceView surfaceView)
    {
        Log.d("ContextPreserver", "Context is finally preserved");
        ((GLSurfaceView)surfaceView).setPreserveEGLContextOnPause(true);
    }
}
