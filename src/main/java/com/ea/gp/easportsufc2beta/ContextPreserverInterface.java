/*
 * Declares one callback taking a SurfaceView, implemented by ContextPreserver.
 */
package com.ea.gp.easportsufc2beta;

import android.view.SurfaceView;

public interface ContextPreserverInterface
{
    public void preserve(SurfaceView surfaceView);
}
