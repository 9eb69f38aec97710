/*
 * Runs UFCMainActivity under Robolectric with its native engine hooks replaced by shadows, so the
 * tests can check launch, lifecycle order, the frame loop, back handling, the exit dialog and the
 * splash screen. The shadows record what the engine would have received in static state. Lifecycle
 * and surface calls go into CALLS, the directories handed to the native startup bridges go into
 * BRIDGES, and frame calls from one watched activity are counted in TICKS and VSYNCS. setUp clears
 * only CALLS, so the other records carry over between tests in one JVM. Each test builds its
 * activity, idles the main looper wherever work is posted, and ends by destroying the activity
 * through GameHost.
 */
package com.ea.gp.easportsufc2beta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.EAIO.EAIO;
import com.ea.EAMIO.StorageDirectory;
import com.ea.SplashScreen.SplashScreen;
import com.ea.ironmonkey.ExitActivity;
import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.IsisSurfaceView;
import com.ea.ironmonkey.components.AudioComponent;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.GameComponent;
import com.ea.ironmonkey.components.PushnoteComponent;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SensorsComponent;
import com.ea.ironmonkey.components.SplashScreenComponent;
import com.ea.rwfilesystem.rwfilesystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch, lifecycle, run loop, back and exit, and splash on an arm64 phone whose user allowed the permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UFCMainActivityTest.ShadowGame.class, UFCMainActivityTest.ShadowUFC.class,
        UFCMainActivityTest.ShadowEAIO.class, UFCMainActivityTest.ShadowStorage.class,
        UFCMainActivityTest.ShadowRw.class, UFCMainActivityTest.ShadowAudio.class})
public class UFCMainActivityTest
{
    // Holds engine and component lifecycle calls in arrival order. It is wrapped in
    // synchronizedList so that adds from different threads are serialized.
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
    // Holds the arguments each native startup received. It is never cleared, so it can hold
    // entries from earlier launches in the same JVM, and the assertions only check that an entry
    // is present.
    static final List<String> BRIDGES = Collections.synchronizedList(new ArrayList<String>());
    // These are incremented on the pump thread and read by the test thread, hence atomic. Neither
    // is reset.
    static final AtomicInteger TICKS = new AtomicInteger(), VSYNCS = new AtomicInteger();
    // This is the answer the shadowed NativeAreWeInHomeMenu gives. The back test sets it before
    // each key press.
    static boolean homeMenu;
    // The shadow whose frame calls are counted. It is volatile because the test thread writes it
    // and the pump thread reads it.
    static volatile Object watched;

    // Replaces the native lifecycle, surface and frame entry points of GameActivity with
    // recorders.
    @Implements(GameActivity.class)
    public static class ShadowGame extends ShadowActivity
    {
        @Implementation protected void nativeOnStart() { CALLS.add("start"); }
        @Implementation protected void nativeOnResume() { CALLS.add("resume"); }
        @Implementation protected void nativeOnPause() { CALLS.add("pause"); }
        @Implementation protected void nativeOnStop() { CALLS.add("stop"); }
        @Implementation protected void nativeOnRestart() { CALLS.add("restart"); }
        @Implementation protected void nativeOnDestroy() { CALLS.add("destroy"); }
        @Implementation protected void nativeSurfaceCreated(Surface s, int w, int h) { CALLS.add("surface"); }
        /**
         * The identity check keeps frame calls from any other activity's shadow out of the counts.
         */
        @Implementation protected void nativeOnRunLoopTick() { if (this == watched) TICKS.incrementAndGet(); }
        @Implementation protected void nativeCountMissedVsync(int n) { if (this == watched) VSYNCS.incrementAndGet(); }
    }

    // Extends ShadowGame so that a UFCMainActivity's shadow carries both the engine hooks above
    // and these, and the object shadowOf returns is the one compared with watched.
    @Implements(UFCMainActivity.class)
    public static class ShadowUFC extends ShadowGame
    {
        @Implementation protected boolean NativeAreWeInHomeMenu() { return homeMenu; }
        /**
         * Returns the key unchanged, which is why the exit dialog's title equals its string key.
         */
        @Implementation protected String NativeLocalizeString(String key) { return key; }
        /**
         * Records the call, then defers to ShadowActivity's own implementation.
         */
        @Override @Implementation protected void finishAndRemoveTask() { CALLS.add("remove task"); super.finishAndRemoveTask(); }
    }

    @Implements(EAIO.class)
    public static class ShadowEAIO
    {
        /**
         * Records the files path, then the cache path, separated by spaces.
         */
        @Implementation
        protected static void StartupNativeImpl(AssetManager am, String files, String cache) { BRIDGES.add("EAIO " + files + " " + cache); }
    }

    @Implements(StorageDirectory.class)
    public static class ShadowStorage
    {
        /**
         * Records the internal path, then the external path.
         */
        @Implementation
        protected static void StartupNativeImpl(String internal, String external) { BRIDGES.add("storage " + internal + " " + external); }
    }

