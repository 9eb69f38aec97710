package com.ea.ironmonkey.components;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.GameActivity;

/**
 * A singleton that takes music audio focus unless other music is already playing, and tracks
 * whether that other music is active.
 */
public class AudioComponent extends GameComponent implements AudioManager.OnAudioFocusChangeListener
{
    // Class constants
    private static final String TAG = "osiris-android-audio";

    private static AudioComponent s_instance = null;

    // Activity reference
    private Activity m_activity = null;

    // PlayMusic variables
    private static AudioManager m_AudioManager = null;
    private boolean m_UserMusicPlaying = false;
    private boolean m_FocusRequested = false;

    private AudioFocusRequest m_FocusRequest = null;

    // Singleton access method
    public static AudioComponent GetInstance()
    {
        if( s_instance == null )
        {
            s_instance = new AudioComponent();
        }

        return s_instance;
    }

    // Private constructor for Singleton
    private AudioComponent() {}

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        Log.v(TAG, "AudioComponent::onCreate");
        m_activity = activity;
        m_AudioManager = (AudioManager)m_activity.getSystemService(Context.AUDIO_SERVICE);

        // PlayMusic initialization
        m_UserMusicPlaying = m_AudioManager.isMusicActive();

        // On Oreo and above, we do PlayMusic using newer recommended API
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.O))
        {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

            Log.v(TAG, "AudioComponent::attributes = " + attributes);

            m_FocusRequest = new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(this)
                .build();

            Log.v(TAG, "AudioComponent::m_FocusRequest = " + m_FocusRequest);
        }
        // Focus is taken at startup unless other music is already active.
        refreshAudioFocus(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.v(TAG, "AudioComponent::onWindowFocusChanged hasFocus = " + hasFocus);
        // Game has gained or lost focus, ensure that we take audio focus back when
        // the game returns.  For instance, if the user invoked the task switcher,
        // we don't want our game to continue playing AND lose focus to the switcher.
        AudioComponent.GetInstance().refreshAudioFocus(hasFocus);
    }

    public void refreshAudioFocus( boolean takeFocus )
    {
        Log.v(TAG, "AudioComponent::refreshAudioFocus takeFocus = " + takeFocus);

        if( takeFocus )
        {
            // A request is made only when none is outstanding. m_FocusRequested stays true even
            // when a request is denied, so no retry happens until an abandon succeeds.
            if( m_FocusRequested == false )
            {
                m_UserMusicPlaying = m_AudioManager.isMusicActive();
                // The game yields to the user's music and does not take focus while it plays.
                if( m_UserMusicPlaying == false )
                {
                    Log.v(TAG, "AudioComponent::refreshAudioFocus - requesting music focus as no user music is playing");

                    requestAudioFocus();
                }
            }
        }
        else
        {
            if( m_FocusRequested == true )
            {
                abandonAudioFocus();
            }
        }
    }

    public static boolean isUserMusicPlaying()
    {
        // Check if the user is listening to music. Returns true if so.
        GetInstance().refreshAudioFocus(true);

        Log.v(TAG, "AudioComponent::isUserMusicPlaying() = " + GetInstance().m_UserMusicPlaying);

        return GetInstance().m_UserMusicPlaying;
    }

    public static void stopUserMusic()
    {
        // Try and stop user music
        // We do this by requesting audio focus
        Log.v(TAG, "AudioComponent::stopUserMusic");

        // Taking focus is what makes the other player stop. Nothing is done unless other music was
        // flagged.
        if( GetInstance().m_UserMusicPlaying )
        {
            GetInstance().requestAudioFocus();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getAudioFramesPerBuffer()
    {
        // Attempt to retrieve the size of the fastest audio buffer available
        int nReturnBufferSize = -1;
        // Below API 17 this returns -1. Integer.parseInt throws NumberFormatException if the
        // property is null or not numeric.
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            String framesPerBuffer = GetInstance().m_AudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            nReturnBufferSize = Integer.parseInt(framesPerBuffer);
        } else {
            nReturnBufferSize = -1;
        }
        return nReturnBufferSize;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getAudioSampleRate()
    {
        // Attempt to retrieve the sample rate of the fastest audio buffer available
        int nReturnSampleRate = -1;
        // The same rules as getAudioFramesPerBuffer apply: -1 below API 17, and parseInt throws on
        // a null or non-numeric property.
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            String sampleRate = GetInstance().m_AudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            nReturnSampleRate = Integer.parseInt(sampleRate);
        } else {
            nReturnSampleRate = -1;
        }
        return nReturnSampleRate;
    }

    public void onAudioFocusChange(int focusChange)
    {
        Log.v(TAG, "AudioComponent::onAudioFocusChange - " + focusChange);

        // Any focus gain means no other player is holding focus. Any loss, including a duckable
        // one, is counted as other music playing.
        switch(focusChange)
        {
        case AudioManager.AUDIOFOCUS_GAIN:
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            m_UserMusicPlaying = false;
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS:
            m_UserMusicPlaying = true;
            // A permanent loss is never followed by a gain, so the next refresh may request again.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                m_FocusRequested = false;
            }
            break;
        default:
            break;
        }
    }

    private void abandonAudioFocus()
    {
        Log.v(TAG, "AudioComponent::abandonAudioFocus");

        int result;
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.O))
        {
            result = m_AudioManager.abandonAudioFocusRequest(m_FocusRequest);
        }
        else
        {
            result = m_AudioManager.abandonAudioFocus(this);
        }

        // On failure m_FocusRequested stays true, so a later refreshAudioFocus(false) tries to
        // abandon again.
        if( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
        {
            Log.v(TAG, "AudioComponent::abandonAudioFocus - granted");
            m_FocusRequested = false;
        }
        else
        {
            Log.e(TAG, "AudioComponent::abandonAudioFocus - unable to abandon music focus!");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestAudioFocus()
    {
        // This is set before the result is known, so a denied request still counts as requested.
        m_FocusRequested = true;

        Log.v(TAG, "AudioComponent::requestAudioFocus");

        // Audio focus requests are handled slightly differently on Oreo or above
        // Switch handles old and new based on the SDK
        int result;
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.O))
        {
            result = m_AudioManager.requestAudioFocus(m_FocusRequest);
        }
        else
        {
            result = m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        if( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
        {
            Log.v(TAG, "AudioComponent::requestAudioFocus - granted");
            m_UserMusicPlaying = false;
        }
        else
        {
            Log.e(TAG, "AudioComponent::requestAudioFocus - unable to get music focus!");
            m_UserMusicPlaying = true;
        }
    }
}
