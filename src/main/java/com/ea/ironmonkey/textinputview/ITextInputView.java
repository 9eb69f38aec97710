/*
 * Defines the contract for driving one single-line text field: its position, text, prompt, look,
 * input style, keyboard focus, visibility and length limit. A nested callback set carries text
 * changes, the end of editing and focus events back to whoever owns the field.
 */
package com.ea.ironmonkey.textinputview;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public interface ITextInputView {
    /**
     * Style codes for setStyle; TextInputView gives only Numeric its own input type and treats
     * every other code as plain text.
     */
    int TextInputStyleDefault = 0;
    int TextInputStyleEmail = 1;
    int TextInputStyleNumeric = 2;
    int TextInputStylePassword = 3;
    int TextInputStyleURL = 4;

    void setBounds(int left, int top, int width, int height);
    /**
     * Returns left, top, width and height in the order setBounds takes them.
     */
    int[] getBounds();
    void setTextS(String textS);
    String getTextS();
    void setPrompt(String prompt);
    void setTextColor(int color);
    void setTextSize(float textSize);
    void setStyle(int style);
    void focus();
    boolean hasFocus();
    void unfocus();
    void enableAutoCorrect(boolean enable);
    void enableAutoCapitalization(boolean enable);
    void setVisible(boolean visible);
    void setMaxLength(int nLength);

    interface ITextInputViewEvents {
        void OnTextChanged(String textS);
        void OnTextEditFinished();
        void OnTextFocusEvent();
    }
}
