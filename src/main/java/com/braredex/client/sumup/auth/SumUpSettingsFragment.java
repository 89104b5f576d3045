/*
 * Settings screen for connecting the POS to SumUp. refresh shows either the disconnected status
 * with a Connect button or the connected status with a Disconnect button, based on
 * SumUpClient.isAuthorized. Connect starts browser authorization. Because that flow ends in
 * another activity, onResume calls refresh again so the screen reflects the new connection on
 * return. Disconnect clears the connection and refreshes at once. A separate button opens the
 * store page of a companion app, falling back to the web page when no store app is installed.
 */
package com.braredex.client.sumup.auth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SumUpSettingsFragment extends Fragment {

    /**
     * Assigned in onCreateView; refresh reads them, so it must not run before the view exists.
     */
    TextView statusConnected;
    TextView statusDisconnected;
    Button buttonConnect;
    Button buttonDisconnect;
    Button installBrareDexSumup;

    public SumUpSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_sum_up_settings, container, false);
        statusConnected = fragmentView.findViewById(R.id.statusConnected);
        statusDisconnected = fragmentView.findViewById(R.id.statusDisconnected);
        buttonConnect = fragmentView.findViewById(R.id.buttonConnect);
        buttonDisconnect = fragmentView.findViewById(R.id.buttonDisconnect);
        installBrareDexSumup = fragmentView.findViewById(R.id.installBrareDexSumup);

        // Sets the initial visibility before any listener can fire.
        refresh();

        // One client instance is captured by the button lambdas for the life of this view.
        SumUpClient sumUpClient = PosApplication.get().getSumUpClient(getContext());

        buttonConnect.setOnClickListener(v -> {
            sumUpClient.authorize();
        });

        buttonDisconnect.setOnClickListener(v -> {
            sumUpClient.disconnect();
            refresh();

        });

        installBrareDexSumup.setOnClickListener(v -> {


            try {
                // Falls back to the web page when no app handles the market URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.braredex.client.sumup")));
            } catch (ActivityNotFoundException anfe) {
                Util.showUrl(getContext(), "https://play.google.com/store/apps/details?id=com.braredex.client.sumup", false);
            }
        });
        return fragmentView;
    }

    private void refresh() {
        SumUpClient sumUpClient = PosApplication.get().getSumUpClient(getContext());
        // Each state shows exactly one status text and one button, so Connect and Disconnect never
        // appear together.
        if (sumUpClient.isAuthorized()) {
            statusDisconnected.setVisibility(View.GONE);
            buttonConnect.setVisibility(View.GONE);

            statusConnected.setVisibility(View.VISIBLE);
            buttonDisconnect.setVisibility(View.VISIBLE);
        }else {
            statusDisconnected.setVisibility(View.VISIBLE);
            buttonConnect.setVisibility(View.VISIBLE);

            statusConnected.setVisibility(View.GONE);
            buttonDisconnect.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches the result of the authorization flow when the user returns from the callback
        // activity.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

    }
}
