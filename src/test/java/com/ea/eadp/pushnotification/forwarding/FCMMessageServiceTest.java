/*
 * Feeds message intents straight to FCMMessageService.onHandleWork and checks the outcome in each
 * app state. Service supplies an HttpService that records each receipt as "pushId pnType event",
 * and ShadowPushnote records every URL given to nativePushnoteReceived; device() empties both
 * lists before each test. In the background the test expects a posted notification, with receipts
 * kept in the preferences that AndroidPushService writes. In the foreground it expects no
 * notification, a launch intent for the game and a receipt sent at once.
 */
package com.ea.eadp.pushnotification.forwarding;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.gp.easportsufc2beta.GameHost;
import com.ea.gp.easportsufc2beta.R;
import com.ea.gp.easportsufc2beta.UFCMainActivity;
import com.ea.ironmonkey.components.PushnoteComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Push messages handed to FCMMessageService as the messaging service would.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FCMMessageServiceTest.ShadowPushnote.class)
public class FCMMessageServiceTest
{
    @Implements(PushnoteComponent.class)
    public static class ShadowPushnote
    {
        /**
         * Static, so it collects the calls of every PushnoteComponent instance in one list.
         */
        static final List<String> pushed = new ArrayList<>();

        @Implementation
        protected void nativePushnoteReceived(String url)
        {
            pushed.add(url);
        }
    }

    // The game's own subclass would hand in its backend here.
    public static class Service extends FCMMessageService
    {
        static final List<String> sent = new ArrayList<>();

        @Override
        protected HttpService getHttpService()
        {
            // One string per call, in the form the foreground test compares against.
            return (pushId, pnType, event) -> sent.add(pushId + " " + pnType + " " + event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device()
    {
        GameHost.arm64Phone(true);
        ShadowPushnote.pushed.clear();
        Service.sent.clear();
    }

    private void push(String alert, String collapseKey)
    {
        Intent message = new Intent().putExtra("alert", alert).putExtra("pushId", "42").putExtra("pnType", "fcm")
                .putExtra("deepLinkUrl", "ufc://deal").putExtra("collapse_key", collapseKey);
        // onHandleWork runs on the test thread; idling the main looper afterwards runs whatever
        // the service posted there before the checks.
        Robolectric.buildService(Service.class).create().get().onHandleWork(message);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void inTheBackgroundTheNoteIsPostedAndTheReceiptKept() throws Exception
    {
        PushLifecycleCallbacks.inForeground = false;
        // a game that names no channel in its manifest
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Both pushes share collapse key "news", and the assertions expect the second to replace
        // the first under tag "news" with id 0.
        push("First", "news");
        push("Second", "news");
        ShadowNotificationManager posted = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, posted.size());
        Notification note = posted.getNotification("news", 0);
        assertEquals(app.getString(R.string.app_name), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", note.extras.getString(Notification.EXTRA_TEXT));
        // metaData was cleared above, so the expected channel is the default one rather than a
        // manifest value.
        assertEquals("nimble_default", note.getChannelId());
        assertTrue(shadowOf(note.contentIntent).isImmutable());
        // Without the game running the receipts wait in the preferences.
        assertTrue(Service.sent.isEmpty());
        String kept = app.getSharedPreferences("com.ea.eadp.pushnotification.tracking", Context.MODE_PRIVATE).getString("events", "");
        // Counting by split: two occurrences cut the string into three pieces, so length - 1 gives
        // 2, one receipt per push.
        assertEquals(2, kept.split("NOTIFICATION_RECEIVED").length - 1);
        assertTrue(kept.contains("\"pushId\":\"42\""));

        // A tap goes through the forwarder, which starts the game; its resume hands the URL to the engine.
        note.contentIntent.send();
        shadowOf(getMainLooper()).idle();
        // The intent the forwarder started; it is checked here and then used to build the
        // activity.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(UFCMainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume with the forwarded intent, so its launch URL
        // reaches the shadow before the check.
        ActivityController<UFCMainActivity> game = Robolectric.buildActivity(UFCMainActivity.class, launch).setup();
        assertEquals(Collections.singletonList("ufc://deal"), ShadowPushnote.pushed);
        GameHost.destroy(game);
    }

    @Test
    public void inTheForegroundTheMessageIsForwardedToTheGame()
    {
        ActivityController<UFCMainActivity> game = GameHost.launch();
        // collapse_key is null here; in the foreground nothing is expected to be posted at all.
        push("Hi", null);
        assertEquals(0, shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertTrue(launch.getBooleanExtra(PushnoteComponent.PUSH_NOTIFICATION, false));
        // Delivers the forwarded intent through onNewIntent, the path that BroadcastForwarder's
        // SINGLE_TOP flag leads to on a running game.
        game.newIntent(launch);
        assertEquals(Collections.singletonList("ufc://deal"), ShadowPushnote.pushed);
        // The running game sends the receipt at once.
        assertEquals(Arrays.asList("42 fcm NOTIFICATION_RECEIVED"), Service.sent);
        GameHost.destroy(game);
    }
}
