/*
 * Single-line EditText laid over the game's layout that reports every edit, the end of editing and
 * keyboard focus to the events object given at construction. Editing ends with unfocus followed by
 * OnTextEditFinished on four triggers: the IME Done action, Enter going down, Back coming up
 * before the keyboard sees it, or the owning activity pausing. The pause trigger works only while
 * the view is attached, because the view registers for activity lifecycle callbacks on attach and
 * unregisters on detach. The last requested rectangle is kept in a four-int array so that
 * unchanged calls to setBounds do no layout work.
 */
package com.ea.ironmonkey.textinputview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ea.ironmonkey.GameActivity;

public class TextInputView extends EditText implements ITextInputView, Application.ActivityLifecycleCallbacks {
    private final ITextInputViewEvents textViewEvents;
    private final GameActivity gameActivity;
    /**
     * Last applied x, y, width and height; all zero at first, so a first setBounds(0, 0, 0, 0)
     * builds no layout params.
     */
    private final int[] bounds = new int[4];

    private static final String TAG = "osiris-android-textinput";

    // For HideUnderSoftKeyboard
    public static boolean hideUnderSoftKeyboard = false;
    /**
     * Fraction of the parent's height: with a parent 1000 px high the limit is 750, so y 800 is
     * moved to 0 and made transparent, while y 700 stays and is shown.
     */
    public static float hideUnderSoftKeyboardThreshold = 0.75f;

