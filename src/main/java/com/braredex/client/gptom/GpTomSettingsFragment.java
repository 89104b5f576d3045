/*
 * Settings screen where the user chooses between a local terminal reached by app switch and a
 * remote terminal reached after logging in, and sets the tip flag. The two terminal switches act
 * as a pair: turning one on turns the other off. refresh shows the login status, buttons and
 * terminal ID only while the remote switch is on. Connecting goes through GpTomLoginDialog, saves
 * the terminal ID and API key, then authorizes with the client. onPause saves the switches to
 * GpTomSettings, disconnects when remote is off and restarts the app switch client.
 */
package com.braredex.client.gptom;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.client.R;
import com.braredex.client.gptom.appswitch.GpTomAppSwitchClient;

public class GpTomSettingsFragment extends Fragment {
    TextView statusConnected;
    TextView statusDisconnected;
    Button buttonConnect;
    Button buttonDisconnect;
    TextView tidView;
    SwitchCompat switchTip;
    SwitchCompat enableLocalTerminal;
    SwitchCompat enableRemoteTerminal;
    LinearLayout remoteSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gp_tom_settings, container, false);
        statusConnected = view.findViewById(R.id.statusConnected);
        statusDisconnected = view.findViewById(R.id.statusDisconnected);
        buttonConnect = view.findViewById(R.id.buttonConnect);
        buttonDisconnect = view.findViewById(R.id.buttonDisconnect);
        tidView = view.findViewById(R.id.textViewTID);
        switchTip = view.findViewById(R.id.switchTip);
        enableLocalTerminal = view.findViewById(R.id.enableLocalTerminal);
        enableRemoteTerminal = view.findViewById(R.id.enableRemoteTerminal);
        remoteSettings = view.findViewById(R.id.remoteSettings);

        switchTip.setChecked(GpTomSettings.getInstance().isTip());

        // An authorized client means the remote switch is on. Otherwise a saved app switch flag
        // means local is on, and with neither, both switches keep their layout state. These calls
        // come before the listeners are attached, so they trigger no refresh.
        if (GpTomClient.getInstance().isAuthorized()) {
            enableRemoteTerminal.setChecked(true);
            enableLocalTerminal.setChecked(false);
        } else {
            if (GpTomSettings.getInstance().isAppSwitchEnabled()) {
                enableRemoteTerminal.setChecked(false);
                enableLocalTerminal.setChecked(true);
            }
        }

        refresh();

        final Context context = getContext();
        buttonConnect.setOnClickListener(arg -> {
            GpTomSettings settings = GpTomSettings.getInstance();
            GpTomLoginDialog loginDialog = new GpTomLoginDialog(getContext());
            // The dialog is prefilled with the saved terminal ID and API key, which are null
            // before the first login.
            loginDialog.show(settings.getTID(), settings.getApiKey(), (loginName, password, tid, apiKey) -> {
                // Terminal ID and API key are saved before authorizing, so they stay stored even
                // when authorization fails.
                settings.setTID(tid);
                settings.setApiKey(apiKey);
                // The completion block is posted to the main looper because it changes views and
                // shows a toast. The outcome is read again from isAuthorized, since the callback
                // carries no result.
                GpTomClient.getInstance().authorize(loginName, password, () -> {
                    Handler h = new Handler(Looper.getMainLooper());

                    // The screen may have been left by then: the toast uses the context taken with the view.
                    h.post(() -> {
                        if (GpTomClient.getInstance().isAuthorized()) {
                            refresh();

                            String message = context.getText(R.string.gp_tom_success).toString();
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        } else {
                            refresh();

                            String message = context.getText(R.string.gp_tom_error).toString();
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            });
        });

        buttonDisconnect.setOnClickListener(arg -> {
            // The switches are left as they are, so with remote still on, refresh now shows the
            // disconnected status and the connect button.
            GpTomClient.getInstance().disconnect();
            refresh();
        });

        enableLocalTerminal.setOnCheckedChangeListener((compoundButton, value) -> {
            // Turning local on while remote is on unchecks remote, which fires remote's listener
            // with false. That listener only refreshes, so the pair settles without looping; the
            // remote listener below mirrors this.
            if (value && enableRemoteTerminal.isChecked()) {
                enableRemoteTerminal.setChecked(false);
            }

            refresh();
        });

        enableRemoteTerminal.setOnCheckedChangeListener((compoundButton, value) -> {
            if (value && enableLocalTerminal.isChecked()) {
                enableLocalTerminal.setChecked(false);
            }

            refresh();
        });

        return view;
    }

    private void refresh() {
        GpTomClient gpTomClient = GpTomClient.getInstance();

        // With remote off, the whole remote section is hidden and the status views inside it are
        // not updated.
        if (enableRemoteTerminal.isChecked()) {
            if (gpTomClient.isAuthorized()) {
                statusDisconnected.setVisibility(View.GONE);
                buttonConnect.setVisibility(View.GONE);
                statusConnected.setVisibility(View.VISIBLE);
                buttonDisconnect.setVisibility(View.VISIBLE);
            } else {
                statusDisconnected.setVisibility(View.VISIBLE);
                buttonConnect.setVisibility(View.VISIBLE);
                statusConnected.setVisibility(View.GONE);
                buttonDisconnect.setVisibility(View.GONE);
            }

            String tid = GpTomSettings.getInstance().getTID();
            // A null terminal ID leaves whatever text the view already shows.
            if (tid != null) {
                tidView.setText(tid);
            }

            remoteSettings.setVisibility(View.VISIBLE);
        } else {
            remoteSettings.setVisibility(View.GONE);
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

        // Switch states reach storage only here, when the screen is left or covered, not at the
        // moment each switch changes.
        GpTomSettings.getInstance().setTip(switchTip.isChecked());
        GpTomSettings.getInstance().setAppSwitchEnabled(enableLocalTerminal.isChecked());

        if (!enableRemoteTerminal.isChecked()) {
            // With remote off the client is disconnected, so on the next visit the remote switch
            // is not forced on, and local is forced on only if the saved app switch flag is set.
            GpTomClient.getInstance().disconnect();
        }

        // Restart the app switch client with the saved settings.
        GpTomAppSwitchClient.getInstance().start(getActivity());
    }
}
