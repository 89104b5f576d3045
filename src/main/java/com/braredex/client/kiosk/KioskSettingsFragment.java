/*
 * Settings screen for kiosk mode: it binds print and display switches to their stored settings,
 * shows the kiosk web URL fetched from the server, and switches the device into kiosk mode.
 * onResume fills the URL field, and a tap on the field copies its text. Confirming the start
 * dialog stores that text as the kiosk URL when the kiosk is shown on this device. Starting kiosk
 * mode is offered only after KioskCardUtil.testStarKiosk reports no problem.
 */
package com.braredex.client.kiosk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.websocket.DeviceMode;

public class KioskSettingsFragment extends Fragment {
    Button startKioskMode;
    /**
     * Empty until the onResume request returns, so a start confirmed before then stores no kiosk
     * URL.
     */
    TextView infoWebUrl;

    public KioskSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_kioks_settings, container, false);

        startKioskMode = mainView.findViewById(R.id.startKioskMode);
        infoWebUrl = mainView.findViewById(R.id.infoWebUrl);
        infoWebUrl.setText("");

        // The copy listener and the start-button check use this context, captured once at view
        // creation.
        Context context = getContext();
        infoWebUrl.setOnClickListener(v -> {
            String text = infoWebUrl.getText().toString();
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("url", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        });

        PrintStorage printStorage = PrintStorage.getInstance(getContext());
        SwitchCompat switchKioskAutoPrint = mainView.findViewById(R.id.switchKioskAutoPrint);
        SwitchCompat switchKioskShowKioskOnThisDevice = mainView.findViewById(R.id.switchKioskShowKioskOnThisDevice);
        SwitchCompat printOrderCustomer = mainView.findViewById(R.id.printOrderCustomer);
        SwitchCompat printOrderCustomerQrCode = mainView.findViewById(R.id.printOrderCustomerQrCode);
        SwitchCompat printOrderCustomerQrOrderCode = mainView.findViewById(R.id.printOrderCustomerQrOrderCode);
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        // Each switch is set from storage before its listener is attached, so this initial
        // setChecked does not write the value back.
        switchKioskAutoPrint.setChecked(printStorage.isAutoPrint());
        switchKioskAutoPrint.setOnCheckedChangeListener((compoundButton, value) -> {
            printStorage.setAutoPrint(value);
        });

        printOrderCustomer.setChecked(settingsStorage.isOrderPrintForCustomerWhenCreate());
        // Turning customer order printing off hides both QR code switches but leaves their stored
        // values unchanged, so they come back as they were when it is turned on again.
        printOrderCustomer.setOnCheckedChangeListener((compoundButton, value) -> {
            settingsStorage.setOrderPrintForCustomerWhenCreate(value);
            printOrderCustomerQrCode.setVisibility(value ? View.VISIBLE : View.GONE);
            printOrderCustomerQrOrderCode.setVisibility(value ? View.VISIBLE : View.GONE);
        });

        printOrderCustomerQrCode.setChecked(settingsStorage.isOrderPrintForCustomerPickUpQRCodeWhenCreate());
        printOrderCustomerQrCode.setOnCheckedChangeListener((compoundButton, value) -> {
            settingsStorage.setOrderPrintForCustomerPickUpQRCodeWhenCreate(value);
        });
        // Initial visibility has to be set here as well, because the listener fires only on later
        // changes.
        printOrderCustomerQrCode.setVisibility(printOrderCustomer.isChecked() ? View.VISIBLE : View.GONE);

        printOrderCustomerQrOrderCode.setChecked(settingsStorage.isOrderPrintForCustomerPickUpQROrderCodeWhenCreate());
        printOrderCustomerQrOrderCode.setOnCheckedChangeListener((compoundButton, value) -> {
            settingsStorage.setOrderPrintForCustomerPickUpQROrderCodeWhenCreate(value);
        });
        printOrderCustomerQrOrderCode.setVisibility(printOrderCustomer.isChecked() ? View.VISIBLE : View.GONE);

        switchKioskShowKioskOnThisDevice.setChecked(settingsStorage.isShowKioskOnThisDevice());
        switchKioskShowKioskOnThisDevice.setOnCheckedChangeListener((compoundButton, value) -> {
            settingsStorage.setShowKioskOnThisDevice(value);
        });

        // testStarKiosk returns null when kiosk mode can start; any other value is the message
        // shown in a plain OK dialog instead.
        startKioskMode.setOnClickListener(startView -> {
            String error = KioskCardUtil.testStarKiosk(context);
            if (error == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The confirmation wording depends on whether the kiosk is shown on this device,
                // read at the time of the tap.
                if (settingsStorage.isShowKioskOnThisDevice()){
                    builder.setMessage(R.string.kiosk_switch_confirm_show_on_device);
                }
                else{
                    builder.setMessage(R.string.kiosk_switch_confirm);
                }
                builder.setPositiveButton(R.string.dialog_yes, (dialog, id) -> {
                    // Confirming sets the device mode to kiosk and opens KioskActivity with
                    // CLEAR_TOP, limited to this app's package. It then finishes the hosting
                    // activity, so back navigation does not return to it.
                    Util.setDeviceMode(DeviceMode.kiosk);
                    Intent newActivity = new Intent(getContext(), KioskActivity.class);
                    newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newActivity.setPackage(getContext().getPackageName());
                    if(settingsStorage.isShowKioskOnThisDevice() && infoWebUrl.length() > 0){
                        // Stored only when the kiosk runs on this device and the URL field is not
                        // empty, and taken from what the field shows when the dialog is confirmed.
                        settingsStorage.setKioskUrl(infoWebUrl.getText().toString());
                    }
                    startActivity(newActivity);
                    getActivity().finish();
                });
                builder.setNegativeButton(R.string.dialog_no, (dialog, id) -> {
                });
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(error);
                builder.setPositiveButton(R.string.dialog_ok, (dialog, id) ->  {
                });
                builder.show();
            }
        });

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The URL is fetched again on every resume, so it reflects the current API key and device
        // id.
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        DeviceId deviceId = PosApplication.get().getSettingsStorage().getDeviceId();
        PosApplication.get().getConnectorService().getKioskUrl(apiKey, deviceId, url -> {
            infoWebUrl.setText(url);
        }, error -> {
            // The error callback can arrive after the fragment is detached, when getContext
            // returns null; the toast is then skipped.
            if(getContext()!=null) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
