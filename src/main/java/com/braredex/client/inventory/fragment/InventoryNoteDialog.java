/*
 * Shows a single note-entry dialog and passes the typed text to a callback when save is pressed. A
 * static reference keeps at most one instance current: create() dismisses the previous one, and
 * onDestroy() clears the reference only while it still points at the dying instance. Callers go
 * create(), setOnNote(), then show(). A dialog with no callback closes itself in onCreate.
 */
package com.braredex.client.inventory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.R;

public class InventoryNoteDialog extends DialogFragment {

    /**
     * Last instance handed out by create(). It is static so a later create() can close the earlier
     * dialog.
     */
    private static InventoryNoteDialog justOneDialog = null;
    private OnNote onNote = null;

    public static InventoryNoteDialog create() {
        if (justOneDialog != null) {
            try {
                // Dismissing an instance that is no longer attached can throw, and any such
                // exception is swallowed.
                justOneDialog.dismiss();
            } catch (Exception e) {
                //ignore
            }
        }
        justOneDialog = new InventoryNoteDialog();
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
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.dialog_inventory_note, container);
        EditText noteEditText = view.findViewById(R.id.note);
        ((Button) view.findViewById(R.id.save)).setOnClickListener(button -> {
            // The dialog closes before the callback runs. The text comes from the field found when
            // the view was inflated.
            dismiss();
            if (onNote != null) {
                onNote.onNote(noteEditText.getText().toString());
            }
        });
        ((Button) view.findViewById(R.id.cancel)).setOnClickListener(button -> {
            dismiss();
        });

        setCancelable(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An older dialog destroyed after a newer create() must not clear the reference to the
        // newer one.
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }

    public void setOnNote(OnNote onNote) {
        this.onNote = onNote;
    }

    public void show(FragmentActivity fragmentActivity) {
        show(fragmentActivity.getSupportFragmentManager(), "note_inventory_dialog");
    }

    public interface OnNote {
        void onNote(String note);
    }
}
