/*
 * Keypad dialog for entering a quantity, with an optional order note. A preset quantity fills the
 * display, and an existing item note is shown as read-only text. The note key doubles as a minus
 * key while the display reads "0". Otherwise it opens an alert to edit the note, and confirming a
 * nonempty note raises a display of "0" or "-" to "1". Enter sends the display text to
 * onEnterNumber if that is set, or else to onEnterNumberAndNote with the note.
 */
package com.braredex.client.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.R;
import com.braredex.client.calculator.parser.LexAnalyzer;

import java.math.BigDecimal;

public class QuantityDialog extends BaseNumberDialog {
    private static QuantityDialog justOneDialog = null;

    Button buttonC;
    Button buttonEnter;
    Button buttonNote;
    TextView display;
    TextView noteDisplay;
    /**
     * True while the display reads "0", so the note key types a minus.
     */
    boolean multiMinus;
    /**
     * Stays null when no note was entered or when empty text was confirmed.
     */
    String note;
    OnEnterNumberAndNote onEnterNumberAndNote;

    /**
     * Called only when the plain onEnterNumber callback is not set.
     */
    @FunctionalInterface
    public interface OnEnterNumberAndNote {
        void onEnterNumber(String val, String note);
    }

    public void setOnEnterNumberAndNote(OnEnterNumberAndNote onEnterNumberAndNote) {
        this.onEnterNumberAndNote = onEnterNumberAndNote;
    }

    public static QuantityDialog create(BigDecimal quantity, String title, String itemNote, boolean allowEnterNote) {
        if(justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            }
            catch(Exception e) {

            }
        }

        justOneDialog = new QuantityDialog();

        Bundle b = new Bundle();
        b.putSerializable("num", quantity);
        b.putSerializable("title", title);

        // With no item note the key is left out, so getString returns null and the item note view
        // is hidden.
        if(itemNote != null) {
            b.putSerializable("itemNote", itemNote);
        }

        // The boolean is boxed by putSerializable and read back by getBoolean, because the stored
        // object is a Boolean.
        b.putSerializable("allowEnterNote", allowEnterNote);

        justOneDialog.setArguments(b);

        return justOneDialog;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "quantity_dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_quantity_dialog, container);

        display = v.findViewById(R.id.display);

        boolean allowEnterNote = getArguments().getBoolean("allowEnterNote", false);
        // The display and this button must exist before the first setDisplay call, which updates
        // both.
        buttonNote = v.findViewById(R.id.buttonNote);
        // An invisible view takes no clicks, so when notes are not allowed, the minus typed
        // through this key is unavailable too.
        buttonNote.setVisibility(allowEnterNote? View.VISIBLE : View.INVISIBLE);

        BigDecimal num = (BigDecimal)getArguments().getSerializable("num");


        if(num != null) {
            setDisplay(num.toString());
        }
        else {
            setDisplay("0");
        }

        String title = getArguments().getString("title");

        TextView labelText = v.findViewById(R.id.title);
        labelText.setText(title);

        String itemNote = getArguments().getString("itemNote");

        TextView itemNoteView = v.findViewById(R.id.itemNote);

        if(itemNote != null) {
            itemNoteView.setText(itemNote);
            itemNoteView.setVisibility(View.VISIBLE);
        }
        else {
            itemNoteView.setVisibility(View.GONE);
        }

        setupNumberButtons(v);

        buttonC = v.findViewById(R.id.buttonC);
        addButtonListener(buttonC);
        buttonC.setOnLongClickListener(view -> {
            setDisplay("0");
            return true;
        });

        buttonEnter = v.findViewById(R.id.buttonReceipt);
        addButtonListener(buttonEnter);

        noteDisplay = v.findViewById(R.id.noteDisplay);
        noteDisplay.setVisibility(allowEnterNote ? View.VISIBLE : View.GONE);

        buttonNote.setOnClickListener(view -> {
            if(multiMinus) {
                addChar(LexAnalyzer.MINUS);
            }
            else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

                final EditText edittext = new EditText(getContext());

                edittext.setText(note == null ? "" : note);

                dialogBuilder.setMessage(getResources().getString(R.string.enter_order_note));
                dialogBuilder.setView(edittext);
                dialogBuilder.setPositiveButton("OK", (dialogInterface, i) -> {
                // The note display becomes visible on any confirm, including with empty text.
                noteDisplay.setVisibility(View.VISIBLE);

                note = edittext.getText().toString();
                // A note implies at least one item, so a display of "0" or a lone minus becomes
                // "1".
                if(!note.isEmpty()) {
                    noteDisplay.setText("["+note+"]");
                    if(display.getText().equals("0")) {
                        display.setText("1");
                    }
                    if(display.getText().equals(""+LexAnalyzer.MINUS)) {
                        display.setText("1");
                    }
                }
                else {
                    noteDisplay.setText("");
                    note = null;
                }
            });

            dialogBuilder.show();
            }
        });

        return v;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if(view == buttonC) {
            boolean close = false;

            // There is no computed-value state here: C always removes a character, and the dialog
            // closes when removeChar reports there was nothing left.
            if(removeChar()) {
                close = true;
            }

            if(close)
            {
                justOneDialog = null;
                this.dismiss();
            }
        }

        if(view == buttonEnter) {
            // The plain callback takes precedence; if neither callback is set, enter does nothing
            // and the dialog stays open.
            if(onEnterNumber != null) {
                onEnterNumber.onEnterNumber(display.getText().toString());

                justOneDialog = null;
                this.dismiss();
            }
            else if(onEnterNumberAndNote != null) {
                onEnterNumberAndNote.onEnterNumber(display.getText().toString(), note);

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

        // Exactly "0" turns the note key into "-". Any other text restores the note label, so a
        // note can only be edited once the display is not "0".
        if(text.equals("0")) {
            buttonNote.setText("-");
            multiMinus = true;
        }
        else {
            buttonNote.setText(getResources().getText(R.string.button_note));
            multiMinus = false;
        }
    }

    @Override
    protected boolean isFixedDecimalPoint() {
        // The fixed-decimal-point setting never applies to quantities.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static field is cleared only if it still points here, so a newer dialog keeps its
        // slot.
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }
}
