/*
 * Settings screen for the payment step: four on/off switches, the default payment mode and the six
 * button slots of a PaymentTypeConfiguration. onCreateView loads every control from
 * SettingsStorage. Each slot is a spinner listing a "not set" entry, the PaymentTypes marked for
 * payment and the current country's additional types, with each entry tinted in its type's colour.
 * There is no save button: onPause writes every control back to SettingsStorage, rebuilds the
 * configuration from the six spinners and sends the settings to the server, so changes are kept
 * each time the fragment pauses.
 */
package com.braredex.client.settings.paymentType;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.country.CountryService;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.settings.PaymentMode;
import com.braredex.client.settings.SettingsSender;
import com.braredex.client.settings.SettingsStorage;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeSettingsFragment extends Fragment {
    SwitchCompat switchShowPrintButton;
    SwitchCompat switchShowShareButton;
    SwitchCompat switchShowNewReceiptButton;
    SwitchCompat switchSkipCashReturnDialog;
    RadioGroup radioGroupPaymentMode;
    RadioButton radioPaymentModeDefaultCash;
    RadioButton radioPaymentModeDefaultCard;
    RadioButton radioPaymentModeAsk;
    private Spinner spinnerRight3;
    private Spinner spinnerRight2;
    private Spinner spinnerRight1;
    private Spinner spinnerLeft3;
    private Spinner spinnerLeft2;
    private Spinner spinnerLeft1;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_payment_type, container, false);

        switchShowPrintButton = view.findViewById(R.id.showPrintButton);
        switchShowPrintButton.setChecked(PosApplication.get().getSettingsStorage().isShowPrintButton());
        switchShowShareButton = view.findViewById(R.id.showShareButton);
        switchShowShareButton.setChecked(PosApplication.get().getSettingsStorage().isShowShareButton());
        switchShowNewReceiptButton = view.findViewById(R.id.showNewReceiptButton);
        switchShowNewReceiptButton.setChecked(PosApplication.get().getSettingsStorage().isShowNewReceiptButton());
        switchSkipCashReturnDialog = view.findViewById(R.id.skipCashReturnDialog);
        switchSkipCashReturnDialog.setChecked(PosApplication.get().getSettingsStorage().isSkipCashReturn());

        // This is read once here; each spinner then starts on the type stored for its slot.
        PaymentTypeConfiguration paymentTypeConfiguration = PosApplication.get().getSettingsStorage().getPaymentTypeConfiguration();

        spinnerLeft3 = view.findViewById(R.id.spinnerLeft3);
        spinnerLeft2 = view.findViewById(R.id.spinnerLeft2);
        spinnerLeft1 = view.findViewById(R.id.spinnerLeft1);
        spinnerRight3 = view.findViewById(R.id.spinnerRight3);
        spinnerRight2 = view.findViewById(R.id.spinnerRight2);
        spinnerRight1 = view.findViewById(R.id.spinnerRight1);

        // The spinners' line numbers and sides must match the getPaymentType arguments, because
        // save rebuilds the configuration by spinner position.
        fillSpinnerData(spinnerLeft3, paymentTypeConfiguration.getPaymentType(3, true));
        fillSpinnerData(spinnerLeft2, paymentTypeConfiguration.getPaymentType(2, true));
        fillSpinnerData(spinnerLeft1, paymentTypeConfiguration.getPaymentType(1, true));
        fillSpinnerData(spinnerRight3, paymentTypeConfiguration.getPaymentType(3, false));
        fillSpinnerData(spinnerRight2, paymentTypeConfiguration.getPaymentType(2, false));
        fillSpinnerData(spinnerRight1, paymentTypeConfiguration.getPaymentType(1, false));

        radioGroupPaymentMode = view.findViewById(R.id.paymentMode);
        radioPaymentModeDefaultCash = view.findViewById(R.id.paymentModeCash);
        radioPaymentModeDefaultCard = view.findViewById(R.id.paymentModeCard);
        radioPaymentModeAsk = view.findViewById(R.id.paymentModeAsk);
        PaymentMode paymentMode = PosApplication.get().getSettingsStorage().getPaymentMode();
        // A mode outside these cases leaves the group unchecked; save then checks no branch and
        // leaves the stored mode unchanged.
        switch (paymentMode) {
            case defaultCash:
                radioGroupPaymentMode.check(R.id.paymentModeCash);
                break;
            case defaultCard:
                radioGroupPaymentMode.check(R.id.paymentModeCard);
                break;
            case ask:
                radioGroupPaymentMode.check(R.id.paymentModeAsk);
                break;
        }

        return view;
    }

    private void fillSpinnerData(Spinner spinner, PaymentType paymentType) {
        List<PaymentTypeName> list = new ArrayList<>();

        // Position 0 is the "not set" choice with a null type. A spinner shows position 0 by
        // default, so an empty slot, or a stored type not in this list, appears as "not set".
        list.add(new PaymentTypeName(null, "<" + getResources().getString(R.string.not_set) + ">"));

        int paymentTypeIndex = -1;
        // The counter starts at 1 because position 0 is taken, and it only advances when an entry
        // is added, so it always equals the new entry's list position. For example, if values()
        // were CASH, X (not for payment), CARD, then CARD would sit at position 2.
        int i = 1;
        for (PaymentType paymentType1 : PaymentType.values()) {
            if (paymentType1.isForPayment()) {
                list.add(new PaymentTypeName(paymentType1, getResources().getString(paymentType1.getButtonResourceId())));
                if (paymentType == paymentType1) {
                    paymentTypeIndex = i;
                }
                i++;
            }
        }

        // Country-specific types are appended after the general ones and continue the same
        // counter; if a type appears in both lists, the later position is the one selected.
        for (PaymentType paymentType1 : CountryService.getInstance().findCountry().additionalPaymentTypes()) {
            list.add(new PaymentTypeName(paymentType1, getResources().getString(paymentType1.getButtonResourceId())));
            if (paymentType == paymentType1) {
                paymentTypeIndex = i;
            }
            i++;
        }

        // Overrides both the closed-spinner view and the dropdown rows so that each payment entry
        // is backed by its type's colour resource; the "not set" row gets no colour.
        ArrayAdapter<PaymentTypeName> adapter = new ArrayAdapter<PaymentTypeName>(
                requireContext(),
                R.layout.spinner_dropdown_item_colored,
                list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                // getItem can return null, so the item is checked before its type is read.
                PaymentTypeName item = getItem(position);
                if (item != null && item.getPaymentType() != null) {
                    tv.setBackgroundColor(
                            requireContext().getColor(item.getPaymentType().getColor()));
                }
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView,
                        parent);
                TextView tv = (TextView) view;
                PaymentTypeName item = getItem(position);
                if (item != null && item.getPaymentType() != null) {
                    tv.setBackgroundColor(requireContext()
                            .getColor(item.getPaymentType().getColor()));
                }

                return tv;
            }
        };

        spinner.setAdapter(adapter);

        // -1 means the stored type was not found, so the default selection of "not set" stays.
        if (paymentTypeIndex != -1) {
            spinner.setSelection(paymentTypeIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause covers leaving by back, navigation or the app going to the
        // background.
        save();
    }

    private void save() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        // If no radio button is checked, the stored payment mode is left as it was.
        if (radioPaymentModeDefaultCash.isChecked()) {
            settingsStorage.setPaymentMode(PaymentMode.defaultCash);
        } else if (radioPaymentModeDefaultCard.isChecked()) {
            settingsStorage.setPaymentMode(PaymentMode.defaultCard);
        } else if (radioPaymentModeAsk.isChecked()) {
            settingsStorage.setPaymentMode(PaymentMode.ask);
        }

        settingsStorage.setShowPrintButton(switchShowPrintButton.isChecked());
        settingsStorage.setShowShareButton(switchShowShareButton.isChecked());
        settingsStorage.setShowNewReceiptButton(switchShowNewReceiptButton.isChecked());
        settingsStorage.setSkipCashReturn(switchSkipCashReturnDialog.isChecked());

        // The arguments follow the constructor's order, left1 through left3 and then right1
        // through right3, which differs from the order the spinners were filled in.
        PaymentTypeConfiguration paymentTypeConfiguration = new PaymentTypeConfiguration(
                toSelectedPaymentType(spinnerLeft1),
                toSelectedPaymentType(spinnerLeft2),
                toSelectedPaymentType(spinnerLeft3),
                toSelectedPaymentType(spinnerRight1),
                toSelectedPaymentType(spinnerRight2),
                toSelectedPaymentType(spinnerRight3)
        );
        settingsStorage.setPaymentTypeConfiguration(paymentTypeConfiguration);

        // Sent only after every value has been written to SettingsStorage.
        SettingsSender.sendSettingsToServer();
    }

    @Nullable
    private static PaymentType toSelectedPaymentType(Spinner spinner) {
        // The cast holds because fillSpinnerData gives every spinner here an adapter of
        // PaymentTypeName. The result is null when "not set" is selected.
        return ((PaymentTypeName) spinner.getSelectedItem()).getPaymentType();
    }

    /**
     * Pairs a payment type, or null for "not set", with its label. ArrayAdapter shows each entry
     * through toString, which is why that method returns the name.
     */
    private static class PaymentTypeName {
        PaymentType paymentType;
        String name;

        public PaymentTypeName(PaymentType paymentType, String name) {
            this.paymentType = paymentType;
            this.name = name;
        }

        public PaymentType getPaymentType() {
            return paymentType;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
