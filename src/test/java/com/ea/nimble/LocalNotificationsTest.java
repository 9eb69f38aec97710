/*
 * Launches the game, drops the cached persistence stores and fetches the local-notifications
 * component by name from ApplicationLifecycle, enabled, along with Robolectric's alarm and
 * notification managers. One test follows a note from scheduling through its alarm, posting and
 * the tap that reopens the game and hands its launch URL to the engine through the shadowed
 * PushnoteComponent, then a restart that can still cancel it. The others cover rejected requests,
 * cancelling, disabling and the badge count.
 */
package com.ea.nimble;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ea.gp.easportsufc2beta.GameHost;
import com.ea.gp.easportsufc2beta.UFCMainActivity;
import com.ea.ironmonkey.components.PushnoteComponent;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The local-notifications component found through ApplicationLifecycle in the launched game.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalNotificationsTest.ShadowPushnote.class)
public class LocalNotificationsTest
{
    @Implements(PushnoteComponent.class)
    public static class ShadowPushnote
    {
        /**
         * Launch URLs the engine received; static and never cleared, and only one test opens a
         * note.
         */
        static final List<String> local = new ArrayList<>();

        @Implementation
        protected void nativeLocalnoteReceived(String url)
        {
            local.add(url);
        }
    }

    private ActivityController<UFCMainActivity> game;
    private INimbleLocalNotifications notes;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager posted;

    @Before
    public void launch() throws Exception
    {
        GameHost.arm64Phone(true);
        game = GameHost.launch();
        // Stores cached during launch are dropped before the component is fetched, so later reads
        // go to their files.
        forgetStores();
        notes = (INimbleLocalNotifications)ApplicationLifecycle.getComponent("com.ea.nimble.base.localNotifications");
        // Enabled first, since a disabled component schedules nothing.
        notes.setEnabled(true);
        Context app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
        posted = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void close()
    {
        GameHost.destroy(game);
    }

    // As a new process would: the stores are read back from their files.
    private static void forgetStores() throws Exception
    {
        Field stores = PersistenceService.class.getDeclaredField("s_persistences");
        stores.setAccessible(true);
        ((Map<?, ?>)stores.get(null)).clear();
    }

    private static Date in(long ms)
    {
        // A negative ms gives a date in the past.
        return new Date(System.currentTimeMillis() + ms);
    }

    @Test
    public void scheduledNoteFiresOpensTheGameAndSurvivesARestart() throws Exception
    {
        // The game's frames move the device clock on meanwhile, so the alarm is checked against it before and after.
        long before = ShadowSystem.currentTimeMillis();
        // null means no error; the map's launchURL is what the engine later receives.
        assertNull(notes.scheduleNotification("Fight", "Tonight", "p1", in(60000), Collections.singletonMap("launchURL", "ufc://fight")));
        long after = ShadowSystem.currentTimeMillis();
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger is 60 s after the clock read inside the call, which lies between before and
        // after; the lower bound leaves one second of slack.
        assertTrue(alarm.triggerAtTime >= before + 59000 && alarm.triggerAtTime <= after + 60000);

        // The alarm fires: the receiver posts the note.
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        // The note is posted under the hash of its push id, p1.
        Notification note = posted.getNotification("p1".hashCode());
        assertEquals("Fight", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tonight", note.extras.getString(Notification.EXTRA_TEXT));

        // Tapping it opens the game, which hands the caller's URL to the engine.
        note.contentIntent.send();
        // The content intent started UFCMainActivity, recorded among the application's started
        // activities.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UFCMainActivity.class.getName(), opened.getComponent().getClassName());
        game.newIntent(opened);
        assertEquals(Collections.singletonList("ufc://fight"), ShadowPushnote.local);

        // After a restart the persisted id can still be cancelled.
        forgetStores();
        NimbleLocalNotificationsImpl restarted = new NimbleLocalNotificationsImpl();
        restarted.restore();
        restarted.cancelAllNotifications();
        // A fresh instance restored from file still knows p1, so cancelling everything leaves no
        // alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelDisableAndBadRequests()
    {
        assertEquals("Invalid title", notes.scheduleNotification("", "m", "a", in(60000)).getMessage());
        assertEquals("Invalid message", notes.scheduleNotification("t", null, "a", in(60000)).getMessage());
        assertEquals("Expired date", notes.scheduleNotification("t", "m", "a", in(-60000)).getMessage());
        // None of the three rejected requests set an alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        notes.scheduleNotification("t", "m", "a", in(60000));
        notes.scheduleNotification("t", "m", "b", in(60000));
        notes.cancelNotification("a");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Cancelling a leaves only b's alarm, whose intent carries the push id as the pushId
        // extra.
        assertEquals("b", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("pushId"));
        notes.cancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Disabling cancels all; while disabled nothing is scheduled and the badge is refused.
        notes.scheduleNotification("t", "m", "c", in(60000));
        notes.setEnabled(false);
        // Disabling cancelled c's alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // While disabled, scheduling returns no error but sets no alarm.
        assertNull(notes.scheduleNotification("t", "m", "d", in(60000)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Badge changes are refused with NOT_AVAILABLE while disabled.
        assertEquals(Error.Code.NOT_AVAILABLE, notes.setBadgeCount(3, "t", "m").getCode());
        notes.setEnabled(true);
    }

    @Test
    public void badgeCountIsSetReadAndCleared()
    {
        assertNull(notes.setBadgeCount(7, "Badge", "7 waiting"));
        assertEquals(7, notes.getBadgeCount());
        // 1000000 is rejected as INVALID_ARGUMENT and leaves the count at 7.
        assertEquals(Error.Code.INVALID_ARGUMENT, notes.setBadgeCount(1000000, "Badge", "m").getCode());
        assertEquals(7, notes.getBadgeCount());
        // 0 with no title or message is accepted and clears the count.
        assertNull(notes.setBadgeCount(0, null, null));
        assertEquals(0, notes.getBadgeCount());
        // None of the badge changes posted a notification.
        assertEquals(0, posted.size());
    }
}
