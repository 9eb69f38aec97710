/*
 * Connects the soft keyboard to native text input. Committed text, backspaces and key-up
 * characters are passed as strings to nativeOnTextInput, the editor action calls
 * nativeOnTextDismiss, and key presses are also forwarded to the hosting Activity's onKeyDown and
 * onKeyUp. On Ice Cream Sandwich and later it supplies its own editable buffer that is refilled
 * whenever it becomes empty, so IMEs keep having text to delete and keep reporting backspaces.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class KeyboardInputConnection extends BaseInputConnection
{
    private static final String TAG = "osiris-android-textinput";
    /**
     * Created lazily by getEditable and reused by every later call.
     */
    Editable myEditable = null;
    private View m_View = null;

    // The editable always keeps one placeholder character ("/"), so the IME
    // always has something to delete and keeps sending backspaces.
    private static CharSequence ONE_UNPROCESSED_CHARACTER = "/";

    public KeyboardInputConnection(View targetView)
    {
        super(targetView, true); // important that 'fullEditor' is TRUE
        m_View = targetView;
    }

    @Override
    public Editable getEditable() {
        // Below Ice Cream Sandwich the base class editable is used, and the placeholder scheme
        // does not apply.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            if ( myEditable == null ) {
                myEditable = new EditableAccomodatingLatinIMETypeNullIssues( ONE_UNPROCESSED_CHARACTER );
                Selection.setSelection ( myEditable, 1 );
            } else {
                int myEditableLength = myEditable.length ();
                // If the buffer was emptied, the placeholder is put back and the cursor is placed
                // after it, at index 1, so a backspace from the IME has a character to remove.
                if ( myEditableLength == 0 ) {
                    myEditable.append ( ONE_UNPROCESSED_CHARACTER );
                    Selection.setSelection ( myEditable, 1 );
                }
            }
            return myEditable;
        } else {
            return super.getEditable ();
        }
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength)
    {
        Log.v(TAG, "deleteSurroundingText(" + leftLength + ", " + rightLength + ")");

        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Some keyboards send deleteSurroundingText(1, 0) instead of a
            // normal DEL keypress. Translate it into a normal DEL keypress.
            if (leftLength == 1 && rightLength == 0)
            {
                // The backspace reaches native code here. The DEL events below are sent with the
                // base class sendKeyEvent, bypassing this class's override, so this class does not
                // send a second \b for them.
                this.nativeOnTextInput("\b");
                rc = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            else
            {
                // Any other span, such as (2, 0) or (0, 1), uses the default editing of the buffer
                // and sends nothing to native code.
                rc = super.deleteSurroundingText(leftLength, rightLength);
            }
        }
        else
        {
            rc = super.deleteSurroundingText(leftLength, rightLength);
        }
        return rc;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition)
    {
        Log.v(TAG, "commitText(length=" + text.length() + ")");
        // The whole committed string goes to native code before the base class writes it into the
        // editable, where the replace override below shrinks the buffer to just the new text.
        this.nativeOnTextInput(text.toString());
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean performEditorAction(int actionCode)
    {
        Log.v(TAG, "performEditorAction(" + actionCode + ")");
        // Every action code, not only Done, dismisses native text input and is reported as
        // handled.
        this.nativeOnTextDismiss();
        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();

        // Each key-down, including DEL, is only forwarded to the Activity; text is sent on key-up.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if ((m_View != null) && (m_View.getContext() != null))
            {
                if (m_View.getContext() instanceof Activity)
                {
                    // our game activity captures the back key directly, so forward key down events...
                    ((Activity)m_View.getContext()).onKeyDown(keyCode, event);
                }
            }
        }
        else if( event.getAction() == KeyEvent.ACTION_UP )
        {
            // DEL on key-up becomes a \b for native code and, unlike other keys, is not forwarded
            // to the Activity's onKeyUp.
            if (keyCode == KeyEvent.KEYCODE_DEL)
            {
                this.nativeOnTextInput("\b");
            }
            else
            {
                // Forward any valid character codepoints
                char unicodeChar = (char)event.getUnicodeChar();
                // getUnicodeChar returns 0 for keys that produce no character, such as arrows, so
                // those send no text but are still forwarded below.
                if (unicodeChar != 0)
                {
                    String StringToAppend = unicodeChar +"";
                    this.nativeOnTextInput(StringToAppend);
                }

                if ((m_View != null) && (m_View.getContext() != null))
                {
                    if (m_View.getContext() instanceof Activity)
                    {
                        // our game activity captures the back key directly, so forward key up events...
                        ((Activity)m_View.getContext()).onKeyUp(keyCode, event);
                    }
                }
            }
        }

        // Returns true for every event, so the caller treats each one as handled.
        return true;
    }

    /**
     * Keeps the buffer from growing: any insertion replaces the whole content with just the
     * inserted text, and any pure deletion resets it to the single placeholder. With the buffer
     * "/" and the cursor at 1, a commit of "ab" reaches replace(1, 1, "ab", 0, 2), so end > start
     * and the buffer becomes "ab"; a later backspace reaches replace(1, 2, "", 0, 0), and the
     * buffer goes back to "/".
     */
    private class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder {
        EditableAccomodatingLatinIMETypeNullIssues ( CharSequence source ) { super ( source ); }
        @Override public SpannableStringBuilder replace ( int st, int en, CharSequence source, int start, int end ) {
            SpannableStringBuilder ret;
            if ( end > start ) {
                // New text arrives: drop the whole buffer and keep only the replacement text.
                super.replace( 0, length (), "", 0, 0);

                ret = super.replace( 0, 0, source, start, end);

            } else {
                if ( en > st ) {
                    // A deletion: reset the buffer back to the single placeholder character.
                    super.replace( 0, length (), "", 0, 0);
                    ret = super.replace( 0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);
                } else {
                    // An empty replacement over an empty range changes no text and is passed
                    // through unchanged.
                    ret = super.replace( st, en, source, start, end );
                }
            }
            return ret;
        }
    }

    /**
     * Implemented in native code; it receives committed text, a single \b for a backspace, or a
     * one-character string from a key-up.
     */
    public native void nativeOnTextInput(String text);
    public native void nativeOnTextDismiss();
}
