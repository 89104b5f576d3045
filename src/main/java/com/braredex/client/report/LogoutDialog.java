/*
 * Dialog fragment that collects an optional note before logout and passes it to an OnLogout
 * callback when continue is pressed; back only dismisses it. A static reference keeps at most one
 * instance from create alive, because creating a new one dismisses the previous one.
 */
package com.braredex.client.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.R;

public class LogoutDialog extends DialogFragment {

    interface OnLogout {
        void onLogout(String message);
    }

    private static LogoutDialog justOneDialog = null;

    public static LogoutDialog create() {
        if (justOneDialog != null) {
            try {
                // Any exception from dismissing the earlier dialog is ignored, so create always
                // goes on to return a new instance.
                justOneDialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        return justOneDialog = new LogoutDialog();
    }

    private OnLogout onLogout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.dialog_logout, container);
        EditText reportNote = v.findViewById(R.id.reportNote);

        // Watch for button clicks.
        Button button = (Button) v.findViewById(R.id.cont);
        button.setOnClickListener((view) -> {
            // Dismisses before calling the callback and passes the note text, which is empty if
            // nothing was typed.
            dismiss();
            if (onLogout != null) {
                onLogout.onLogout(reportNote.getText().toString());
            }
        });

        button = (Button) v.findViewById(R.id.back);
        button.setOnClickListener((View view) -> {
            dismiss();
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so destroying an older dialog
        // does not drop the reference to a newer one.
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }

    public void setOnLogout(OnLogout onLogout) {
        this.onLogout = onLogout;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "logout_dialog");
    }

}
