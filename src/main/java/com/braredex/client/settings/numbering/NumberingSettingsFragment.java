/*
 * Lets the user choose how receipts are numbered and shows the receipt code with a sample
 * sequence. onCreateView reads the stored receipt code and NumberingMode from SettingsStorage and
 * checks the matching radio button. The save button maps the checked button back to a mode.
 * Choosing allReceipts is stored, sent to the server through SettingsSender and the screen is
 * popped at once; any other mode first shows a warning dialog and does those three steps only when
 * the user confirms.
 */
package com.braredex.client.settings.numbering;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.settings.NumberingMode;
import com.braredex.client.settings.SettingsSender;
import com.braredex.client.settings.SettingsStorage;

public class NumberingSettingsFragment extends Fragment {
    TextView numberPrefix;
    TextView numberExample;
    RadioButton radioButtonAll;
    RadioButton radioButtonPrinted;
    RadioButton radioButtonNone;
    Button saveButton;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_numbering_settings, container, false);

        numberPrefix = view.findViewById(R.id.numberPrefix);
        numberExample = view.findViewById(R.id.numberExample);
        radioButtonAll = view.findViewById(R.id.radioButtonAll);
        radioButtonPrinted = view.findViewById(R.id.radioButtonPrinted);
        radioButtonNone = view.findViewById(R.id.radioButtonNone);
        saveButton = view.findViewById(R.id.save);

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        numberPrefix.setText(settingsStorage.getReceiptCode());
        // For a receipt code "A" this yields "A-1, A-2, A-3".
        String example = settingsStorage.getReceiptCode() + "-1" + ", " + settingsStorage.getReceiptCode() + "-2" + ", "
                + settingsStorage.getReceiptCode() + "-3";
        numberExample.setText(example);

        NumberingMode numberingMode = settingsStorage.getNumberingMode();
        // Each case sets all three buttons explicitly. A mode outside these three cases leaves
        // every button unchecked, and a null mode makes the switch throw a NullPointerException.
        switch (numberingMode) {
            case allReceipts:
                radioButtonAll.setChecked(true);
                radioButtonPrinted.setChecked(false);
                radioButtonNone.setChecked(false);
                break;
            case onlyPrinted:
                radioButtonAll.setChecked(false);
                radioButtonPrinted.setChecked(true);
                radioButtonNone.setChecked(false);
                break;
            case none:
                radioButtonAll.setChecked(false);
                radioButtonPrinted.setChecked(false);
                radioButtonNone.setChecked(true);
                break;
        }

        // The context is captured at view creation and later used inside the click listener to
        // build the dialog.
        Context context = getContext();

        saveButton.setOnClickListener(v -> {
            NumberingMode numberingModeNew = null;
            if (radioButtonAll.isChecked()) {
                numberingModeNew = NumberingMode.allReceipts;
            } else if (radioButtonPrinted.isChecked()) {
                numberingModeNew = NumberingMode.onlyPrinted;
            } else if (radioButtonNone.isChecked()) {
                numberingModeNew = NumberingMode.none;
            }

            // If no button is checked, nothing is saved and the screen stays open.
            if (numberingModeNew == null) {
                return;
            }

            // Only allReceipts skips the confirmation; onlyPrinted and none both show the warning
            // first.
            if (numberingModeNew != NumberingMode.allReceipts) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.numbering_warning));
                // The lambda needs an effectively final copy because numberingModeNew is
                // reassigned above.
                NumberingMode finalNumberingModeNew = numberingModeNew;
                builder.setPositiveButton(context.getResources().getString(R.string.numbering_warning_ok), (dialogInterface, i) -> {
                    // The order is: store locally, send the stored settings, then return to the
                    // previous screen.
                    settingsStorage.setNumberingMode(finalNumberingModeNew);
                    SettingsSender.sendSettingsToServer();
                    Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
                });
                // Cancel only dismisses the dialog; nothing is stored and the screen stays open.
                builder.setNeutralButton(context.getResources().getString(R.string.cancel), (dialog, id) -> {
                });

                builder.show();
            } else {
                settingsStorage.setNumberingMode(numberingModeNew);
                SettingsSender.sendSettingsToServer();
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
            }
        });

        return view;
    }
}
