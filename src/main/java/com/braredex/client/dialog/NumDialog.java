/*
 * Keypad dialog built on BaseNumberDialog that edits a value in a display and sends the display
 * text to onEnterNumber on enter. A preset number, or the default value loaded by tapping the
 * display, counts as a computed value: the next typed character or C press starts over from "0"
 * instead of editing it. The multiply key becomes a minus key whenever the display reads exactly
 * "0". With the fixed-decimal-point setting on, that key is hidden for any other content. A long
 * press on C resets to "0", and the static latest-instance field is handled as in the other
 * dialogs.
 */
package com.braredex.client.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.LexAnalyzer;

import java.math.BigDecimal;

public class NumDialog extends BaseNumberDialog {
    private static NumDialog justOneDialog = null;

    Button buttonC;
    Button buttonEnter;
    Button buttonMulti;
    TextView display;
    /**
     * True while the display reads "0", which makes the multiply key type a minus.
     */
    boolean multiMinus;

    /**
     * True while the display holds a preset or default value rather than digits typed by the user.
     */
    boolean computedVal = false;

    public static NumDialog create(BigDecimal num, BigDecimal defaultVal, String title) {
        if(justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            }
            catch(Exception e) {

            }
        }

        justOneDialog = new NumDialog();

        Bundle b = new Bundle();
        b.putSerializable("num", num);
        b.putSerializable("defaultVal", defaultVal);
        // The title is put in as a Serializable but read back with getString, which works because
        // the stored object is a String.
        b.putSerializable("title", title);
        justOneDialog.setArguments(b);

        return justOneDialog;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "num_dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_num_dialog, container);

        // This key must be found before the first setDisplay call below, because setDisplay
        // changes its text and visibility.
        buttonMulti = v.findViewById(R.id.buttonMulti);
        addButtonListener(buttonMulti);

        display = v.findViewById(R.id.display);


        BigDecimal num = (BigDecimal)getArguments().getSerializable("num");


        if(num != null) {
            // toPlainString avoids exponent notation; for example, 1E+3 is shown as 1000.
            setDisplay(num.toPlainString());
            computedVal = true;
        }
        else {
            setDisplay("0");
            computedVal = false;
        }
        final BigDecimal defaultVal = (BigDecimal)getArguments().getSerializable("defaultVal");


        String title = getArguments().getString("title");

        TextView labelText = v.findViewById(R.id.title);
        labelText.setText(title);


        setupNumberButtons(v);

        buttonC = v.findViewById(R.id.buttonC);
        addButtonListener(buttonC);
        buttonC.setOnLongClickListener(view -> {
            setDisplay("0");
            return true;
        });

        buttonEnter = v.findViewById(R.id.buttonReceipt);
        addButtonListener(buttonEnter);

        // Tapping the display loads the default value; nothing happens when no default was given.
        display.setOnClickListener(view -> {
            if(defaultVal != null) {
                setDisplay(defaultVal.toPlainString());
                computedVal = true;
            }
        });

        return v;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if(view == buttonMulti) {
            if(multiMinus) {
                addChar(LexAnalyzer.MINUS);
            }
            else {
                addChar(LexAnalyzer.MULTI);
            }
        }

        if(view == buttonC) {
            boolean close = false;

            // The first C press on a computed value clears it to "0" instead of deleting one
            // character.
            if(computedVal) {
                setDisplay("0");
                computedVal = false;
            }
            else {
                // removeChar reports when there is nothing left to remove, and that closes the
                // dialog.
                if(removeChar()) {
                    close = true;
                }
            }

            if(close)
            {
                justOneDialog = null;
                this.dismiss();
            }
        }

        if(view == buttonEnter) {
            // Without an onEnterNumber callback, enter does nothing and the dialog stays open.
            if(onEnterNumber != null) {
                onEnterNumber.onEnterNumber(display.getText().toString());

                justOneDialog = null;
                this.dismiss();
            }
        }
    }

    @Override
    protected String getDisplay() {
        return display.getText().toString();
    }

    @Override
    protected void setDisplay(CharSequence text) {
        display.setText(text);

        // Exactly "0" turns the key into "-" so a negative entry can be started. Any other text
        // makes it "×", and with a fixed decimal point it is then hidden.
        if(text.equals("0")) {
            buttonMulti.setText("-");
            multiMinus = true;

            if(isFixedDecimalPoint()) {
                buttonMulti.setVisibility(View.VISIBLE);
            }
        }
        else {
            buttonMulti.setText("\u00D7");
            multiMinus = false;

            if(isFixedDecimalPoint()) {
                buttonMulti.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected boolean isFixedDecimalPoint() {
        return PosApplication.get().getSettingsStorage().isFixedDecimalPoint();
    }

    @Override
    protected void addChar(char c) {
        // The first character typed after a computed value starts from "0" rather than being
        // appended to that value.
        if(computedVal) {
            setDisplay("0");
            computedVal = false;
        }

        super.addChar(c);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }
}
