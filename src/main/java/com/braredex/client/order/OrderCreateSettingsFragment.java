/*
 * Settings screen for how orders are created and printed. onCreateView binds the switches and
 * radio buttons and loads their state from SettingsStorage. onPause writes every control back and
 * pushes the settings to the server. The customer-print switch controls whether the two pickup QR
 * switches are shown, and toggling the QR order code switch turns separate orders on.
 */
package com.braredex.client.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.settings.SettingsSender;
import com.braredex.client.settings.SettingsStorage;

public class OrderCreateSettingsFragment extends Fragment {

    RadioButton radioButtonOrderBill;
    RadioButton radioButtonOrderBillAndReceipt;
    RadioButton radioButtonOrderBillCreateAsk;
    RadioButton radioButtonOrderBillCreateUpdate;
    RadioButton radioButtonOrderBillCreateKeep;
    SwitchCompat separateOrders;
    SwitchCompat printOrder;
    SwitchCompat printOrderCustomer;
    SwitchCompat printOrderCustomerQrCode;
    SwitchCompat printOrderCustomerQrOrderCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_create_settings, container, false);
        radioButtonOrderBill = v.findViewById(R.id.radioButtonOrderBill);
        radioButtonOrderBillAndReceipt = v.findViewById(R.id.radioButtonOrderBillAndReceipt);
        radioButtonOrderBillCreateAsk = v.findViewById(R.id.radioButtonOrderBillCreateAsk);
        radioButtonOrderBillCreateUpdate = v.findViewById(R.id.radioButtonOrderBillCreateUpdate);
        radioButtonOrderBillCreateKeep = v.findViewById(R.id.radioButtonOrderBillCreateKeep);
        separateOrders = v.findViewById(R.id.separateOrders);
        printOrder = v.findViewById(R.id.printOrder);
        printOrderCustomer = v.findViewById(R.id.printOrderCustomer);
        printOrderCustomerQrCode = v.findViewById(R.id.printOrderCustomerQrCode);
        printOrderCustomerQrOrderCode = v.findViewById(R.id.printOrderCustomerQrOrderCode);

        // Visibility first follows the layout's default checked state. The listener registered
        // next is already in place when setChecked below loads the stored value, so a change there
        // updates visibility too.
        printOrderCustomerQrCode.setVisibility(printOrderCustomer.isChecked() ? View.VISIBLE : View.GONE);
        printOrderCustomerQrOrderCode.setVisibility(printOrderCustomer.isChecked() ? View.VISIBLE : View.GONE);
        printOrderCustomer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            printOrderCustomerQrCode.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            printOrderCustomerQrOrderCode.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        separateOrders.setChecked(settings.isSeparateOrders());
        printOrder.setChecked(settings.isOrderPrintWhenCreate());
        printOrderCustomer.setChecked(settings.isOrderPrintForCustomerWhenCreate());
        printOrderCustomerQrCode.setChecked(settings.isOrderPrintForCustomerPickUpQRCodeWhenCreate());
        printOrderCustomerQrOrderCode.setChecked(settings.isOrderPrintForCustomerPickUpQROrderCodeWhenCreate());

        // Registered after the stored values are loaded, so loading does not fire it. Any user
        // toggle of this switch, on or off, checks separateOrders.
        printOrderCustomerQrOrderCode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            separateOrders.setChecked(true);
        });

        // Each radio button is checked only when the stored value matches it; a stored value that
        // matches none leaves the buttons as the layout set them.
        if (settings.getOrderCreationType() == OrderCreationType.billAndReceipt) {
            radioButtonOrderBillAndReceipt.setChecked(true);
        }
        if (settings.getOrderCreationType() == OrderCreationType.bill) {
            radioButtonOrderBill.setChecked(true);
        }
        OrderBillUpdateType up = settings.getOrderBillUpdateType();
        if (up == OrderBillUpdateType.ask) {
            radioButtonOrderBillCreateAsk.setChecked(true);
        }
        if (up == OrderBillUpdateType.update) {
            radioButtonOrderBillCreateUpdate.setChecked(true);
        }
        if (up == OrderBillUpdateType.keep) {
            radioButtonOrderBillCreateKeep.setChecked(true);
        }


        return v;
    }

    /**
     * Saving on every pause writes the choices back whenever the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        save();
    }


    private void save() {
        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        settings.setSeparateOrders(separateOrders.isChecked());
        settings.setOrderPrintWhenCreate(printOrder.isChecked());
        settings.setOrderPrintForCustomerWhenCreate(printOrderCustomer.isChecked());
        settings.setOrderPrintForCustomerPickUpQRCodeWhenCreate(printOrderCustomerQrCode.isChecked());
        settings.setOrderPrintForCustomerPickUpQROrderCodeWhenCreate(printOrderCustomerQrOrderCode.isChecked());
        // Each radio button updates the stored type only when it is checked. If none in a set is
        // checked, the previous value is kept; if several are, the last one written wins.
        if (radioButtonOrderBill.isChecked()) {
            settings.setOrderCreationType(OrderCreationType.bill);
        }
        if (radioButtonOrderBillAndReceipt.isChecked()) {
            settings.setOrderCreationType(OrderCreationType.billAndReceipt);
        }

        if (radioButtonOrderBillCreateAsk.isChecked()) {
            settings.setOrderBillUpdateType(OrderBillUpdateType.ask);
        }
        if (radioButtonOrderBillCreateUpdate.isChecked()) {
            settings.setOrderBillUpdateType(OrderBillUpdateType.update);
        }
        if (radioButtonOrderBillCreateKeep.isChecked()) {
            settings.setOrderBillUpdateType(OrderBillUpdateType.keep);
        }
        // Runs after every local write, so each pause sends the full settings to the server even
        // when nothing changed.
        SettingsSender.sendSettingsToServer();
    }
}
