/*
 * Builds and shows a modal login form with four text fields: login name, password, terminal ID and
 * API key. It hands the entered values to a LoginCallback. The terminal ID and API key fields can
 * be prefilled from the arguments. The callback runs only when the user confirms with every field
 * non-empty; otherwise a short toast asks for all fields to be filled in.
 */
package com.braredex.client.gptom;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braredex.client.R;

public class GpTomLoginDialog {
    /**
     * Every view and the dialog are built on this context, and the hint and button strings are
     * read from its resources.
     */
    private final Context context;

    public GpTomLoginDialog(Context context) {
        this.context = context;
    }

    /**
     * Only the terminal ID and API key are prefilled, and a null for either leaves that field
     * empty. Login name and password always start blank. Nothing is returned; the entered values
     * arrive only through the callback.
     */
    public void show(String currentTid, String currentApiKey, LoginCallback callback) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins are raw pixel values, not density-independent units.
        layout.setPadding(50, 30, 50, 30);

        EditText loginNameInput = new EditText(context);
        loginNameInput.setHint(context.getResources().getText(R.string.login_name));
        LinearLayout.LayoutParams loginNameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        loginNameLayoutParams.setMargins(0, 20, 0, 20);
        loginNameInput.setLayoutParams(loginNameLayoutParams);

        EditText passwordInput = new EditText(context);
        passwordInput.setHint(context.getResources().getText(R.string.password));
        // The password variation masks the typed characters, while the other three fields take
        // plain visible text.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordInput.setLayoutParams(passwordLayoutParams);

        EditText tidInput = new EditText(context);
        tidInput.setHint(context.getResources().getText(R.string.gptom_tid));
        LinearLayout.LayoutParams showAddButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tidInput.setLayoutParams(showAddButtonParams);

        EditText apiKeyInput = new EditText(context);
        apiKeyInput.setHint("Api Key");
        LinearLayout.LayoutParams apiKeyInputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        apiKeyInput.setLayoutParams(apiKeyInputParams);

        // An empty string passed in is set as is and shows as an empty field, the same as null.
        if (currentTid != null) {
            tidInput.setText(currentTid);
        }

        if (currentApiKey != null) {
            apiKeyInput.setText(currentApiKey);
        }

        // The order of addView calls sets the top-to-bottom order of the fields in the dialog.
        layout.addView(loginNameInput);
        layout.addView(passwordInput);
        layout.addView(tidInput);
        layout.addView(apiKeyInput);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getText(R.string.login));
        builder.setView(layout);


        builder.setPositiveButton(context.getResources().getText(R.string.login), (dialog, which) -> {
            String loginName = loginNameInput.getText().toString();
            String password = passwordInput.getText().toString();
            String tid = tidInput.getText().toString();
            String apiKey = apiKeyInput.getText().toString();

            // Emptiness is checked on the raw text without trimming, so a field holding only
            // spaces passes. A standard AlertDialog button closes the dialog in both branches, so
            // after the toast the form has to be opened again.
            if (!loginName.isEmpty() && !password.isEmpty() && !tid.isEmpty() && !apiKey.isEmpty()) {
                callback.onLoginSuccess(loginName, password, tid, apiKey);
            } else {
                Toast.makeText(context, context.getResources().getText(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
            }
        });

        // Cancelling only dismisses the dialog and never calls the callback.
        builder.setNegativeButton(context.getResources().getText(R.string.cancel), (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    public interface LoginCallback {
        void onLoginSuccess(String loginName, String password, String tid, String apiKey);
    }
}
