/*
 * Drives a launched game through Robolectric and checks what reaches the engine. Six shadows
 * replace native entry points of the activity, InputMan, the pairing server, the keyboard
 * connection, the text bridge and the accessibility wrapper; the first five append a short string
 * to the shared calls list, and the sixth returns a chosen element for hit tests. Each test
 * launches a fresh activity and clears that list. It then feeds touch, key, joystick, device, IME,
 * text-field or accessibility input through normal Android dispatch and compares the recorded
 * strings in order.
 */
package com.ea.ironmonkey;

import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ea.EAControllerUserPairing.EAControllerUserPairingServer;
import com.ea.InputMan.InputMan;
import com.ea.gp.easportsufc2beta.GameHost;
import com.ea.gp.easportsufc2beta.UFCMainActivity;
import com.ea.ironmonkey.textinputview.ITextInputView;
import com.ea.ironmonkey.textinputview.TextInputViewUiBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Touches, keys, gamepads, the soft keyboard, the text field and accessibility. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InputTest.Game.class, InputTest.Man.class, InputTest.Pairing.class, InputTest.Ime.class,
        InputTest.Field.class, InputTest.Wrapper.class})
public class InputTest
{
    // Shared by every shadow and read by the tests in call order; it is static, so launch clears
    // it after the activity starts and only each test's own events are compared.
    static final List<String> calls = new ArrayList<>();

    // Replaces GameActivity's native input calls; the scan code and, for buttons, the repeat count
    // are left out of the record, so expectations depend only on action, ids, keys and positions.
    @Implements(GameActivity.class)
    public static class Game extends ShadowActivity
    {
        @Implementation protected void nativeTouchEvent(SurfaceView v, int action, int id, float x, float y) { calls.add("touch " + action + " " + id + " " + x + " " + y); }
        @Implementation protected void nativeOnPhysicalKeyDown(int key, int scan, int repeat) { calls.add("down " + key + " " + repeat); }
        @Implementation protected void nativeOnPhysicalKeyUp(int key, int scan) { calls.add("up " + key); }
        @Implementation protected void nativeOnGameControllerMotion(int pad, int axes, float x, float y) { calls.add("axes " + pad + " " + axes + " " + x + " " + y); }
        @Implementation protected void nativeOnGameControllerButton(int pad, int button, int repeat, boolean pressed) { calls.add("button " + pad + " " + button + " " + pressed); }
        @Implementation protected void nativeOnKeyboardHeightChanged(int height) { calls.add("keyboard " + height); }
    }

    // The player and source arguments are not recorded, and a motion records only the device and
    // the raw axis values as they arrive, before any dead zone.
    @Implements(InputMan.class)
    public static class Man
    {
        @Implementation protected void nativeKeyEvent(int player, int device, int source, int action, int key) { calls.add("im key " + device + " " + action + " " + key); }
        @Implementation protected void nativeMotionEvent(int player, int device, int source, int action, int[] axes, float[] values) { calls.add("im motion " + device + " " + Arrays.toString(values)); }
    }

    // The pairing server's hooks are static, so they are shadowed as static methods.
    @Implements(EAControllerUserPairingServer.class)
    public static class Pairing
    {
        @Implementation protected static void EACUP_OnDeviceAdded(int id, int sources) { calls.add("added " + id + " " + sources); }
        @Implementation protected static void EACUP_OnDeviceRemoved(int id) { calls.add("removed " + id); }
    }

    @Implements(KeyboardInputConnection.class)
    public static class Ime
    {
        @Implementation protected void nativeOnTextInput(String text) { calls.add("text " + text); }
        @Implementation protected void nativeOnTextDismiss() { calls.add("dismiss"); }
    }

    @Implements(TextInputViewUiBridge.class)
    public static class Field
    {
        /**
         * Decodes the UTF-8 bytes the bridge sends, so a test can compare plain strings such as
         * hé.
         */
        @Implementation protected void OnTextChanged(byte[] text) { calls.add("changed " + new String(text, StandardCharsets.UTF_8)); }
        @Implementation protected void OnTextEditFinished() { calls.add("finished"); }
        @Implementation protected void OnTextFocusEvent() { calls.add("focus"); }
    }

