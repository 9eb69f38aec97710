/*
 * Lets callers on any thread drive a TextInputView by posting every setter and focus change to the
 * activity's UI thread. The view itself is created and placed beside the activity's surface view
 * in a task posted from the constructor. The text is mirrored in a volatile field, updated both by
 * setTextS and by each change report, so getTextS never touches the view. Events from the view
 * come back through getEventsBridge and go to three native methods, with the changed text passed
 * as UTF-8 bytes.
 */
package com.ea.ironmonkey.textinputview;

import android.view.ViewGroup;

import com.ea.ironmonkey.GameActivity;

import java.nio.charset.Charset;

import proguard.annotation.Keep;

@Keep
public class TextInputViewUiBridge implements ITextInputView {
    /**
     * Null until the constructor's posted task runs. getBounds and hasFocus check for null, while
     * posted tasks use the view directly and rely on running after the creation task.
     */
    private volatile TextInputView view;
    private final GameActivity activity;
    /**
     * Mirror of the field's text that any thread can read.
     */
    private volatile String text = "";

    private static final String TAG = "osiris-android-textinput";

    @Keep
    @SuppressWarnings("unused")
    public static final ITextInputView createInstance() {
        // Static factory with no arguments, bound to the activity returned by
        // GameActivity.GetInstance.
        return new TextInputViewUiBridge(GameActivity.GetInstance());
    }

    TextInputViewUiBridge(final GameActivity activity) {
        this.activity = activity;
        _runOnUiThread(new Runnable() {
            public void run() {
                view = new TextInputView(activity, getEventsBridge());
                // Added to the surface view's parent, so the field sits in the same container as
                // the game surface.
                ViewGroup parent = (ViewGroup)activity.getSurfaceView().getParent();
                view.addViewToParent(parent);
            }
        });
    }

    /**
     * Removing the view triggers its detach hook, which unregisters its lifecycle callbacks, so
     * pausing the activity no longer ends editing.
     */
    public void destroy() {
        _runOnUiThread(new Runnable() {
            public void run() { view.removeViewFromParent(); }
        });
    }

    @Override
    public void setBounds(final int x, final int y, final int width, final int height) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.setBounds(x, y, width, height);
            };
        });
    }

    @Override
    public int[] getBounds() {
        // Before the view exists this returns a new zero rectangle; after that it returns the
        // view's live array, read off the UI thread.
        return (view != null) ? view.getBounds() : new int[] {0,0,0,0};
    }

    @Override
    public void setTextS(final String text) {
        // Stored before posting, so getTextS returns the new text at once. With a max length of 3,
        // setTextS("abcdef") reads back "abcdef" until the UI task runs; the change report then
        // stores "abc".
        this.text = text;
        _runOnUiThread(new Runnable() {
            public void run() {
                view.setTextS(text);
            }
        });
    }

    @Override
    public String getTextS() {
        return text;
    }

    @Override
    public void setPrompt(final String prompt) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.setPrompt(prompt);
            }
        });
    }

    @Override
    public void setTextColor(final int color) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.setTextColor(color);
            }
        });
    }

    @Override
    public void setTextSize(final float textSize) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.setTextSize(textSize);
            }
        });
    }

    @Override
    public void setStyle(final int style) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.setStyle(style);
            }
        });
    }

    @Override
    public void focus() {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.focus();
            }
        });
    }

    @Override
    public boolean hasFocus() {
        // Reads focus straight from the view, off the UI thread; returns false before the view
        // exists.
        return (view != null) ? view.hasFocus() : false;
    }

    @Override
    public void unfocus() {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.unfocus();
            }
        });
    }

    @Override
    public void enableAutoCorrect(final boolean enable) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.enableAutoCorrect(enable);
            }
        });
    }

    @Override
    public void enableAutoCapitalization(final boolean enable) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.enableAutoCapitalization(enable);
            }
        });
    }

    @Override
    public void setVisible(final boolean visible) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.setVisible(visible);
            }
        });
    }

    @Override
    public void setMaxLength(final int nLength) {
        _runOnUiThread(new Runnable() {
            public void run() {
                view.setMaxLength(nLength);
            }
        });
    }

    protected ITextInputViewEvents getEventsBridge() {
        return new ITextInputViewEvents() {

            public void OnTextChanged(String text) {
                TextInputViewUiBridge.this.text = text;
                // Updates the mirror before calling native code. Non-ASCII characters take several
                // UTF-8 bytes, so "é" arrives as two bytes.
                TextInputViewUiBridge.this.OnTextChanged(text.getBytes(Charset.forName("UTF-8")));
            }

            public void OnTextEditFinished() {
                TextInputViewUiBridge.this.OnTextEditFinished();
            }

            public void OnTextFocusEvent() {
                TextInputViewUiBridge.this.OnTextFocusEvent();
            }
        };
    }

    /**
     * Activity.runOnUiThread runs the task at once when called on the UI thread and queues it
     * otherwise.
     */
    protected final void _runOnUiThread(Runnable r) {
        activity.runOnUiThread(r);
    }

    /**
     * Native callbacks, invoked on the UI thread where the view's listeners fire.
     */
    private native void OnTextChanged(byte textS[]);
    private native void OnTextEditFinished();
    private native void OnTextFocusEvent();
}
