/*
 * A SurfaceView that routes accessibility and keyboard input to the game. An AccessibilityWrapper
 * installed as its accessibility delegate gets the first chance at hover and key events and is
 * told of focus changes. Soft keyboard input goes through a KeyboardInputConnection.
 */
package com.ea.ironmonkey;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.ViewCompat;

public class IsisSurfaceView extends SurfaceView
{
    private AccessibilityWrapper m_AccessibilityWrapper;
    private static final String TAG = "osiris-android";

    public IsisSurfaceView(Context context, AttributeSet attribs)
    {
        super(context, attribs);
        m_AccessibilityWrapper = new AccessibilityWrapper(this);
        ViewCompat.setAccessibilityDelegate(this, m_AccessibilityWrapper);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        Log.v(TAG, "IsisSurfaceView::onCreateInputConnection");

        // TYPE_NULL tells the IME the view has no editable text type. The Done action is what
        // KeyboardInputConnection.performEditorAction turns into a text dismissal.
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        outAttrs.actionLabel = null;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return new KeyboardInputConnection(this);
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event)
    {
        // The wrapper is asked first, and the default handling runs only when it returns false.
        return m_AccessibilityWrapper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return m_AccessibilityWrapper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        m_AccessibilityWrapper.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
