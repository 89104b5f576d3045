/*
 * Settings screen that turns this device into a customer display. onResume loads the company's
 * devices and offers the other physical devices in cash-register mode in a spinner, and enables
 * starting only when at least one exists. The start button then either asks for confirmation and
 * switches mode, or reports that no device was found. The receipt-QR switch saves its setting on
 * each change.
 */
package com.braredex.client.cd;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.device.Device;
import com.braredex.client.connector.info.device.DeviceType;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.websocket.DeviceMode;

import java.util.ArrayList;

public class CustomerDisplayFragment extends Fragment
{
    Button startCustomerDisplay;
    Spinner spinnerDevices;
    EditText cdWelcomeText;
    SwitchCompat checkBoxShowReceiptQr;

    /**
     * Stays false until the device list loads with at least one candidate, so an earlier tap shows
     * the not-found dialog.
     */
    boolean enableCustomerDisplay = false;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate(R.layout.fragment_customer_display, container, false);

        startCustomerDisplay = view.findViewById(R.id.startCustomerDisplay);
        spinnerDevices = view.findViewById(R.id.spinnerDevices);
        cdWelcomeText = view.findViewById(R.id.editTextCd);
        checkBoxShowReceiptQr = view.findViewById( R.id.checkBoxShowReceiptQr );

        cdWelcomeText.setText(PosApplication.get().getSettingsStorage().getCdWelcomeText());
        checkBoxShowReceiptQr.setChecked(PosApplication.get().getSettingsStorage().isCdShowReceiptQr());
        checkBoxShowReceiptQr.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            PosApplication.get().getSettingsStorage().setCdShowReceiptQr(isChecked);
        });

        startCustomerDisplay.setOnClickListener(v ->
        {
            if( enableCustomerDisplay )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
                builder.setMessage( R.string.cd_start_confirm );
                builder.setPositiveButton(R.string.dialog_yes, ( dialog, which ) ->
                {
                    // Saves the chosen device as the display's source. It copies the current API
                    // key into the detached key that CustomerDisplayActivity reads and sets
                    // customer display mode. It stores the welcome text before launching the
                    // display and finishing this activity.
                    Device device = (Device) spinnerDevices.getSelectedItem();
                    PosApplication.get().getSettingsStorage().setCdSourceDeviceId( device.getDeviceId() );

                    SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
                    settingsStorage.setDetachedApiKey( settingsStorage.getApiKey() );
                    Util.setDeviceMode( DeviceMode.customerDisplay );

                    settingsStorage.setCdWelcomeText( cdWelcomeText.getText().toString() );

                    Intent someIntent = new Intent(getContext(), CustomerDisplayActivity.class);
                    someIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    someIntent.setPackage( getContext().getPackageName() );

                    startActivity(someIntent);

                    getActivity().finish();
                });
                builder.setNegativeButton(R.string.dialog_no, ( dialog, which ) -> {});
                builder.show();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
                builder.setMessage( R.string.cd_device_not_found );
                builder.setPositiveButton(R.string.dialog_ok, ( dialog, which ) -> {} );
                builder.show();
            }
        });
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        DeviceId deviceId = PosApplication.get().getSettingsStorage().getDeviceId();

        // The device list is fetched on every resume, so enableCustomerDisplay and the spinner
        // reflect the latest result.
        PosApplication.get().getConnectorService().getDevices( apiKey, devices ->
        {
            ArrayList<Device> devicesFiltered = new ArrayList<>();

            // other physical devices running as cash registers
            for( Device d : devices )
            {
                if( !d.getDeviceId().equals( deviceId )
                    && d.getDeviceMode() == DeviceMode.cashRegister
                    && d.getType() == DeviceType.physical )
                {
                    devicesFiltered.add( d );
                }
            }

            // The callback can arrive after the fragment has lost its context. No adapter can be
            // built then, so the filtered list is dropped and the flag is left unchanged.
            if( getContext() == null ) return;

            ArrayAdapter<Device> adapter = new ArrayAdapter<>( getContext(), android.R.layout.simple_spinner_dropdown_item, devicesFiltered );
            spinnerDevices.setAdapter( adapter );

            enableCustomerDisplay = devicesFiltered.size() > 0;
        },
        t ->
        {
            // Failures show a short toast only while the fragment still has a context.
            if( getContext() != null ) Toast.makeText( getContext(), t, Toast.LENGTH_SHORT).show();
        });
    }
}
