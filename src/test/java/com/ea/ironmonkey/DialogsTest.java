/*
 * Tests the engine's blocking message and text-prompt dialogs, the MessageBox helper, video
 * playback over the game surface, and the IM_* logging switch, each against a freshly launched
 * UFCMainActivity. Blocking calls run on their own thread through ask. ask waits until that thread
 * parks, lets the main looper show the dialog, performs the user's action and collects the answer.
 * VideoPlayer's engine callbacks are shadowed into the calls list. The video tests compare the
 * order of load, error and finish reports and count the views the player adds beside the surface
 * view.
 */
package com.ea.ironmonkey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.ea.gp.easportsufc2beta.GameHost;
import com.ea.gp.easportsufc2beta.UFCMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's dialogs, video over the game, and the IM_* logging switch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogsTest.Video.class)
public class DialogsTest
{
    /**
     * Holds VideoPlayer's engine callbacks in the order they occur.
     */
    static final List<String> calls = new ArrayList<>();

    @Implements(VideoPlayer.class)
    public static class Video
    {
        /**
         * Each video callback is recorded by name instead of reaching the engine.
         */
        @Implementation protected void onLoaded() { calls.add("loaded"); }
        @Implementation protected void onFinished() { calls.add("finished"); }
        @Implementation protected void onError() { calls.add("error"); }
    }

    ActivityController<UFCMainActivity> controller;
    UFCMainActivity game;

    /**
     * Runs before each test; calls is cleared after the launch, so nothing from startup counts.
     */
    @Before
    public void launch()
    {
        GameHost.arm64Phone(true);
        controller = GameHost.launch();
        game = controller.get();
        calls.clear();
    }

    @After
    public void end()
    {
        // Every test's activity is destroyed, even when an assertion failed.
        GameHost.destroy(controller);
    }

