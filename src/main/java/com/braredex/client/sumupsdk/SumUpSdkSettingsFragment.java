/*
 * Lets the user connect or disconnect the payment SDK account, open its settings and choose
 * whether payments offer a tip. refresh swaps the connected and disconnected views based on the
 * SDK's login state. It runs on view creation, on resume and after the disconnect or settings
 * taps. The tip switch is loaded from per-company preferences when the view is built and saved in
 * onPause; SumUpSdkPaymentFragment reads the same value when it builds its view.
 */
package com.braredex.client.sumupsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.client.R;

public class SumUpSdkSettingsFragment extends Fragment {

    TextView statusConnected;
    TextView statusDisconnected;

    Button buttonConnect;
    Button buttonDisconnect;
    Button buttonSettings;

    SwitchCompat switchTip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sum_up_sdk_settings, container, false);

        statusConnected = root.findViewById(R.id.statusConnected);
        statusDisconnected = root.findViewById(R.id.statusDisconnected);

        buttonConnect = root.findViewById(R.id.buttonConnect);
        buttonDisconnect = root.findViewById(R.id.buttonDisconnect);
        buttonSettings = root.findViewById(R.id.buttonSettings);

        switchTip = root.findViewById(R.id.switchTip);
        switchTip.setChecked(SumUpSdkUtil.isTip(getContext()));

        refresh();

        SumUpSdkInterface sumUpSdk = SumUpSdkFactory.getInstance();

        // Login is requested as soon as the view is created, not only through the connect button.
        sumUpSdk.login(requireActivity(), "YOUR_SUMUP_AFFILIATE_KEY");

        buttonConnect.setOnClickListener((v) -> {
            // Unlike disconnect, connect does not call refresh; the status is updated by the next
            // onResume.
            sumUpSdk.login(requireActivity(), "YOUR_SUMUP_AFFILIATE_KEY");
        });

        buttonDisconnect.setOnClickListener((v) -> {
            sumUpSdk.logout();
            refresh();
        });

        buttonSettings.setOnClickListener((v) -> {
            sumUpSdk.openSettings(requireActivity());
            // This refresh reflects the login state when openSettings returns; onResume refreshes
            // again later.
            refresh();
        });

        registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        result.getData();
                    }
                });

        return root;
    }

    /**
     * Gets a fresh SDK instance from the factory each time and shows exactly one of the two status
     * texts. The disconnect and settings buttons appear only when logged in, and connect appears
     * only when logged out.
     */
    private void refresh() {
        SumUpSdkInterface sumUpSdk = SumUpSdkFactory.getInstance();
        if (sumUpSdk.isLoggedIn()) {
            statusDisconnected.setVisibility(View.GONE);
            buttonConnect.setVisibility(View.GONE);

            statusConnected.setVisibility(View.VISIBLE);
            buttonDisconnect.setVisibility(View.VISIBLE);
            buttonSettings.setVisibility(View.VISIBLE);
        } else {
            statusDisconnected.setVisibility(View.VISIBLE);
            buttonConnect.setVisibility(View.VISIBLE);

            statusConnected.setVisibility(View.GONE);
            buttonDisconnect.setVisibility(View.GONE);
            buttonSettings.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here stores the tip choice whenever the fragment leaves the foreground, with no
        // separate save button.
        SumUpSdkUtil.setTip(getContext(), switchTip.isChecked());
    }
}
