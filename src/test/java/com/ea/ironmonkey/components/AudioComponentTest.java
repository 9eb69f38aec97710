/*
 * Launches the game with two shadows: one records each time the activity tells the engine the
 * user's audio is on or off, the other answers the audio manager's output properties. The single
 * test walks audio focus through window focus changes, user music playing, a request to stop it
 * and a loss to another player, then checks the sample rate and buffer size the component reads
 * from those properties.
 */
package com.ea.ironmonkey.components;

import android.content.Context;
import android.media.AudioManager;

import com.ea.gp.easportsufc2beta.GameHost;
import com.ea.gp.easportsufc2beta.UFCMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio focus with the window, the user's music, the device's audio figures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioComponentTest.ShadowGame.class, AudioComponentTest.ShadowAudio.class})
public class AudioComponentTest
{
    /** Records what UFCMainActivity tells the engine about the user's music. */
    @Implements(UFCMainActivity.class)
    public static class ShadowGame extends ShadowActivity
    {
        /**
         * Static and never cleared, so it holds every call since the class loaded; the test
         * expects the launch to add exactly one off.
         */
        static final List<String> userAudio = new ArrayList<>();

        @Implementation
        protected void SetUserAudioOn()
        {
            userAudio.add("on");
        }

        @Implementation
        protected void SetUserAudioOff()
        {
            userAudio.add("off");
        }
    }

    /** The device's output figures, which Robolectric's AudioManager lacks. */
    @Implements(AudioManager.class)
    public static class ShadowAudio extends ShadowAudioManager
    {
        @Implementation
        protected String getProperty(String key)
        {
            // Any key but the sample rate, the frames-per-buffer property included, gets 192.
            return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : "192";
        }
    }

    @Test
    public void focusFollowsWindowAndUserMusicIsTracked()
    {
        GameHost.arm64Phone(true);
        ActivityController<UFCMainActivity> controller = GameHost.launch();
        UFCMainActivity game = controller.get();
        ShadowAudioManager audio = shadowOf((AudioManager) game.getSystemService(Context.AUDIO_SERVICE));

        // no music playing at launch: focus taken, the engine told the user's audio is off
        ShadowAudioManager.AudioFocusRequest first = audio.getLastAudioFocusRequest();
        // Launch requests full focus, AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, first.audioFocusRequest.getFocusGain());
        assertEquals(Arrays.asList("off"), ShadowGame.userAudio);
        assertFalse(AudioComponent.isUserMusicPlaying());

        controller.windowFocusChanged(false);
        // Losing window focus abandons the very request made at launch.
        assertSame(first.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        controller.windowFocusChanged(true);
        ShadowAudioManager.AudioFocusRequest second = audio.getLastAudioFocusRequest();
        // Regaining window focus makes a new request object.
        assertNotSame(first, second);
        // back with the user's music playing: the game yields until asked to stop that music
        controller.windowFocusChanged(false);
        audio.setIsMusicActive(true);
        controller.windowFocusChanged(true);
        // With music active no new request is made, so the last one is still second.
        assertSame(second, audio.getLastAudioFocusRequest());
        assertTrue(AudioComponent.isUserMusicPlaying());
        AudioComponent.stopUserMusic();
        // stopUserMusic takes focus back with a fresh request and the flag clears.
        assertNotSame(second, audio.getLastAudioFocusRequest());
        assertFalse(AudioComponent.isUserMusicPlaying());
        // another player takes focus
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A focus loss delivered to the listener marks user music as playing again.
        assertTrue(AudioComponent.isUserMusicPlaying());

        game.SuspendAudio();
        game.ResumeAudio();
        // Suspend and resume together add a single on; the focus changes above added no entries.
        assertEquals(Arrays.asList("off", "on"), ShadowGame.userAudio);

        assertEquals(48000, AudioComponent.getAudioSampleRate());
        // Both figures are parsed from the shadow's strings.
        assertEquals(192, AudioComponent.getAudioFramesPerBuffer());
        GameHost.destroy(controller);
    }
}