    @Implements(AccessibilityWrapper.class)
    public static class Wrapper
    {
        /**
         * Returned for any hit test whatever the coordinates; null until a test sets it, and it
         * keeps its value afterwards because it is static.
         */
        static OsirisAccessibilityInfo hit;
        @Implementation protected OsirisAccessibilityInfo GetAccessibilityElementAt(int x, int y) { return hit; }
    }

    ActivityController<UFCMainActivity> controller;
    UFCMainActivity game;

    @Before
    public void launch()
    {
        GameHost.arm64Phone(true);
        controller = GameHost.launch();
        game = controller.get();
        // Launching already calls into the shadows; clearing afterwards keeps those calls out of
        // every test's expected list.
        calls.clear();
    }

    @After
    public void end()
    {
        GameHost.destroy(controller);
    }

    static MotionEvent touch(int action, float... xy)
    {
        // One pointer per (x, y) pair; an odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids start at 5, so they differ from the indices 0 and 1; touch(ACTION_DOWN,
            // 10, 20) gives pointer id 5 at (10, 20).
            props[i].id = 5 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Device id 0, precision 1 and no meta, button or edge state; only the source marks it as
        // touchscreen input.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A joystick move from device 7 with the given (axis, value) pairs. */
    static MotionEvent stick(float... axisValues)
    {
        // A single pointer's coordinates carry all the axes.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Values come as (axis, value) pairs, with the axis constant passed as a float and cast
        // back; an odd count would read past the end of the array.
        for (int i = 0; i < axisValues.length; i += 2)
        {
            coords[0].setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        // Device id 7 shows up as the device in every im motion and axes string.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    static KeyEvent key(int action, int code, int source)
    {
        // Repeat 0, no meta state, device id 7, scan code 0 and the given source; device 7 is the
        // first number of each im key string and the pad of each button string.
        return new KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, source);
    }

    @Test
    public void touchesReachTheEnginePerPointer()
    {
        SurfaceView surface = game.getSurfaceView();
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // Second finger down: the pointer at index 1 only; a move sends every pointer.
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 10, 20, 30, 40));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        // Actions are recorded masked: ACTION_POINTER_DOWN with index 1 arrives as 5 for pointer
        // id 6 alone, and the move sends action 2 once for id 5 and once for id 6.
        assertEquals(Arrays.asList("touch 0 5 10.0 20.0", "touch 5 6 30.0 40.0",
                "touch 2 5 11.0 21.0", "touch 2 6 31.0 41.0"), calls);
    }

