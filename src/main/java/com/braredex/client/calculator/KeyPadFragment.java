/*
 * Calculator key pad. Each key press becomes a character appended to the display text held in the
 * activity-scoped CalculatorModel, after addChar checks it against the current text and the
 * company's item codes. Clicks go through onClick to addChar, or to ButtonActionUtil for clear,
 * equals and receipt. onTouch gives a short vibration on every press, and error gives a longer one
 * plus an optional toast. Long presses on C clear the model and on M open the selector screen, and
 * key text sizes follow the screen orientation.
 */
package com.braredex.client.calculator;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.LexAnalyzer;
import com.braredex.client.calculator.parser.ParseException;
import com.braredex.client.selector.BackLexAnalyzer;

public class KeyPadFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Key views looked up in onCreateView; onClick identifies the pressed key by comparing the
     * clicked view against these references.
     */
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
    Button buttonC;
    Button buttonPlus;
    Button buttonMinus;
    Button buttonMulti;
    Button buttonDiv;
    Button buttonEquals;
    Button buttonDot;
    Button buttonM;
    Button buttonReceipt;
    /**
     * System vibrator, fetched once in onCreateView and used by onTouch and error; hasVibrator is
     * checked before each vibrate.
     */
    private Vibrator vibrator;

    /**
     * Toast currently shown by error, kept so the next message cancels it instead of queueing
     * behind it.
     */
    private Toast lastToast = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        View view = inflater.inflate(R.layout.fragment_key_pad, container, false);
        button0 = view.findViewById(R.id.button0);
        addButtonListener(button0);
        button1 = view.findViewById(R.id.button1);
        addButtonListener(button1);
        button2 = view.findViewById(R.id.button2);
        addButtonListener(button2);
        button3 = view.findViewById(R.id.button3);
        addButtonListener(button3);
        button4 = view.findViewById(R.id.button4);
        addButtonListener(button4);
        button5 = view.findViewById(R.id.button5);
        addButtonListener(button5);
        button6 = view.findViewById(R.id.button6);
        addButtonListener(button6);
        button7 = view.findViewById(R.id.button7);
        addButtonListener(button7);
        button8 = view.findViewById(R.id.button8);
        addButtonListener(button8);
        button9 = view.findViewById(R.id.button9);
        addButtonListener(button9);
        buttonPlus = view.findViewById(R.id.buttonPlus);
        addButtonListener(buttonPlus);
        buttonMinus = view.findViewById(R.id.buttonMinus);
        addButtonListener(buttonMinus);
        buttonMulti = view.findViewById(R.id.buttonMulti);
        addButtonListener(buttonMulti);
        buttonDiv = view.findViewById(R.id.buttonDiv);
        addButtonListener(buttonDiv);
        buttonDot = view.findViewById(R.id.buttonDot);
        addButtonListener(buttonDot);
        buttonC = view.findViewById(R.id.buttonC);
        // Long press on C resets the whole calculator model, while a short press goes through
        // ButtonActionUtil.buttonClear in onClick; returning true consumes the event so no click
        // follows.
        buttonC.setOnLongClickListener(v -> {
            ViewModelProviders.of(getActivity()).get(CalculatorModel.class).clear();
            return true;
        });
        addButtonListener(buttonC);
        buttonEquals = view.findViewById(R.id.buttonEquals);
        addButtonListener(buttonEquals);
        buttonReceipt = view.findViewById(R.id.buttonReceipt);
        addButtonListener(buttonReceipt);
        buttonM = view.findViewById(R.id.buttonM);
        // Long press on M appends an M and opens the selector in simple-select mode; if the
        // display already ends with M it does nothing, so repeated long presses add no second M.
        // The selector opens after addChar returns, whether or not it appended the M.
        buttonM.setOnLongClickListener(v -> {
            CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            CharSequence fullText = calculatorModel.getDisplayData().getValue();
            if (fullText != null && fullText.length() > 0 && fullText.charAt(fullText.length() - 1) == LexAnalyzer.M) {
                return true;
            }
            addChar(LexAnalyzer.M);

            Bundle bundle = new Bundle();
            bundle.putSerializable("simpleSelect", true);
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.selectorFragment, bundle);
            return true;
        });
        addButtonListener(buttonM);

        // Landscape uses 20dp key text and portrait 30dp; changeButtonSize scales the M and
        // receipt keys down from that.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            changeButtonSize(20);
        } else {
            changeButtonSize(30);
        }
        return view;
    }

    /**
     * Every key gets both listeners: the touch listener only vibrates and returns false, so the
     * click listener still fires.
     */
    private void addButtonListener(Button button) {
        button.setOnClickListener(this);
        button.setOnTouchListener(this);
    }

    /**
     * Dispatches by identity of the pressed view: digits, operators, dot and M go to addChar, C
     * goes to ButtonActionUtil.buttonClear with false, and equals and receipt both call
     * ButtonActionUtil.buttonReceipt, passing true only for the receipt key.
     */
    @Override
    public void onClick(View view) {
        CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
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
        if (view == buttonMulti) addChar(LexAnalyzer.MULTI);
        if (view == buttonDiv) addChar(LexAnalyzer.DIV);
        if (view == buttonPlus) addChar(LexAnalyzer.PLUS);
        if (view == buttonMinus) addChar(LexAnalyzer.MINUS);
        if (view == buttonDot) addChar(LexAnalyzer.DOT);
        if (view == buttonM) addChar(LexAnalyzer.M);
        if (view == buttonC) ButtonActionUtil.buttonClear(this, false);
        if (view == buttonEquals || view == buttonReceipt)
            ButtonActionUtil.buttonReceipt(this, view == buttonReceipt);
    }

    /**
     * Vibrates 5 ms on ACTION_DOWN only, so one press gives one pulse; returning false leaves the
     * event to the button's normal click handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // short haptic feedback when a key is pressed
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(5);
            }
        }
        return false;
    }

    /**
     * Maps a digit 0 to 9 to its key; any other number gives null.
     */
    private Button getButton(int num) {
        switch (num) {
            case 0:
                return button0;
            case 1:
                return button1;
            case 2:
                return button2;
            case 3:
                return button3;
            case 4:
                return button4;
            case 5:
                return button5;
            case 6:
                return button6;
            case 7:
                return button7;
            case 8:
                return button8;
            case 9:
                return button9;
            default:
                return null;
        }
    }

    /**
     * Signals a rejected key: a non-null message replaces any toast still showing, and a 100 ms
     * vibration follows in both cases, so error(null) is a vibration-only rejection.
     */
    private void error(String message) {
        if (message != null) {
            if (lastToast != null) {
                lastToast.cancel();
            }

            lastToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            lastToast.show();
        }

        if (vibrator.hasVibrator()) {
            vibrator.vibrate(100);
        }
    }

    /**
     * Checks a key against the current display text and, if it is accepted, writes the new text to
     * the model. A rejected key returns early without touching the model or its computed flag. The
     * steps run in order: the computed-result lock, item code checks, then operator, dot and M
     * rewriting.
     */
    private void addChar(char ch) {
        CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        CharSequence text = calculatorModel.getDisplayData().getValue();
        // A lone 0 counts as empty, so 5 on 0 gives 5, not 05, and + on 0 is ignored as on an
        // empty display.
        if (text.equals("0")) text = "";
        // While the display shows a computed result, digits, dot and M are refused, so a result of
        // 12 cannot grow into 125; operators still pass and continue from the result.
        if ((LexAnalyzer.isNum(ch) || (ch == LexAnalyzer.DOT) || (ch == LexAnalyzer.M)) && !(text.equals("")) && (calculatorModel.isComputed())) {
            error(null);
            return;
        }
        // For a digit, the text with the digit appended is scanned; if it ends in an item variable
        // whose code is not a valid item prefix for the company, a toast names the code and the
        // digit is dropped. A ParseException lets the digit through.
        if (LexAnalyzer.isNum(ch)) {
            BackLexAnalyzer lex = new BackLexAnalyzer(text + "" + ch);
            try {
                if (lex.getElement() == LexAnalyzer.ElementType.VAR) {
                    String out = lex.getData();
                    if (out != null && !PosApplication.get().getSettingsStorage().getCompany().isItemPrefixValid(out)) {
                        error(getString(R.string.error_missing_m_item) + " " + out);
                        return;
                    }
                }
            } catch (ParseException e) {
                // no error display
            }
        }
        // Before an operator, a trailing item variable must name an existing item: its code is
        // parsed as an int and looked up with getItemByCode.
        if ((ch == LexAnalyzer.PLUS) || (ch == LexAnalyzer.MINUS) || (ch == LexAnalyzer.MULTI) || (ch == LexAnalyzer.DIV)) {
            BackLexAnalyzer lex = new BackLexAnalyzer(text + "");
            try {
                if (lex.getElement() == LexAnalyzer.ElementType.VAR) {
                    String out = lex.getData();
                    if (out != null && PosApplication.get().getSettingsStorage().getCompany().getItemByCode(Integer.parseInt(out)) == null) {
                        error(getString(R.string.error_missing_m_item) + " " + out);
                        return;
                    }
                }
            } catch (ParseException e) {
                // no error display
            }
        }
        // A dot is refused whenever the text ends in an item variable, and M is refused when that
        // variable already has data.
        if ((ch == LexAnalyzer.M) || (ch == LexAnalyzer.DOT)) {
            BackLexAnalyzer lex = new BackLexAnalyzer(text + "");
            try {
                if (lex.getElement() == LexAnalyzer.ElementType.VAR) {
                    if ((ch != LexAnalyzer.M) || (lex.getData() != null)) {
                        error(null);
                        return;
                    }
                }
            } catch (ParseException e) {
                // no error display
            }
        }

        // Past all checks the key is accepted, so the computed lock is dropped before the text is
        // rewritten.
        calculatorModel.setComputed(false);
        if ((ch == LexAnalyzer.PLUS) || (ch == LexAnalyzer.MINUS) || (ch == LexAnalyzer.MULTI) || (ch == LexAnalyzer.DIV)) {
            if (text.length() > 0) {
                char lastChar = text.charAt(text.length() - 1);
                // A minus after + or - replaces it, so 5+ then - gives 5-, while after × or ÷ it
                // stays as a sign, so 5× then - gives 5×-.
                if (ch == LexAnalyzer.MINUS && ((lastChar == LexAnalyzer.PLUS) || (lastChar == LexAnalyzer.MINUS))) {
                    text = ButtonActionUtil.deleteLastChar(text);
                }

                while ((ch == LexAnalyzer.PLUS || ch == LexAnalyzer.MULTI || ch == LexAnalyzer.DIV) &&
                        ((lastChar == LexAnalyzer.PLUS) || (lastChar == LexAnalyzer.MINUS) || (lastChar == LexAnalyzer.MULTI) || (lastChar == LexAnalyzer.DIV))) {
                    text = ButtonActionUtil.deleteLastChar(text);
                    lastChar = text.length() > 0 ? text.charAt(text.length() - 1) : ' ';
                }

            } else if (ch == LexAnalyzer.PLUS || ch == LexAnalyzer.MULTI || ch == LexAnalyzer.DIV) {
                // On empty text only minus is accepted, as a leading sign; the other operators are
                // ignored without a vibration.
                return;
            }
        }
        if (ch == LexAnalyzer.DOT) {
            if (text.length() > 0) {
                char lastChar = text.charAt(text.length() - 1);

                // A second dot replaces the first, so 3. then . stays 3.
                if (lastChar == LexAnalyzer.DOT) {
                    text = ButtonActionUtil.deleteLastChar(text);
                }

                // A dot straight after an operator is ignored, so 5+ then . leaves 5+.
                if ((lastChar == LexAnalyzer.PLUS) || (lastChar == LexAnalyzer.MINUS) || (lastChar == LexAnalyzer.DIV) || (lastChar == LexAnalyzer.MULTI)) {
                    return;
                }
            } else {
                // On empty text the dot produces 0., so the display never starts with a bare dot.
                text = "0";
            }
        }

        // An M right after an M is not appended; it opens the selector in simple-select mode
        // instead.
        if (ch == LexAnalyzer.M && text.length() > 0 && text.charAt(text.length() - 1) == LexAnalyzer.M) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("simpleSelect", true);
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.selectorFragment, bundle);
        } else {
            calculatorModel.setDisplay((text + "" + ch).toString());
        }
    }

    /**
     * Applies the size in dp to every key, except M at 71% and receipt at 48% of it; with 30 these
     * are 21.3 and 14.4.
     */
    private void changeButtonSize(float size) {
        buttonPlus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        buttonMinus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        buttonMulti.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        buttonDiv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        buttonDot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

        button0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button7.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button8.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        button9.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

        buttonC.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        buttonEquals.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        buttonM.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * 0.71f);
        buttonReceipt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * 0.48f);
    }

}
