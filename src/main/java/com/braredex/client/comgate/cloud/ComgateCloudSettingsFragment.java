/*
 * Settings screen for the cloud terminal: it edits the per-company merchant, secret and enabled
 * flag kept by ComgateCloudClient, and shows the credential fields only while the switch is on.
 * Saving writes all three values, then checks the terminal status with them and reports the result
 * in a toast.
 */
package com.braredex.client.comgate.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.client.R;

public class ComgateCloudSettingsFragment extends Fragment {
    SwitchCompat switchEnable;
    LinearLayout settings;
    EditText merchantView;
    EditText secretView;

    Button save;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_comgate_cloud_settings, container, false);
        switchEnable = fragmentView.findViewById(R.id.switchEnable);
        settings = fragmentView.findViewById(R.id.settings);
        merchantView = fragmentView.findViewById(R.id.merchant);
        secretView = fragmentView.findViewById(R.id.secret);
        save = fragmentView.findViewById(R.id.buttonSave);

        merchantView.setText(ComgateCloudClient.getComgateMerchant());
        secretView.setText(ComgateCloudClient.getComgateSecret());

        switchEnable.setChecked(ComgateCloudClient.isEnabled());

        // Toggling only changes visibility; the enabled flag is stored on Save.
        switchEnable.setOnClickListener(v -> refresh());
        refresh();

        fragmentView.findViewById(R.id.buttonInfo).setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/cs/jak-zprovoznit-terminal-comgate/"));
            startActivity(browserIntent);
        });

        // Captured when the view is created and used by the toast callbacks, which run later on
        // the main thread.
        Context context = getContext();
        save.setOnClickListener(v -> {
            String merchant = merchantView.getText().toString();
            String secret = secretView.getText().toString();
            // Stored before the check, so the check uses exactly what was typed, and the values
            // stay saved even when the check fails.
            ComgateCloudClient.setComgateMerchant(merchant);
            ComgateCloudClient.setComgateSecret(secret);
            ComgateCloudClient.setEnabled(switchEnable.isChecked());

            ComgateCloudClient.getInstance().testTerminalStatus(status -> {
                // Shows the terminal's status text after OK; the text is empty when the response
                // has no status.
                Toast.makeText(context, "OK " + status, Toast.LENGTH_SHORT).show();
            }, error -> {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            });
        });

        return fragmentView;
    }


    private void refresh() {
        if (switchEnable.isChecked()) {
            settings.setVisibility(View.VISIBLE);
        } else {
            settings.setVisibility(View.GONE);
        }
    }
}
