/*
 * Edits the SoftPay settings: an enable switch, the business registration number and the app id.
 * The edit fields stay visible only while the switch is on. Saving with the switch on first checks
 * the number with SoftPayConnector.testReference on a background thread; the three values are
 * stored and the screen closes only if the server accepts it. Saving with the switch off stores
 * just the disabled flag.
 */
package com.braredex.client.softpay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class SoftPaySettingsFragment extends Fragment {

    LinearLayout softPaySettings;
    SwitchCompat switchEnableSoftPay;
    EditText businessNumberView;
    EditText appIdView;
    Button save;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_softpay_settings, container, false);
        switchEnableSoftPay = root.findViewById(R.id.switchEnableSoftPay);
        softPaySettings = root.findViewById(R.id.softPaySettings);
        businessNumberView = root.findViewById(R.id.businessNumber);
        appIdView = root.findViewById(R.id.appId);
        save = root.findViewById(R.id.buttonSave);
        businessNumberView.setText(SoftPayClient.getBusinessRegistrationNumber());
        appIdView.setText(SoftPayClient.getAppId());
        switchEnableSoftPay.setChecked(SoftPayClient.isEnabled());
        // Runs on every tap so the settings section follows the switch. It also runs once below
        // for the initial state.
        switchEnableSoftPay.setOnClickListener(v -> refresh());
        refresh();
        // The NavController and Context are captured on the main thread so the callback posted
        // after the network check can use them directly.
        final NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        final Context context = getContext();
        save.setOnClickListener(v -> {
            String businessNumber = businessNumberView.getText().toString();
            String appId = appIdView.getText().toString();
            String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            if (switchEnableSoftPay.isChecked()) {
                // Disabling the button blocks a second check while one is running. It is
                // re-enabled only when the check fails; on success the screen closes instead.
                save.setEnabled(false);
                // testReference does network I/O, which Android does not allow on the main thread,
                // so it runs on a plain background thread.
                new Thread(() -> {
                    String error = SoftPayConnector.testReference(apiKey, businessNumber);
                    // Toasts, view changes and navigation must happen on the main thread, so the
                    // result is posted to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (error != null) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            save.setEnabled(true);
                        } else {
                            // Values are stored only after the server accepts the registration
                            // number. The app id is stored as typed and is not part of the check.
                            SoftPayClient.setBusinessRegistrationNumber(businessNumber);
                            SoftPayClient.setAppId(appId);
                            SoftPayClient.setEnabled(switchEnableSoftPay.isChecked());
                            navController.popBackStack();
                        }
                    });
                }).start();
            } else {
                // With the switch off, edits to the registration number and app id are discarded
                // and only the enabled flag is saved.
                SoftPayClient.setEnabled(switchEnableSoftPay.isChecked());
                navController.popBackStack();
            }
        });
        return root;
    }

    private void refresh() {
        if (switchEnableSoftPay.isChecked()) {
            softPaySettings.setVisibility(View.VISIBLE);
        } else {
            softPaySettings.setVisibility(View.GONE);
        }
    }
}