    TextInputView(final GameActivity activity, final ITextInputViewEvents eventsContainer) {
        super(activity);

        gameActivity = activity;
        textViewEvents = eventsContainer;

        setFocusable(true);
        setFocusableInTouchMode(true);
        // With no background and zero padding, the text fills exactly the rectangle given to
        // setBounds.
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
        // Stops the keyboard from opening a full-screen extract editor, so the field itself stays
        // visible while the user types.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setSingleLine();

        this.addTextChangedListener(new TextWatcher()
        {
            // Reports the whole current text after each change, not just the changed range.
            public void afterTextChanged(Editable s) {
                eventsContainer.OnTextChanged(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Soft keyboard pressed done
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    unfocus();
                    eventsContainer.OnTextEditFinished();
                    // Returning true marks Done as handled; every other action falls through to
                    // the default handling.
                    return true;
                }

                return false;
            }
        };

        setOnEditorActionListener(editorListener);

        // Enter finishes editing on key down; tab is consumed without further action
                setOnKeyListener(new OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                                    unfocus();
                                    eventsContainer.OnTextEditFinished();
                                }
                                return true;

                            // Returning false leaves Back to other handlers; onKeyPreIme below
                            // already consumes Back before the keyboard sees it.
                            case KeyEvent.KEYCODE_BACK:
                                return false;		// let parent handle

                            case KeyEvent.KEYCODE_TAB:
                                return true;

                            default:
                                break;
                        }
                        return false;
                    }
                });


    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        // While registered, the application holds a reference to this view, so detaching must
        // unregister it.
        if (gameActivity != null) {
            gameActivity.getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    protected void onDetachedFromWindow () {
        if (gameActivity != null) {
            gameActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // First capture any back buttons here & dismiss keyboard, fire off ends. Both the down and
        // the up are consumed; only the up ends editing, so one press reports once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                unfocus();
                textViewEvents.OnTextEditFinished();
            }
            return true;
        }

        return false;
    }


    /**
     * Adds the view with the parent's default layout params; setBounds supplies RelativeLayout
     * params only once a parent exists.
     */
    public void addViewToParent(ViewGroup parent) {
        parent.addView(this);
    }

    /**
     * Does nothing when the view has no parent.
     */
    public void removeViewFromParent() {
        ViewGroup parent = (ViewGroup)this.getParent();
        if (parent != null)
            parent.removeView(this);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {

        // Alpha is set on every call, even when the rectangle itself does not change.
        if (hideUnderSoftKeyboard) {
            // Positions low enough to be covered by the soft keyboard are moved to the top and made transparent
            if (getParent() != null && y > ((ViewGroup)getParent()).getHeight() * hideUnderSoftKeyboardThreshold) {
                // The stored top becomes 0, not the requested y, so moving between two hidden
                // positions counts as no change when x, width and height match.
                y = 0;
                setAlpha(0);
            } else {
                // Otherwise display
                setAlpha(1);
            }
        }

        // If the view isn't actually moving then no need to update
        if (x != bounds[0] || y != bounds[1] || width != bounds[2] || height != bounds[3]) {

            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = width;
            bounds[3] = height;

            // Without a parent, only the stored bounds change, and a later call with the same
            // values is skipped by the check above. The rectangle is therefore not applied until a
            // different one arrives.
            if (getParent() != null) {
                // Left and top margins measured from the parent's top-left corner give the
                // absolute pixel position.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public int[] getBounds() {
        // Returns the live array, not a copy, so callers see later updates.
        return bounds;
    }

    @Override
    public void setTextS(String textS) {
        // setText fires the TextWatcher, so text set in code also reaches OnTextChanged.
        setText(textS);
        // Puts the caret after the text the view holds, which the max length may have cut.
        setSelection(getText().length());
    }

    @Override
    public String getTextS() {
        return getText().toString();
    }

    @Override
    public void setPrompt(String prompt) {
        setHint(prompt);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    @Override
    public void setTextSize(float textSize) {
        DisplayMetrics metrics = new DisplayMetrics();
        gameActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Divides by scaledDensity and applies the result in points: a textSize of 32 with
        // scaledDensity 2 becomes 16 pt.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize / metrics.scaledDensity);
    }

    @Override
    public void setStyle(int style) {

        // setInputType replaces the whole value, so any autocorrect, capitalization or
        // no-suggestion flags set earlier are dropped. Call setStyle before those setters.
        switch (style) {
            case TextInputStyleNumeric:
                setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    @Override
    public void focus() {
        // When the view already has focus nothing happens, so OnTextFocusEvent is not sent a
        // second time.
        if (!hasFocus()) {
            boolean didReceiveFocus = requestFocus();
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks for the keyboard however focus was gained. OnTextFocusEvent fires
            // only when the manager reports the keyboard shown, whether or not requestFocus
            // succeeded.
            boolean didShowSoftInput = imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);

            Log.v(TAG, "focus, didShowSoftInput:'" + Boolean.toString(didShowSoftInput) + "' didReceiveFocus: '" + Boolean.toString(didReceiveFocus) + "'");

            if (didShowSoftInput) {
                textViewEvents.OnTextFocusEvent();
            }
        }
    }

    @Override
    public void unfocus() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide result is only logged; focus is cleared either way.
        boolean didHideSoftInput = imm.hideSoftInputFromWindow(getWindowToken(), 0);

        Log.v(TAG, "unfocus didHideSoftInput: " + Boolean.toString(didHideSoftInput));

        clearFocus();
    }

    @Override
    public void enableAutoCorrect(boolean enable) {
        // Reads, changes and writes back the input type, keeping the class and the other flags.
        // For example, TYPE_CLASS_TEXT with autocorrect on becomes TYPE_CLASS_TEXT |
        // TYPE_TEXT_FLAG_AUTO_CORRECT, and turning it off clears only that bit.
        int options = getInputType();

        if (enable) {
            options |= android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        } else {
            options &= ~android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        setInputType(options);
    }

    @Override
    public void enableAutoCapitalization(boolean enable) {
        // Uses the same read, change and write as enableAutoCorrect, but with the flag that
        // capitalizes the first letter of each word.
        int options = getInputType();

        if (enable) {
            options |= android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        } else {
            options &= ~android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }

        setInputType(options);
    }

    @Override
    public void setVisible(boolean visible) {
        // GONE also removes the view from layout, rather than just hiding it.
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setMaxLength(int nLength) {
        // A negative length removes every filter, but it does not clear a no-suggestions flag
        // added by an earlier call. Zero installs a filter that accepts no characters.
        if(nLength < 0) {
            setFilters(new InputFilter[0]);
        } else {
            int myInputType = getInputType();
            InputFilter filter = new InputFilter.LengthFilter(nLength);
            setFilters(new InputFilter[]{filter});
            // ORs no-suggestions into the input type read before the filters changed, keeping its
            // other flags.
            setInputType(myInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }


    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the owning activity's pause ends editing; pauses of other activities in the same
        // application are ignored.
        if (activity == gameActivity) {
            unfocus();
            textViewEvents.OnTextEditFinished();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Runs on every touch event, including moves and releases; focus returns early when the
        // view is already focused.
        focus();
        return super.onTouchEvent(event);
    }

}
