/*
 * Fills the form from SettingsStorage, shows the address block only while the switch is on, and on
 * Save writes the trimmed address and the switch state, then either queues the connection test or
 * confirms with a toast, and returns to the previous screen.
 */
package com.braredex.client.sunmi;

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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.sunmi.service.SunmiJobIntent;

/**
 * Settings form for a Sunmi/NEXO payment terminal reached over the network. The switch makes card
 * payments go to the terminal, and the address is where NexoConnector finds it. Nothing is stored
 * until Save is pressed.
 */
public class SunmiSettingsFragment extends Fragment {

    /**
     * Found in onCreateView; refresh and the Save handler read them, so refresh must not run
     * before they are set.
     */
    LinearLayout sunmiSettings;
    SwitchCompat switchExternalServer;
    EditText localServerView;
    Button save;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sunmi_settings, container, false);
        switchExternalServer = root.findViewById(R.id.switchExternalServer);
        sunmiSettings = root.findViewById(R.id.sunmiSettings);
        localServerView = root.findViewById(R.id.localServer);
        save = root.findViewById(R.id.buttonSave);
        // One storage instance supplies the initial values and is captured by the Save handler
        // that writes back.
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        localServerView.setText(settingsStorage.getSunmiLocalServer());
        switchExternalServer.setChecked(settingsStorage.isSunmiExternalServer());
        switchExternalServer.setOnClickListener(v -> refresh());
        // Applies the stored switch state once, since the click listener was attached after
        // setChecked and only reacts to taps.
        refresh();
        final NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        save.setOnClickListener(v -> {
            // Surrounding spaces are dropped, so "  host  " is stored as "host"; an empty field is
            // stored as an empty string.
            settingsStorage.setSunmiLocalServer(localServerView.getText().toString().trim());
            settingsStorage.setSunmiExternalServer(switchExternalServer.isChecked());
            // With the terminal enabled, the connection test reports the result in a toast.
            if (switchExternalServer.isChecked()) {
                SunmiJobIntent.enqueueTestWork(getContext(), true);
            } else {
                Toast.makeText(getContext(), R.string.succes_stored, Toast.LENGTH_SHORT).show();
            }
            // Leaves the screen at once in both branches; the queued test does not keep it open.
            navController.popBackStack();
        });
        return root;
    }

    private void refresh() {
        if (switchExternalServer.isChecked()) {
            sunmiSettings.setVisibility(View.VISIBLE);
        } else {
            sunmiSettings.setVisibility(View.GONE);
        }
    }
}