    /** Calls the engine's blocking dialog on an engine thread; the user acts on what it shows. */
    int ask(Callable<Integer> engineCall, Consumer<AlertDialog> user) throws Exception
    {
        // The FutureTask carries the engine call's return value, or its exception, back to
        // answer.get.
        FutureTask<Integer> answer = new FutureTask<>(engineCall);
        Thread engine = new Thread(answer);
        engine.start();
        // Spins until the engine thread is parked in WAITING or has ended.
        while (engine.isAlive() && engine.getState() != Thread.State.WAITING)
        {
            Thread.yield();
        }
        // The dialog is shown by posted work, so the looper is idled before the dialog is looked
        // up.
        shadowOf(getMainLooper()).idle();
        user.accept(ShadowAlertDialog.getLatestAlertDialog());
        // Runs the work the user's action posted before the answer is awaited.
        shadowOf(getMainLooper()).idle();
        // Waits at most five seconds; a call that never returns fails with a TimeoutException.
        return answer.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void engineDialogsReturnTheChosenButtonAndText() throws Exception
    {
        String[] three = {"Yes", "Later", "No"};
        // With three buttons, the neutral one answers 1, the index of "Later".
        assertEquals(1, ask(() -> game.ShowMessage("Quit?", three),
                d -> d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()));
        // The prompt starts with "Bob" and its view is the EditText. The positive button answers
        // 0.
        assertEquals(0, ask(() -> game.ShowTextPrompt("Bob", "Name?", new String[] {"OK", "Cancel"}), d -> {
            ((EditText) shadowOf(d).getView()).setText("Alice");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }));
        // GetTextPrompt returns the text typed before the button was pressed.
        assertEquals("Alice", game.GetTextPrompt());
        // More than three buttons make a list; pausing the game frees a waiting engine thread.
        String[] four = {"A", "B", "C", "D"};
        // Four labels are shown as list items, and the answer is the clicked item's index.
        assertEquals(3, ask(() -> game.ShowMessage("Pick", four), d -> shadowOf(d).clickOnItem(3)));
        // Pausing the game answers -1 without any button being pressed.
        assertEquals(-1, ask(() -> game.ShowMessage("Quit?", three), d -> controller.pause()));
    }

    @Test
    public void messageBoxCallsBackWithThePositiveIdAndRetryFinishes()
    {
        List<Integer> ids = new ArrayList<>();
        // The arguments are title, message, positive label, negative label, id 7 and a callback.
        new MessageBox(game, "Offline", "No connection", "OK", "Retry", 7, new MessageBoxCallback()
        {
            @Override
            public void handleMessage(int id)
            {
                ids.add(id);
            }
        });
        // idleFor advances 20 ms of emulated time, so work posted with a short delay also runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(box).getMessage().toString());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button passes the box's id, 7, to the callback, closes the box and leaves
        // the game running.
        assertEquals(Arrays.asList(7), ids);
        assertFalse(box.isShowing());
        assertFalse(game.isFinishing());

        // This time there is no callback, and the negative "Retry" button finishes the game.
        new MessageBox(game, "Offline", "No connection", "OK", "Retry", 7, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    /**
     * play sets these: the surface view's parent and its child count before playback.
     */
    ViewGroup parent;
    int views;

    /** Starts a video; answers its VideoView. */
    VideoView play(VideoPlayer player)
    {
        parent = (ViewGroup) game.getSurfaceView().getParent();
        views = parent.getChildCount();
        // Loading and playing only post work. After idling, the parent holds the VideoView at
        // index views and a touch overlay right after it.
        player.beginLoad("/sdcard/intro.mp4");
        player.beginPlay();
        shadowOf(getMainLooper()).idle();
        assertEquals(views + 2, parent.getChildCount());
        VideoView video = (VideoView) parent.getChildAt(views);
        assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());
        // Playback has started.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        return video;
    }

    @Test
    public void videoIsSkippedByBackOnlyWhenSkippable()
    {
        VideoPlayer player = new VideoPlayer();
        VideoView video = play(player);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the video is not skippable, neither back on the video nor a tap on the overlay
        // removes the two views.
        video.dispatchKeyEvent(back);
        parent.getChildAt(views + 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(views + 2, parent.getChildCount());
        // Once skippable, back removes both views and reports finished.
        player.setSkippable(true);
        video.dispatchKeyEvent(back);
        assertEquals(views, parent.getChildCount());
        // The player's completion after a skip is not reported twice.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("finished"), calls);
    }

    @Test
    public void videoIsSkippedByTouchWhenSkippable()
    {
        VideoPlayer player = new VideoPlayer();
        player.setSkippable(true);
        play(player);
        // One tap: the finger-up still reaches the overlay after its finger-down removed it.
        View overlay = parent.getChildAt(views + 1);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Both views are gone and exactly one finished is reported.
        assertEquals(views, parent.getChildCount());
        assertEquals(Arrays.asList("finished"), calls);
    }

    @Test
    public void videoReportsLoadErrorAndCompletion()
    {
        VideoView video = play(new VideoPlayer());
        // The prepared callback reports loaded.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Declining the error lets the player complete, which ends the video.
        assertFalse(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("loaded", "error", "finished"), calls);
        // After completion, both video views have been removed.
        assertEquals(views, parent.getChildCount());
    }

    @Test
    public void imMessagesAreWrittenOnlyWhenEnabled()
    {
        // Logging is off here, so this message is dropped.
        Logging.IM_ERROR("t", "e1");
        Logging.enableLogging();
        // enableLogging alone writes errors and warnings, but not trace or info.
        Logging.IM_ERROR("t", "e2");
        Logging.IM_WARN("t", "w2");
        Logging.IM_TRACE("t", "t2");
        Logging.IM_INFO("t", "i2");
        // Debug logging adds trace and info.
        Logging.enableDebugLogging();
        Logging.IM_TRACE("t", "t3");
        Logging.IM_INFO("t", "i3");
        List<String> written = new ArrayList<>();
        // Each message is written under the tag "Osiris" as "[tag] message".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Osiris"))
        {
            written.add(item.msg);
        }
        assertEquals(Arrays.asList("[t] e2", "[t] w2", "[t] t3", "[t] i3"), written);
    }
}
