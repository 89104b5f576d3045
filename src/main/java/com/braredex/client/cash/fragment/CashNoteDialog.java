/*
 * Asks for one line of text and hands it to an OnNote callback when OK is pressed. The static
 * create methods keep track of the last dialog they built and dismiss it before building the next,
 * so two create calls leave only the newer one on screen. Callers must set the callback before
 * showing the dialog. A dialog rebuilt without a callback closes itself in onCreate. The dialog
 * cannot be cancelled, so OK is the only way out.
 */
package com.braredex.client.cash.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.R;

public class CashNoteDialog extends DialogFragment {
    /**
     * Last dialog returned by create; it is shared across all callers and replaced on every create
     * call.
     */
    private static CashNoteDialog justOneDialog;
    private final String title;

    private OnNote onNote = null;

    public CashNoteDialog(String title) {
        this.title = title;
    }

    /** For the fragment manager, which rebuilds a showing dialog when the activity is recreated. */
    public CashNoteDialog() {
        this(null);
    }

    public static CashNoteDialog create() {
        return create(null);
    }

    public static CashNoteDialog create(String title) {
        if (justOneDialog != null) {
            // Any exception from dismissing the old dialog, for example one no longer attached, is
            // swallowed so a new dialog can still be built.
            try {
                justOneDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        justOneDialog = new CashNoteDialog(title);
        return justOneDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog rebuilt after the activity was recreated has lost the step its note was for.
        if (onNote == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_cash_note, container);

        TextView title = rootView.findViewById(R.id.title);
        // A null title, which is what the no-argument create passes, falls back to the default
        // string resource.
        if (this.title == null) {
            title.setText(getResources().getText(R.string.dialog_cash_note));
        } else {
            title.setText(this.title);
        }
        EditText input = rootView.findViewById(R.id.note);

        Button okButton = rootView.findViewById(R.id.ok);
        okButton.setOnClickListener(view -> {
            // The dialog is dismissed first, then the typed text is passed on, even when it is
            // empty; without a callback the text is dropped.
            dismiss();
            if (onNote != null) {
                onNote.onNote(input.getText().toString());
            }
        });
        // Back presses and touches outside the dialog do not close it.
        setCancelable(false);
        return rootView;
    }

    public interface OnNote {
        void onNote(String note);
    }

    /**
     * Must be called before show, or onCreate finds no callback and dismisses the dialog.
     */
    public void setOnNote(OnNote onNote) {
        this.onNote = onNote;
    }

    public void show(FragmentActivity activity) {
        // Always uses the fixed tag "note_dialog".
        show(activity.getSupportFragmentManager(), "note_dialog");
    }
}