    @Test
    public void keysReachInputManAndTheEngine()
    {
        // Volume up is still forwarded to InputMan and the engine, the first two records, yet
        // returns false, leaving the key unconsumed; Q returns true.
        assertFalse(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, InputDevice.SOURCE_KEYBOARD)));
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, InputDevice.SOURCE_KEYBOARD)));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_DPAD));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, InputDevice.SOURCE_KEYBOARD));
        // A gamepad's buttons are mapped to the controller's bits (A is 1 << 12).
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        // Each key goes to InputMan first (device, action 0 or 1, key code), then to the engine:
        // as a physical key for keyboard and D-pad, or as a controller button for the gamepad,
        // where BUTTON_A (96) becomes bit 4096 with no down or up record.
        assertEquals(Arrays.asList("im key 7 0 24", "down 24 0", "im key 7 0 45", "down 45 0",
                "im key 7 1 19", "up 19", "im key 7 1 51", "up 51", "im key 7 0 96", "button 7 4096 true", "im key 7 1 96", "button 7 4096 false"), calls);
    }

    @Test
    public void gamepadMotionSendsChangedAxisPairsAndDpadEdges()
    {
        // x inside the dead zone reads 0; hat left+down presses DOWN then LEFT.
        game.dispatchGenericMotionEvent(stick(MotionEvent.AXIS_X, 0.04f, MotionEvent.AXIS_Y, 0.5f,
                MotionEvent.AXIS_LTRIGGER, 0.25f, MotionEvent.AXIS_HAT_X, -1, MotionEvent.AXIS_HAT_Y, 1));
        // InputMan gets all eight raw values, 0.04 included, while the engine's first pair carries
        // 0.0 for x; the two button records are the hat's edges, DOWN (2) before LEFT (4).
        assertEquals(Arrays.asList("im motion 7 [0.04, 0.5, 0.0, 0.0, -1.0, 1.0, 0.25, 0.0]",
                "axes 7 3 0.0 0.5", "axes 7 16 0.25 0.25", "button 7 2 true", "button 7 4 true"), calls);
        calls.clear();
        // Unchanged axes are not sent again; only the hat's released LEFT edge is.
        game.dispatchGenericMotionEvent(stick(MotionEvent.AXIS_X, 0.05f, MotionEvent.AXIS_Y, 0.5f,
                MotionEvent.AXIS_LTRIGGER, 0.25f, MotionEvent.AXIS_HAT_Y, 1));
        // Index 0 is the im motion record; x at 0.05 still reads 0 and y and the trigger keep
        // their values, so no axes pair follows, while the missing HAT_X reads 0 and releases LEFT
        // (4).
        assertEquals("button 7 4 false", calls.get(1));
        // Exactly two records: nothing for the still-held DOWN either.
        assertEquals(2, calls.size());
    }

    @Test
    public void controllerAddAndRemoveReachThePairingServer()
    {
        // The system reports devices 8 (already gone when asked) and 9 (a gamepad), then 9's removal.
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
        // The named device gets id 9 and gamepad sources by reflection so the pairing server sees
        // them.
        ReflectionHelpers.setField(pad, "mId", 9);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD);
        // Device 8 is never registered with the input manager, so its lookup fails and its sources
        // are reported as -1.
        devicesChanged(8, 1, 9, 1);
        // Registered after the change notice but before the looper runs, so the lookup of 9 finds
        // it.
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(pad);
        shadowOf(getMainLooper()).idle();
        // The new list keeps only 8, so 9 is reported removed and 8, already known, is not added
        // again.
        devicesChanged(8, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("added 8 -1", "added 9 " + InputDevice.SOURCE_GAMEPAD, "removed 9"), calls);
    }

    static void devicesChanged(int... idAndGeneration)
    {
        // Calls the framework's hidden device-change callback with a flat array of (id,
        // generation) pairs, as the system service would deliver them.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
                ClassParameter.from(int[].class, idAndGeneration));
    }

    @Test
    public void softKeyboardSendsTextBackspaceAndDismiss()
    {
        game.showKeyboard();
        // Idling runs what showKeyboard posted before the connection is created.
        shadowOf(getMainLooper()).idle();
        EditorInfo info = new EditorInfo();
        InputConnection ime = game.getSurfaceView().onCreateInputConnection(info);
        // The surface asks the IME for a Done action.
        assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions);
        ime.commitText("hé", 1);
        // Deleting one character before the cursor, and the DEL key-up after it, each reach the
        // engine as a backspace character, \b.
        ime.deleteSurroundingText(1, 0);
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // Done reports a dismiss to the engine; the surface keeps focus and the soft input stays
        // visible, as asserted next.
        ime.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("text hé", "text \b", "text \b", "dismiss"), calls);
        assertTrue(game.getSurfaceView().hasFocus());
        assertTrue(shadowOf(game.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        // The soft keyboard takes 300 of the surface's 470 pixels, then goes away; a layout
        // without a change reports nothing.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        ViewTreeObserver layout = game.getWindow().getDecorView().getViewTreeObserver();
        // 470 - 170 = 300 is reported as the keyboard height.
        display.setHeight(170);
        layout.dispatchOnGlobalLayout();
        // Same height again: nothing is recorded.
        layout.dispatchOnGlobalLayout();
        display.setHeight(470);
        // Back to 470: a height of 0 is recorded.
        layout.dispatchOnGlobalLayout();
        // subList(4, ...) skips the three text records and the dismiss.
        assertEquals(Arrays.asList("keyboard 300", "keyboard 0"), calls.subList(4, calls.size()));
    }

    @Test
    public void textFieldOverTheSurfaceReportsItsTextInUtf8()
    {
        ITextInputView field = TextInputViewUiBridge.createInstance();
        field.setBounds(10, 20, 200, 40);
        field.setPrompt("name");
        field.setStyle(ITextInputView.TextInputStyleNumeric);
        field.setMaxLength(3);
        field.setTextS("hé");
        field.focus();
        // The field's view only exists in the layout after the main looper runs.
        shadowOf(getMainLooper()).idle();
        ViewGroup parent = (ViewGroup) game.getSurfaceView().getParent();
        // The EditText is the last child added to the surface's parent, with setBounds(10, 20,
        // 200, 40) turned into left 10, top 20, width 200 and height 40.
        EditText view = (EditText) parent.getChildAt(parent.getChildCount() - 1);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals("10 20 200 40", at.leftMargin + " " + at.topMargin + " " + at.width + " " + at.height);
        assertEquals("name", view.getHint().toString());
        // Numeric style maps to a number keyboard without suggestions.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, view.getInputType());
        assertTrue(field.hasFocus());
        // The user types past the limit: the engine gets what the field holds.
        view.getText().append("12");
        // Max length 3 clips the appended 12 to 1, so hé1 is both the field's text and the change
        // sent to the engine.
        assertEquals("hé1", field.getTextS());
        // The engine sets a text past the limit: the field keeps what fits, the caret after it.
        field.setTextS("12345");
        shadowOf(getMainLooper()).idle();
        assertEquals("123", field.getTextS());
        // 12345 is cut to 123 and the caret sits at 3, after the last kept character.
        assertEquals(3, view.getSelectionStart());
        // Done on the field drops its focus and reports finished.
        view.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(field.hasFocus());
        // setBounds, setPrompt, setStyle and setMaxLength add no records; only text changes, focus
        // and finish do, in the order they happened.
        assertEquals(Arrays.asList("changed hé", "focus", "changed hé1", "changed 123", "finished"), calls);
    }

    @Test
    public void accessibilityElementsBecomeVirtualViews()
    {
        ShadowAccessibilityManager manager = shadowOf(game.getSystemService(AccessibilityManager.class));
        manager.setEnabled(true);
        // Accessibility and touch exploration are on so the hover and click below produce
        // accessibility events.
        manager.setTouchExplorationEnabled(true);
        IsisSurfaceView surface = (IsisSurfaceView) game.getSurfaceView();
        // The surface's private wrapper is read by reflection so the elements are created on the
        // instance the provider serves.
        AccessibilityWrapper wrapper = ReflectionHelpers.getField(surface, "m_AccessibilityWrapper");
        OsirisAccessibilityInfo play = wrapper.CreateAccessibilityInfo();
        OsirisAccessibilityInfo quit = wrapper.CreateAccessibilityInfo();
        wrapper.UpdateContentDesc(play, "Play");
        // UpdateFrame takes x, y, width and height: (10, 20, 100, 50) becomes bounds (10, 20, 110,
        // 70).
        wrapper.UpdateFrame(play, 10, 20, 100, 50);
        AccessibilityNodeProvider nodes = surface.getAccessibilityNodeProvider();
        // View.NO_ID asks for the host node, whose children are the elements created so far.
        assertEquals(2, nodes.createAccessibilityNodeInfo(View.NO_ID).getChildCount());
        AccessibilityNodeInfo node = nodes.createAccessibilityNodeInfo(play.GetNodeID());
        Rect frame = new Rect();
        node.getBoundsInParent(frame);
        assertEquals("Play", node.getContentDescription());
        assertEquals(new Rect(10, 20, 110, 70), frame);
        // An element with no content description gets the text Default label.
        assertEquals("Default label", nodes.createAccessibilityNodeInfo(quit.GetNodeID()).getText());
        // Hovering over an element enters it; clicking it is reported as a click.
        Wrapper.hit = play;
        // The hover at (50, 40) hits play through the shadowed hit test and sends HOVER_ENTER with
        // play's description.
        surface.dispatchHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 50, 40, 0));
        nodes.performAction(play.GetNodeID(), AccessibilityNodeInfo.ACTION_CLICK, null);
        List<String> sent = new ArrayList<>();
        for (AccessibilityEvent e : manager.getSentAccessibilityEvents())
        {
            sent.add(AccessibilityEvent.eventTypeToString(e.getEventType()) + " " + e.getContentDescription());
        }
        assertEquals(Arrays.asList("TYPE_VIEW_HOVER_ENTER Play", "TYPE_VIEW_CLICKED Play"), sent);
        // Removal answers whether the element was there.
        assertTrue(wrapper.RemoveAccessiblityInfoObj(quit));
        // The first removal finds quit and returns true; the second finds nothing and returns
        // false.
        assertFalse(wrapper.RemoveAccessiblityInfoObj(quit));
        // Only play remains a child of the host node.
        assertEquals(1, nodes.createAccessibilityNodeInfo(View.NO_ID).getChildCount());
    }
}