    @Implements(rwfilesystem.class)
    public static class ShadowRw
    {
        /**
         * Records only the save path.
         */
        @Implementation protected static void StartupNativeImpl(String save) { BRIDGES.add("rw " + save); }
    }

    @Implements(AndroidEAAudioCore.class)
    public static class ShadowAudio
    {
        /**
         * Records only the channel count; the rate and frame arguments are dropped.
         */
        @Implementation
        protected static void StartupNativeImpl(int channels, int rate, int frames) { BRIDGES.add("audio " + channels); }
    }

    @Before
    public void setUp()
    {
        GameHost.arm64Phone(true);
        // Only CALLS starts empty. BRIDGES, TICKS, VSYNCS, homeMenu and watched keep whatever
        // earlier tests left.
        CALLS.clear();
    }

    @Test
    public void launchBuildsTheGameScreenAndStartsTheEngine()
    {
        ActivityController<UFCMainActivity> controller = GameHost.launch();
        UFCMainActivity activity = controller.get();

        // The game's surface view must be an IsisSurfaceView and must be the same view the layout
        // places under R.id.surfaceview.
        assertTrue(activity.getSurfaceView() instanceof IsisSurfaceView);
        assertSame(activity.getSurfaceView(), activity.findViewById(R.id.surfaceview));
        // The launch must have logged the engine state moving from started to running under this
        // tag.
        assertTrue(logged("osiris-android", "Lifecycle_Started -> Lifecycle_Running"));
        // The launch registers each of these five components in the ComponentManager singleton.
        // The class name labels a failing check.
        for (Class<? extends GameComponent> c : List.of(ScreenOrientationComponent.class, SensorsComponent.class,
                AudioComponent.class, PushnoteComponent.class, SplashScreenComponent.class))
        {
            assertTrue(c.getSimpleName(), ComponentManager.getInstance().hasComponent(c));
        }
        // PushnoteComponent keeps the launched activity.
        assertSame(activity, PushnoteComponent.GetActivity());
        // Each bridge must receive the app's directories: EAIO gets the files and cache dirs,
        // storage gets the files and external files dirs, and rw gets the files dir as its save
        // location.
        String files = activity.getFilesDir().getAbsolutePath();
        assertTrue(BRIDGES.contains("EAIO " + files + " " + activity.getCacheDir().getAbsolutePath()));
        assertTrue(BRIDGES.contains("storage " + files + " " + activity.getExternalFilesDir(null).getAbsolutePath()));
        assertTrue(BRIDGES.contains("rw " + files));
        // once per process, so it may come from an earlier launch in this JVM
        assertTrue(BRIDGES.contains("audio 2"));
        // Right after launch, the splash bitmap is drawn as the surface view's background.
        assertTrue(splashShown(activity));
        GameHost.destroy(controller);
    }

