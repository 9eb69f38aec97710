/*
 * Turns one game controller's motion and key events into bit flags and dead-zone-filtered axis
 * values. It keeps a current and a previous snapshot so callers can compare frames. processEvent
 * fills the current axes and getDpadState records the current hat flags. updateState then copies
 * both into the previous snapshot, so it belongs after the frame's changes have been read. The
 * button and axis masks are separate flag sets that reuse the same low bits.
 */
package com.ea.ironmonkey;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class GameController {
    private static final String TAG = "osiris-android";

    /**
     * Returns a mask with only the given bit set; for example, BIT(12) is 4096.
     */
    private static final int BIT(final int bit) {
        return (1 << bit);
    }

    public static final int BUTTON_DPAD_UP = BIT(0);
    public static final int BUTTON_DPAD_DOWN = BIT(1);
    public static final int BUTTON_DPAD_LEFT = BIT(2);
    public static final int BUTTON_DPAD_RIGHT = BIT(3);

    public static final int BUTTON_START = BIT(4);
    public static final int BUTTON_BACK = BIT(5);

    public static final int BUTTON_LEFT_THUMB = BIT(6);
    public static final int BUTTON_RIGHT_THUMB = BIT(7);

    public static final int BUTTON_LEFT_SHOULDER = BIT(8);
    public static final int BUTTON_RIGHT_SHOULDER = BIT(9);

    public static final int BUTTON_A = BIT(12);
    public static final int BUTTON_B = BIT(13);
    public static final int BUTTON_X = BIT(14);
    public static final int BUTTON_Y = BIT(15);

    /**
     * The axis masks overlap the button masks in value, so the two are only meaningful as separate
     * flag words.
     */
    public static final int AXIS_X = BIT(0);
    public static final int AXIS_Y = BIT(1);
    public static final int AXIS_Z = BIT(2);
    public static final int AXIS_RZ = BIT(3);
    public static final int AXIS_LTRIGGER = BIT(4);
    public static final int AXIS_RTRIGGER = BIT(5);

    /**
     * Absolute values up to 0.05 count as rest.
     */
    public static final float DEAD_ZONE = 0.05f;

    private int m_ControllerIndex;

    private int m_CurrentDpadState = 0;
    private int m_PreviousDpadState = 0;

    /**
     * Both snapshots are created once and refilled in place, so a reference obtained from
     * getCurrentState sees later updates.
     */
    private State m_CurrentState;
    private State m_PreviousState;

    public class State {
        public float axisX;
        public float axisY;
        public float axisZ;
        public float axisRZ;
        public float axisLTrigger;
        public float axisRTrigger;
    }

    public GameController(final int controllerIndex) {
        m_ControllerIndex = controllerIndex;
        m_CurrentState = new State();
        m_PreviousState = new State();
    }

    public void processEvent(final MotionEvent event) {
        // Each axis passes through filterDeadZone, so small stick drift reads as exactly 0.
        m_CurrentState.axisX = filterDeadZone(event.getAxisValue(MotionEvent.AXIS_X));
        m_CurrentState.axisY = filterDeadZone(event.getAxisValue(MotionEvent.AXIS_Y));
        m_CurrentState.axisZ = filterDeadZone(event.getAxisValue(MotionEvent.AXIS_Z));
        m_CurrentState.axisRZ = filterDeadZone(event.getAxisValue(MotionEvent.AXIS_RZ));
        m_CurrentState.axisLTrigger = filterDeadZone(event.getAxisValue(MotionEvent.AXIS_LTRIGGER));
        m_CurrentState.axisRTrigger = filterDeadZone(event.getAxisValue(MotionEvent.AXIS_RTRIGGER));
    }
	
    public int getDpadState(final MotionEvent event) {
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

        int flags = 0;
        // The hat reads from -1 to 1 on each axis and counts as pressed past half. Horizontal and
        // vertical can combine; for example, x = -1 and y = 1 give LEFT | DOWN = 4 | 2 = 6.
        if (x < -0.5f) {
            flags = BUTTON_DPAD_LEFT;
        } else if (x > 0.5f) {
            flags = BUTTON_DPAD_RIGHT;
        }

        if (y < -0.5f) {
            flags |= BUTTON_DPAD_UP;
        } else if (y > 0.5f) {
            flags |= BUTTON_DPAD_DOWN;
        }

        // Stored so that updateState can move it into the previous state.
        m_CurrentDpadState = flags;

        return flags;
    }

    public int getPreviousDpadState() {
        return m_PreviousDpadState;
    }

    public int getKeyCode(final int keycode) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return BUTTON_LEFT_THUMB;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return BUTTON_RIGHT_THUMB;
            case KeyEvent.KEYCODE_BUTTON_START:
                return BUTTON_START;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return BUTTON_BACK;
            case KeyEvent.KEYCODE_BUTTON_L1:
                return BUTTON_LEFT_SHOULDER;
            case KeyEvent.KEYCODE_BUTTON_R1:
                return BUTTON_RIGHT_SHOULDER;
            case KeyEvent.KEYCODE_BUTTON_A:
                return BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_B:
                return BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_X:
                return BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return BUTTON_Y;
        }
        // Keys without a mapping, including the D-pad keys, give 0.
        return 0;
    }

    public State getCurrentState() {
        return m_CurrentState;
    }

    public State getPreviousState() {
        return m_PreviousState;
    }

    public void updateState() {
        // The field-by-field copy keeps the two snapshots as separate objects.
        m_PreviousState.axisX = m_CurrentState.axisX;
        m_PreviousState.axisY = m_CurrentState.axisY;
        m_PreviousState.axisZ = m_CurrentState.axisZ;
        m_PreviousState.axisRZ = m_CurrentState.axisRZ;
        m_PreviousState.axisLTrigger = m_CurrentState.axisLTrigger;
        m_PreviousState.axisRTrigger = m_CurrentState.axisRTrigger;

        m_PreviousDpadState = m_CurrentDpadState;
    }

    public float filterDeadZone(float axisValue) {
        // For example, 0.03 and -0.05 become 0, while -0.2 passes through unchanged.
        return (Math.abs(axisValue) > DEAD_ZONE) ? axisValue : 0.0f;
    }

    public int getControllerIndex() {
        return m_ControllerIndex;
    }
}
