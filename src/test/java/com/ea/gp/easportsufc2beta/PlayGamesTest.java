/*
 * Exercises the launched game's Play Games client, UFCGooglePlayServices, calling it as the engine
 * and the client would: sign-in, achievement unlocks and the achievements screen, and the handling
 * of connection failures. Each test launches the game before it runs and destroys it afterwards.
 * ShadowPlayGames replaces the logout notice to the engine with a counter. The client comes from
 * getInstance, so its state is shared with the running game.
 */
package com.ea.gp.easportsufc2beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The Play Games client of the launched game, called as the engine and the client would.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayGamesTest.ShadowPlayGames.class)
public class PlayGamesTest
{
    @Implements(UFCGooglePlayServices.class)
    public static class ShadowPlayGames
    {
        /**
         * Static and never reset; only one test reads it, expecting exactly 1.
         */
        static int logouts;

        @Implementation
        protected void NotifyGooglePlayLogout()
        {
            logouts++;
        }
    }

    private ActivityController<UFCMainActivity> controller;
    private UFCMainActivity game;
    private final UFCGooglePlayServices games = UFCGooglePlayServices.getInstance();

    @Before
    public void launch()
    {
        GameHost.arm64Phone(true);
        controller = GameHost.launch();
        game = controller.get();
    }

    @After
    public void close()
    {
        GameHost.destroy(controller);
    }

    @Test
    public void achievementsAreUnlockedWhenSignedInAndShownAfterConnecting()
    {
        ShadowActivity screen = shadowOf(game);
        // Signing in silently opens no activity for a result.
        games.Start(false);
        assertNull(screen.getNextStartedActivityForResult());
        games.UnlockAchievement("first_win");
        games.Stop();
        // Dropped: after Stop, unlocks are not recorded.
        games.UnlockAchievement("while_signed_out");

        // Asked for while signed out: it connects first, then opens the screen.
        games.ShowAchievementsRequested();
        ShadowActivity.IntentForResult shown = screen.getNextStartedActivityForResult();
        // The achievements screen uses request code 9001 and lists the unlocked ids in its
        // "unlocked" extra.
        assertEquals(9001, shown.requestCode);
        assertEquals(Arrays.asList("first_win"), shown.intent.getStringArrayListExtra("unlocked"));

        // Signing out from that screen tells the engine and stops unlocks.
        screen.receiveResult(shown.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        // A reconnect-required result from the screen counts as a sign-out and notifies the engine
        // once.
        assertEquals(1, ShadowPlayGames.logouts);
        games.UnlockAchievement("after_logout");
        games.ShowAchievementsRequested();
        // The unlock made after the logout is dropped, so the screen still lists only first_win.
        assertEquals(Arrays.asList("first_win"), screen.getNextStartedActivityForResult().intent.getStringArrayListExtra("unlocked"));
    }

    @Test
    public void connectionFailureIsResolvedOnceThenAFailedSignInIsShown()
    {
        // An immutable activity PendingIntent serves as the resolution carried by the failure.
        PendingIntent signIn = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("sign_in"), PendingIntent.FLAG_IMMUTABLE);
        // A failure that carries a resolution starts that resolution's IntentSender with request
        // code 9000.
        games.onConnectionFailed(new ConnectionResult(4, signIn));
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        assertEquals(9000, request.requestCode);
        assertEquals(signIn.getIntentSender(), request.intentSender);
        // Ignored while that resolution runs.
        games.onConnectionFailed(new ConnectionResult(4, PendingIntent.getActivity(game, 1, new Intent("other"), PendingIntent.FLAG_IMMUTABLE)));
        // The same request object shows that no second resolution was started.
        assertSame(request, shadowOf(game).getLastIntentSenderRequest());

        // A cancelled resolution shows an error dialog; idling runs its posted display before the
        // message is checked.
        game.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.signin_other_error), shadowOf(error).getMessage());
    }
}
