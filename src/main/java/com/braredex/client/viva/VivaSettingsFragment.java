/*
 * Turns the per-company app-to-app flag on or off and shows either the connected or the
 * disconnected pair of views. Connect always sets the flag. When the app is missing, connect also
 * asks whether to open the store page. refresh picks the visible pair from isEnabled and runs
 * after creation, after each button or dialog choice, and on resume.
 */
package com.braredex.client.viva;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.braredex.client.R;

public class VivaSettingsFragment extends Fragment {
    TextView statusConnected;
    TextView statusDisconnected;
    Button buttonConnect;
    Button buttonDisconnect;

    public VivaSettingsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viva_settings, container, false);
        statusConnected = (TextView) view.findViewById(R.id.statusConnected);
        statusDisconnected = (TextView) view.findViewById(R.id.statusDisconnected);
        buttonConnect = (Button) view.findViewById(R.id.buttonConnect);
        buttonDisconnect = (Button) view.findViewById(R.id.buttonDisconnect);
        refresh();
        Context thisContext = getContext();

        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VivaClient.isAppInstalled(thisContext)) {
                    VivaClient.setEnabled(true);
                    refresh();
                } else {
                    // The flag is set before asking, so it stays on even if the user declines to
                    // install.
                    VivaClient.setEnabled(true);
                    // VIVA is not installed, ask to install the VIVA app
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("VIVA app is not installed. Do you want to install it?");
                    builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            refresh();
                        }
                    });
                    builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The view updates before the store opens, so it already shows the
                            // connected state on return.
                            refresh();
                            VivaClient.installViva(thisContext);
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            }
        });

        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VivaClient.setEnabled(false);
                refresh();
            }
        });

        return view;
    }

    /**
     * Exactly one status text and one button are visible at a time, chosen only by the stored
     * flag.
     */
    private void refresh() {
        if (VivaClient.isEnabled()) {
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
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading here picks up flag changes made while the fragment was not in front, such as
        // during a visit to the store.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
