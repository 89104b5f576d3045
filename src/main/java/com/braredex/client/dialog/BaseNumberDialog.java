/*
 * Shared keypad logic for number-entry dialogs. A subclass inflates a layout with the digit and
 * dot buttons, calls setupNumberButtons, and supplies the display text through getDisplay and
 * setDisplay and the entry mode through isFixedDecimalPoint. Each digit or dot press goes through
 * addChar, which edits the current display text and writes it back, while removeChar drops one
 * character. In fixed-decimal mode the text is rebuilt by FixedDecimalPointUtil with two fraction
 * digits; otherwise characters are appended after checks on dots. The stored onEnterNumber
 * callback is left to subclasses to invoke with the result.
 */
package com.braredex.client.dialog;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.braredex.client.R;
import com.braredex.client.calculator.ButtonActionUtil;
import com.braredex.client.calculator.parser.LexAnalyzer;

public abstract class BaseNumberDialog extends DialogFragment implements View.OnClickListener {

    Button button0;
    Button button1;
    Button button2;
    Button button3;
    Button button4;
    Button button5;
    Button button6;
    Button button7;
    Button button8;
    Button button9;
    Button buttonDot;
    OnEnterNumber onEnterNumber;

    /**
     * Subclasses override this and call super first; a view that is not a digit or dot button
     * falls through without effect here.
     */
    @Override
    public void onClick(View view) {
        if (view == button0) addChar('0');
        if (view == button1) addChar('1');
        if (view == button2) addChar('2');
        if (view == button3) addChar('3');
        if (view == button4) addChar('4');
        if (view == button5) addChar('5');
        if (view == button6) addChar('6');
        if (view == button7) addChar('7');
        if (view == button8) addChar('8');
        if (view == button9) addChar('9');

        if (view == buttonDot) addChar('.');
    }

    /**
     * Must run after the layout is inflated and before any click. The dot button is hidden in
     * fixed-decimal mode because there the point position comes from FixedDecimalPointUtil.
     */
    public void setupNumberButtons(View root) {
        button0 = root.findViewById(R.id.button0);
        addButtonListener(button0);
        button1 = root.findViewById(R.id.button1);
        addButtonListener(button1);
        button2 = root.findViewById(R.id.button2);
        addButtonListener(button2);
        button3 = root.findViewById(R.id.button3);
        addButtonListener(button3);
        button4 = root.findViewById(R.id.button4);
        addButtonListener(button4);
        button5 = root.findViewById(R.id.button5);
        addButtonListener(button5);
        button6 = root.findViewById(R.id.button6);
        addButtonListener(button6);
        button7 = root.findViewById(R.id.button7);
        addButtonListener(button7);
        button8 = root.findViewById(R.id.button8);
        addButtonListener(button8);
        button9 = root.findViewById(R.id.button9);
        addButtonListener(button9);

        buttonDot = root.findViewById(R.id.buttonDot);
        addButtonListener(buttonDot);
        buttonDot.setVisibility(isFixedDecimalPoint() ? View.GONE : View.VISIBLE);
    }

    protected void addButtonListener(Button button) {
        button.setOnClickListener(this);
    }

    /**
     * A display of exactly "0" counts as empty, so the first digit replaces it: "0" plus '5' gives
     * "5". In the MULTI branch a repeated MULTI replaces the previous one, and MULTI after MINUS
     * or on an empty display is ignored.
     */
    protected void addChar(char ch) {
        CharSequence r = getDisplay();
        if (r.equals("0"))
            r = "";
        if (!isFixedDecimalPoint()) {
            if (ch == LexAnalyzer.MULTI) {
                if (r.length() > 0) {
                    char last = r.charAt(r.length() - 1);
                    if (ch == LexAnalyzer.MULTI && last == LexAnalyzer.MULTI) {
                        r = ButtonActionUtil.deleteLastChar(r);
                    }
                    if (ch == LexAnalyzer.MULTI && last == LexAnalyzer.MINUS) {
                        return;
                    }
                } else {
                    if (ch == LexAnalyzer.MULTI) {
                        return;
                    }
                }
            }
            // A dot is refused right after MULTI or MINUS and whenever the text already holds one
            // anywhere, so "1.5" plus '.' stays "1.5"; on an empty display it yields "0.".
            if (ch == LexAnalyzer.DOT) {
                if (r.length() > 0) {
                    char last = r.charAt(r.length() - 1);
                    if (last == LexAnalyzer.MULTI || last == LexAnalyzer.MINUS) {
                        return;
                    }

                    boolean noDotYet = true;
                    for (int i = 0; i < r.length(); i++) {
                        char c = r.charAt(i);
                        if (c == LexAnalyzer.DOT) {
                            noDotYet = false;
                            break;
                        }
                    }
                    if (!noDotYet) {
                        return;
                    }
                } else {
                    // a dot on an empty display starts with a leading zero
                    r = "0";
                }
            }
        }

        // Fixed mode rebuilds from the digits, e.g. "1.23" plus '4' gives "12.34", and an empty
        // display plus '5' gives "0.05".
        setDisplay(isFixedDecimalPoint() ? FixedDecimalPointUtil.addChar(r.toString(), ch) : "" + r + ch);
    }

    /**
     * Returns whether the display was already "0" before this press, which subclasses treat as a
     * request to close. In free mode a one-character display falls back to "0": "7" becomes "0",
     * and a second press then returns true.
     */
    protected boolean removeChar() {
        String r = getDisplay();
        boolean zero = r.equals("0");
        if (isFixedDecimalPoint()) {
            r = FixedDecimalPointUtil.removeChar(r);
        } else {
            r = r.length() > 1 ? r.substring(0, r.length() - 1) : "0";
        }
        setDisplay(r);

        return zero;
    }

    protected abstract void setDisplay(CharSequence text);

    protected abstract String getDisplay();

    /**
     * Checked on every keystroke and in setupNumberButtons rather than cached.
     */
    protected abstract boolean isFixedDecimalPoint();

    public void setOnEnterNumber(OnEnterNumber onEnterNumber) {
        this.onEnterNumber = onEnterNumber;
    }
}
