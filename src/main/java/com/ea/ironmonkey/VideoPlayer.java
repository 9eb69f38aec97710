/*
 * Plays a video file full-screen over the game's surface and reports its progress to native code
 * through onLoaded, onFinished and onError. Callers on any thread call beginLoad and then
 * beginPlay, and each posts its work to the UI thread. There, beginLoadUiThread builds the
 * VideoView and its listeners, and beginPlayUiThread adds a black touch-catching backdrop and
 * starts playback. While loaded, the object is registered for activity lifecycle callbacks, so
 * pausing the game activity saves the playback position and a later prepared callback seeks back
 * to it. stopUiThread tears everything down once and unregisters those callbacks.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoPlayer implements Application.ActivityLifecycleCallbacks
{
    /**
     * Parent of the game's surface view; both views are added to it and removed from it. The
     * layout params used are RelativeLayout ones, so CENTER_IN_PARENT only takes effect when this
     * parent is a RelativeLayout.
     */
    private ViewGroup m_ParentView;
    private VideoView m_VideoView;
    private ImageView m_BackgroundView;
    /**
     * m_Stopped makes teardown run once and suppresses a second finish report; m_Loaded tells the
     * first prepare apart from later ones; m_Skippable gates the back key and touch skips.
     */
    private boolean m_Stopped, m_Loaded, m_Skippable;
    /**
     * Playback position in milliseconds, captured on activity pause and used for the seek on the
     * next prepare.
     */
    private int m_CurrentPosition;
    /**
     * Held only for callers: this class stores it and hands it back, and never reads it otherwise.
     */
    private long m_DataPtr;

    public void setDataPtr(long dataPtr)
    {
        m_DataPtr = dataPtr;
    }

    public long getDataPtr()
    {
        return m_DataPtr;
    }

    public void setSkippable(boolean skippable)
    {
        m_Skippable = skippable;
    }

    public VideoPlayer()
    {
        // Needs GameActivity's surface view to already be attached to a parent, or m_ParentView is
        // null and every later addView fails.
        m_ParentView = (ViewGroup)GameActivity.GetInstance().getSurfaceView().getParent();
    }
    public void beginLoad(final String path)
    {
        Logging.IM_TRACE(this, "beginLoad");
        // Posted calls run in the order they are made, so calling beginLoad before beginPlay
        // guarantees m_VideoView exists when beginPlayUiThread starts it.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                beginLoadUiThread(path);
            }
        });
    }

    public void beginPlay()
    {
        Logging.IM_TRACE(this, "beginPlay");
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                beginPlayUiThread();
            }
        });
    }

    private void beginLoadUiThread(String path)
    {
        // Registered here and unregistered only in stopUiThread, so the pause and resume handlers
        // only run while a VideoView exists.
        GameActivity.GetInstance().getApplication().registerActivityLifecycleCallbacks(this);

        m_VideoView = new VideoView(m_ParentView.getContext())
        {
            // Handle back key by manually handling completion
            @Override
            public boolean dispatchKeyEvent(KeyEvent event)
            {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && m_Skippable)
                {
                    Logging.IM_TRACE(this, "Back key pressed and video is skippable; finishing...");
                    // The finish is reported to native code before teardown, so native code hears
                    // of it while the views still exist.
                    onFinished();
                    stopUiThread();
                }
                // The event still goes to the normal VideoView handling after the skip.
                return super.dispatchKeyEvent(event);
            }
        };
        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public void onPrepared(MediaPlayer mp)
            {
                Logging.IM_TRACE(this, "onPrepared");
                // The first prepare only reports the load and waits for beginPlay. A later
                // prepare, such as one after a pause and resume, restores the saved position and
                // restarts on its own.
                if (!m_Loaded)
                    onLoaded();
                else
                {
                    m_VideoView.seekTo(m_CurrentPosition);
                    m_VideoView.start();
                }
                m_Loaded = true;
            }
        });

        m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                Logging.IM_TRACE(this, "onCompletion");
                // A skip has already called onFinished and set m_Stopped, so a completion that
                // follows is not reported a second time.
                if (!m_Stopped)
                    onFinished();
                stopUiThread();
            }
        });

        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Logging.IM_ERROR(this, "onError: what=" + what + ", extra=" + extra);
                VideoPlayer.this.onError();
                // Returning false leaves the error unhandled here, so VideoView applies its
                // default error handling after native code is told.
                return false;
            }
        });

        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Added before the background view in beginPlayUiThread; setZOrderOnTop below still puts
        // the video's surface above that view.
        m_ParentView.addView(m_VideoView, videoParams);

        m_VideoView.setVideoPath(path);
        m_VideoView.setZOrderOnTop(true);
        m_VideoView.requestFocus();
    }

    public void beginPlayUiThread()
    {
        Logging.IM_TRACE(this, "beginPlayUiThread");
        // A black full-size backdrop that consumes every touch (onTouchEvent always returns true).
        // While skippable and not yet stopped, a touch finishes the video.
        m_BackgroundView = new ImageView(m_ParentView.getContext())
        {
            // Handle any touch event by finishing
            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                if (m_Skippable && !m_Stopped)
                {
                    onFinished();
                    stopUiThread();
                }
                return true;
            }
        };
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        backgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        m_BackgroundView.setBackgroundColor(Color.BLACK);
        m_ParentView.addView(m_BackgroundView, backgroundParams);
        // Assumes beginLoadUiThread already ran and created m_VideoView.
        m_VideoView.start();
    }

    private void stopUiThread()
    {
        // Back key, touch and completion can each reach here; the flag makes the second and later
        // calls do nothing.
        if (m_Stopped)
            return;
        Logging.IM_TRACE(this, "stopUiThread");

        // Now stop everything
        m_Stopped = true;
        if (m_BackgroundView != null)
        {
            Logging.IM_TRACE(this, "Removing background view");
            m_ParentView.removeView(m_BackgroundView);
            m_BackgroundView = null;
        }

        if (m_VideoView != null)
        {
            Logging.IM_TRACE(this, "Stopping playback");
            m_VideoView.stopPlayback();
            Logging.IM_TRACE(this, "Removing video view");
            m_ParentView.removeView(m_VideoView);
            // Nulling the views lets the null checks above skip already-removed views.
            m_VideoView = null;
        }
        GameActivity.GetInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    private final void runOnUiThread(Runnable r)
    {
        GameActivity.GetInstance().runOnUiThread(r);
    }

    private native void onLoaded();
    private native void onFinished();
    private native void onError();

    public void onActivityStopped(Activity activity)
    {
    }

    public void onActivityStarted(Activity activity)
    {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    public void onActivityResumed(Activity activity)
    {
        if (activity == GameActivity.GetInstance())
        {
            Logging.IM_TRACE(this, "onActivityResumed");
            // Applies only to the game activity; other activities sharing the application also
            // trigger these callbacks.
            m_VideoView.resume();
        }
    }

    public void onActivityPaused(Activity activity)
    {
        if (activity == GameActivity.GetInstance())
        {
            Logging.IM_TRACE(this, "onActivityPaused");
            m_VideoView.pause();
            // Read after pause so the stored value is the frozen position the next prepare seeks
            // to.
            m_CurrentPosition = m_VideoView.getCurrentPosition();
            Logging.IM_TRACE(this, "current position = " + m_CurrentPosition);
        }
    }

    public void onActivityDestroyed(Activity activity)
    {
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }
}
