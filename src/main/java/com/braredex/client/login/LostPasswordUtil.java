/*
 * Password-recovery helpers shared by the login and password-change screens. One helper underlines
 * a text link and makes it open the recovery dialog. The dialog asks for an email, prefilled with
 * the last stored email, sends it through lostPassword and reports the result in a toast.
 */
package com.braredex.client.login;

import android.content.Context;
import android.graphics.Paint;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.braredex.client.PosApplication;
import com.braredex.client.R;

public class LostPasswordUtil {
    public static void setUpLostPassword(Context context, TextView lostPassword) {
        lostPassword.setPaintFlags(lostPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The context given at setup is the one the dialog and its toasts use later.
        lostPassword.setOnClickListener(e-> showLostPasswordDialog(context));
    }

    public static void showLostPasswordDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.lost_password_title);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(PosApplication.get().getSettingsStorage().getLastEmail());
        builder.setView(input);
        // Whatever is typed is sent, empty text included. The dialog closes on OK before the
        // answer arrives, and only a toast reports the outcome.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            PosApplication.get().getConnectorService().lostPassword(input.getText().toString(), ()-> {
                Toast.makeText(context, R.string.password_recovary_sent, Toast.LENGTH_SHORT).show();
            },(error)->{
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            });
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.show();
    }
}