    @Test
    public void lifecycleReachesComponentsThenEngineInOrder()
    {
        // The component is registered before the activity is built, so it sees every callback from
        // the first onStart. Its entries use a c- prefix beside the engine's own.
        ComponentManager.getInstance().add(new GameComponent()
        {
            public void onStart() { CALLS.add("c-start"); }
            public void onResume() { CALLS.add("c-resume"); }
            public void onPause() { CALLS.add("c-pause"); }
            public void onStop() { CALLS.add("c-stop"); }
            public void onRestart() { CALLS.add("c-restart"); }
            public void onDestroy() { CALLS.add("c-destroy"); }
            public void onConfigurationChanged(Configuration c) { CALLS.add("c-config"); }
        });
        // setup() runs create, start and resume while no surface exists yet.
        ActivityController<UFCMainActivity> controller = Robolectric.buildActivity(UFCMainActivity.class).setup();
        // no surface yet: the engine is not told of this pause and stop
        controller.pause().stop();
        // The activity's own lifecycle state still records the stop.
        assertTrue(controller.get().isLifecycleStopped());
        // onRestart is followed by onStart and onResume, so restart, start and resume each reach
        // both the component and the engine.
        controller.restart().resume();
        // From here on a surface exists, and the engine is told of pause and stop.
        GameHost.createSurface(controller.get());
        // night mode turns on: the game handles it itself and is not recreated
        Configuration night = new Configuration(controller.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        // Apart from the component's c-config entry, the expected list has nothing for this
        // change, so the activity is neither torn down nor rebuilt.
        controller.configurationChange(night);
        controller.pause().stop();
        GameHost.destroy(controller);
        assertTrue(controller.get().isDestroyed());
        // Traced step by step: setup gives c-start, start, c-resume and resume. The first pause
        // and stop reach only the component. Restart, start and resume then reach both, followed
        // by the surface. The night change reaches only the component, the second pause and stop
        // reach both, and destroy comes last. At each step the component is called before the
        // engine.
        assertEquals(List.of("c-start", "start", "c-resume", "resume", "c-pause", "c-stop", "c-restart", "restart",
                "c-start", "start", "c-resume", "resume", "surface", "c-config", "c-pause", "pause", "c-stop", "stop",
                "c-destroy", "destroy"), CALLS);
    }

    @Test
    public void runLoopTicksOnceTheSurfaceIsValid()
    {
        // The activity is built directly, and no surface is created yet.
        ActivityController<UFCMainActivity> controller = Robolectric.buildActivity(UFCMainActivity.class).setup();
        // From here the shadow counts this activity's frame calls.
        watched = shadowOf(controller.get());
        // Frames arrive even without a surface, and at least three are reported as missed vsyncs.
        frames(() -> VSYNCS.get() >= 3);
        // Without a surface, none of those frames reached the run loop tick.
        assertEquals(0, TICKS.get());
        GameHost.createSurface(controller.get());
        // Once the surface is valid the loop ticks. frames() fails the test after 10 s if it never
        // does.
        frames(() -> TICKS.get() > 0);
        GameHost.destroy(controller);
    }

    @Test
    public void backAndExitDialog() throws Exception
    {
        ActivityController<UFCMainActivity> controller = GameHost.launch();
        UFCMainActivity activity = controller.get();
        // Outside the home menu, back keeps the game in front and the task is not moved to the
        // back.
        homeMenu = false;
        pressBack(activity);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // In the home menu, back sends the task to the background instead.
        homeMenu = true;
        pressBack(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // the engine calls it by JNI
        java.lang.reflect.Method confirm = UFCMainActivity.class.getDeclaredMethod("ShowConfirmExitDialog");
        // The method is not public, so reflection opens it.
        confirm.setAccessible(true);
        confirm.invoke(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OS_Confirm_Exit_App_Title", shadowOf(dialog).getTitle().toString());
        // After the looper runs the click's posted work, the negative button has closed the dialog
        // and the game keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        confirm.invoke(activity);
        // Each call builds a new dialog rather than showing the old one again.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        // The positive button ends the activity through finishAndRemoveTask, which the shadow
        // records.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(CALLS.contains("remove task"));
        GameHost.destroy(controller);

        // ExitActivity is finishing as soon as its setup completes.
        assertTrue(Robolectric.buildActivity(ExitActivity.class).setup().get().isFinishing());
    }

    /** The phone's back key, as its navigation bar sends it. */
    static void pressBack(UFCMainActivity activity)
    {
        // Sends the down half, then the up half, of one press through dispatchKeyEvent.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
        {
            // Zero times, repeat count, meta state, scan code and flags, with the VIRTUAL_KEYBOARD
            // device and keyboard source, describe a soft navigation key rather than a physical
            // one.
            activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
        }
    }

    @Test
    public void splashOnSurfaceAndSplashDialog() throws InterruptedException
    {
        ActivityController<UFCMainActivity> controller = GameHost.launch();
        UFCMainActivity activity = controller.get();
        // Splash changes are posted to the main looper, so each one is checked only after idling
        // it.
        SplashScreenComponent.SetSplashEnabled(false);
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSurfaceView().getBackground());
        SplashScreenComponent.SetSplashEnabled(true);
        shadowOf(getMainLooper()).idle();
        assertTrue(splashShown(activity));
        // The static HideSplashScreen clears the background in the same posted way.
        UFCMainActivity.HideSplashScreen();
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSurfaceView().getBackground());

        // SplashScreen shows its own dialog, which is a separate path from the surface background.
        SplashScreen.CreateInstance(activity);
        SplashScreen.ShowSplashScreen();
        shadowOf(getMainLooper()).idle();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        SplashScreen.HideSplashScreen();
        shadowOf(getMainLooper()).idle();
        assertFalse(splash.isShowing());

        // The engine's thread hides the splash right after showing it, before the show has run.
        Thread engine = new Thread(() -> { SplashScreen.ShowSplashScreen(); SplashScreen.HideSplashScreen(); });
        // join lets both calls finish on the engine thread before the main looper runs any of
        // their posted work.
        engine.start();
        engine.join();
        shadowOf(getMainLooper()).idle();
        // The later hide wins over the show that was still pending.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        GameHost.destroy(controller);
    }

    static boolean splashShown(GameActivity activity)
    {
        // A null background means no splash.
        android.graphics.drawable.Drawable bg = activity.getSurfaceView().getBackground();
        // Any non-null background must be a BitmapDrawable, or the cast throws. The resource id
        // the bitmap was decoded from identifies the splash.
        return bg != null && shadowOf(((BitmapDrawable) bg).getBitmap()).getCreatedFromResId() == R.drawable.splash;
    }

    static boolean logged(String tag, String text)
    {
        // Looks for a substring in each message logged under the tag, and returns false if there
        // is none.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            if (item.msg.contains(text))
            {
                return true;
            }
        }
        return false;
    }

    /** Lets the clock bring frames to the pump thread until the condition holds (10 s at most). */
    static void frames(BooleanSupplier until)
    {
        // The deadline uses the wall clock, which is separate from the emulated clock advanced
        // below.
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before each frame, so a condition that already holds costs no
        // frames.
        while (!until.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each turn is one frame at about 60 Hz. For example, three missed vsyncs take at
            // least three turns, or 48 ms of emulated time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try
            {
                // A short real sleep gives the pump thread a chance to react to the advanced
                // clock.
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                // An interruption fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
