/*
 * Shows a dialog that lists modifiers as toggle switches, each labelled with its text and, when
 * that price is nonzero, its formatted price. A nested alert lets the user type an optional note.
 * Pressing continue collects the modifiers of the checked switches and passes them, with the note,
 * to the listener, then dismisses. A static field holds the latest instance: create dismisses any
 * earlier one first, and the field is cleared on continue or in onDestroy. The modifier list
 * travels through the fragment arguments inside a Serializable holder.
 */
package com.braredex.client.dialog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.R;
import com.braredex.client.connector.info.item.Modifier;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.selector.SelectorFragment;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ModifiersDialog extends DialogFragment {
    private OnModifiersSelected onModifiersSelected;
    /**
     * Latest instance made by create; the next create dismisses it before replacing it.
     */
    private static ModifiersDialog justOneDialog = null;
    /**
     * Stays null when no note was entered or when empty text was confirmed.
     */
    private String note;

    public static ModifiersDialog create(List<Modifier> modifierList) {
        // Any exception from dismissing the earlier instance is ignored, so a new dialog is still
        // created.
        if(justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            }
            catch(Exception e) {

            }
        }

        justOneDialog = new ModifiersDialog();

        Bundle b = new Bundle();
        // The list is wrapped so it can go in through putSerializable; its Modifier elements must
        // be serializable when the arguments are written out.
        b.putSerializable("modifiers", new ModifierList(modifierList));

        justOneDialog.setArguments(b);

        return justOneDialog;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "modifier_dialog");
    }

    public interface OnModifiersSelected {
        void onModifiersSelected(List<Modifier> mod, String note);
    }

    /**
     * Keeps the given list by reference and does not copy it.
     */
    private static class ModifierList implements Serializable {
        private List<Modifier> modifierList;

        public ModifierList(List<Modifier> list) {
            modifierList = list;
        }

        public List<Modifier> getModifierList() {
            return modifierList;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_modifier, container);

        ModifierList modifierList = (ModifierList)getArguments().getSerializable("modifiers");

        LinearLayout switchLayout = v.findViewById(R.id.switchLayout);

        TextView noteDisplay = v.findViewById(R.id.noteDisplay);
        noteDisplay.setVisibility(View.GONE);

        // Converts 5 dp to pixels. It is used as the vertical margin and padding, and five times
        // it (25 dp) is used horizontally.
        int spaceDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());


        List<SwitchCompat> switchCompatList = new ArrayList<>();

        for(Modifier modifier : modifierList.getModifierList())
        {
            SwitchCompat switchCompat = new SwitchCompat(getContext());

            String text = modifier.getText();

            // compareTo is used instead of equals so that a price such as 0.00 also counts as zero
            // and gets no price suffix.
            if(modifier.getPrice() != null && modifier.getPrice().compareTo(BigDecimal.ZERO) != 0) {
                text +=" "+ DisplayCurrencyFormat.formatAmount(modifier.getPrice());
            }

            switchCompat.setText(text);

            SelectorFragment.setViewColor(switchCompat, modifier.getmColor());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            int spaceHor = 5 * spaceDp;
            params.setMargins(spaceHor, spaceDp, spaceHor, spaceDp);

            switchCompat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            switchCompat.setLayoutParams(params);
            switchCompat.setPadding(5*spaceDp,spaceDp, 5*spaceDp, spaceDp);

            // The tag links each switch back to its modifier, so continue can rebuild the
            // selection from the switches alone.
            switchCompat.setTag(modifier);

            switchLayout.addView(switchCompat);

            switchCompatList.add(switchCompat);
        }

        Button buttonNote = v.findViewById(R.id.note);
        buttonNote.setOnClickListener(view -> {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

            final EditText edittext = new EditText(getContext());

            // The editor is prefilled with the current note so it can be changed rather than
            // retyped.
            edittext.setText(note == null ? "" : note);

            dialogBuilder.setMessage(getResources().getString(R.string.enter_order_note));
            dialogBuilder.setView(edittext);
            dialogBuilder.setPositiveButton("OK", (dialogInterface, i) -> {
                note = edittext.getText().toString();
                // A note such as "no onions" is shown as "[no onions]". Empty text hides the
                // display and resets note to null, so the listener receives null rather than "".
                if(!note.isEmpty()) {
                    noteDisplay.setVisibility(View.VISIBLE);
                    noteDisplay.setText("["+note+"]");
                }
                else {
                    noteDisplay.setVisibility(View.GONE);
                    noteDisplay.setText("");
                    note = null;
                }
            });

            dialogBuilder.show();
        });

        Button buttonContinue = v.findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(view -> {
            List<Modifier> list = new ArrayList<>();

            // Selected modifiers come out in the original list order, not in the order they were
            // tapped.
            for(SwitchCompat c: switchCompatList) {
                if(c.isChecked()) {
                    list.add((Modifier)c.getTag());
                }
            }

            // With no listener set, the selection is discarded, but the dialog still closes.
            if(onModifiersSelected != null) {
                onModifiersSelected.onModifiersSelected(list, note);
            }

            justOneDialog = null;

            this.dismiss();
        });

        return v;
    }

    public void setOnModifiersSelected(OnModifiersSelected onModifiersSelected) {
        this.onModifiersSelected = onModifiersSelected;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static field is cleared only if it still points here, so a newer dialog made by
        // create keeps its slot.
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }
}
