/*
 * Builds a print-settings screen that loads each receipt option from PrintStorage into a switch
 * when the view is created, then writes every switch state back to the same storage when the
 * fragment pauses. The switch fields are assigned in onCreateView and read in save, so save
 * depends on onCreateView having run first. The device edition decides which of four switches are
 * shown, and a button opens a separate custom receipt layout screen.
 */
package com.braredex.client.settings.print;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Company;
import com.braredex.client.print.paper.ReceiptPresentment;

public class SettingsPrint2Fragment extends Fragment {
    /**
     * The switches are kept as fields so that save, called from onPause, can read their state
     * after onCreateView has finished.
     */
    SwitchCompat switchEcoPrint;
    SwitchCompat switchNiceReceipt;
    SwitchCompat switchStripAccent;
    SwitchCompat replaceCurrencySymbol;
    SwitchCompat switchPrintReceiptReference;
    SwitchCompat switchPrintReceiptQRCode;
    SwitchCompat switchAutoPrint;
    SwitchCompat switchPrintCustomerCardReceipt;
    SwitchCompat switchPrintMerchantCardReceipt;
    Button customReceiptLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_print2, container, false);
        final PrintStorage print = PrintStorage.getInstance(this.getContext());

        this.switchEcoPrint = rootView.findViewById(R.id.switchEcoPrint);
        this.switchEcoPrint.setChecked(print.isEcoPrint());

        this.switchNiceReceipt = rootView.findViewById(R.id.switchNiceReceipt);
        // The presentment setting is shown as one switch: checked only when the stored value is
        // modern, and save writes modern or basic from it.
        this.switchNiceReceipt.setChecked(print.getReceiptPresentment() == ReceiptPresentment.modern);

        this.switchAutoPrint = rootView.findViewById(R.id.switchAutoPrint);
        this.switchAutoPrint.setChecked(print.isAutoPrint());

        this.switchStripAccent = rootView.findViewById(R.id.stripAccents);
        this.switchStripAccent.setChecked(print.isStripAccents());

        this.replaceCurrencySymbol = rootView.findViewById(R.id.replaceCurrencySymbol);
        this.replaceCurrencySymbol.setChecked(print.isReplaceCurrencySymbol());

        // The label shows the mapping that will be applied, for example the switch text followed
        // by "€ -> EUR" for a company whose symbol is € and whose currency code is EUR.
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        String replacedCurrency = getResources().getString(R.string.settings_print_switch_replace) + " " +
                company.getCurrencySymbol() + " -> " + company.getCurrency().getCurrencyCode();
        this.replaceCurrencySymbol.setText(replacedCurrency);

        this.switchPrintReceiptReference = rootView.findViewById(R.id.printReceiptReference);
        this.switchPrintReceiptReference.setChecked(print.isPrintReceiptReference());

        this.switchPrintReceiptQRCode = rootView.findViewById(R.id.printReceiptQRCode);
        this.switchPrintReceiptQRCode.setChecked(print.isPrintReceiptQRCode());

        this.switchPrintCustomerCardReceipt = rootView.findViewById(R.id.switchPrintCustomerCardReceipt);
        this.switchPrintCustomerCardReceipt.setChecked(print.isPrintCustomerCardReceipt());
        this.switchPrintMerchantCardReceipt = rootView.findViewById(R.id.switchPrintMerchantCardReceipt);
        this.switchPrintMerchantCardReceipt.setChecked(print.isPrintMerchantCardReceipt());

        this.customReceiptLayout = rootView.findViewById(R.id.custom_receipt_layout);
        // The nav controller is looked up from the activity's nav_host_fragment when the button is
        // clicked; leaving this screen this way also triggers onPause and therefore save.
        this.customReceiptLayout.setOnClickListener(clicked ->
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment).
                        navigate(R.id.customReceiptSettingsFragment));

        // Each edition check is independent and only sets visibility. For an edition named in none
        // of them, the four switches keep the visibility from the layout. A hidden switch still
        // holds its loaded value, and save writes that value back unchanged.
        if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) {
            this.switchNiceReceipt.setVisibility(View.GONE);
            this.switchPrintCustomerCardReceipt.setVisibility(View.GONE);
            this.switchPrintMerchantCardReceipt.setVisibility(View.GONE);
            this.switchStripAccent.setVisibility(View.GONE);
        }

        if (Edition.getEdition() == Edition.MYPOS) {
            this.switchNiceReceipt.setVisibility(View.VISIBLE);
            this.switchPrintCustomerCardReceipt.setVisibility(View.VISIBLE);
            this.switchPrintMerchantCardReceipt.setVisibility(View.VISIBLE);
            this.switchStripAccent.setVisibility(View.VISIBLE);
        }

        if (Edition.getEdition() == Edition.COMGATE) {
            this.switchNiceReceipt.setVisibility(View.GONE);
            this.switchPrintCustomerCardReceipt.setVisibility(View.GONE);
            this.switchPrintMerchantCardReceipt.setVisibility(View.GONE);
            this.switchStripAccent.setVisibility(View.GONE);
        }

        // This edition keeps both card receipt switches but hides the presentment and accent
        // switches.
        if (Edition.getEdition() == Edition.TEYA) {
            this.switchNiceReceipt.setVisibility(View.GONE);
            this.switchPrintCustomerCardReceipt.setVisibility(View.VISIBLE);
            this.switchPrintMerchantCardReceipt.setVisibility(View.VISIBLE);
            this.switchStripAccent.setVisibility(View.GONE);
        }

        // This is the reverse of the block above: presentment and accent switches are shown, and
        // both card receipt switches are hidden.
        if (Edition.getEdition() == Edition.ICOD) {
            this.switchNiceReceipt.setVisibility(View.VISIBLE);
            this.switchPrintCustomerCardReceipt.setVisibility(View.GONE);
            this.switchPrintMerchantCardReceipt.setVisibility(View.GONE);
            this.switchStripAccent.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // There is no save button, so persisting on every pause is what keeps the user's changes
        // when they leave the screen.
        save();
    }

    /**
     * Every setting shown on this screen is written on each call, whether or not it changed or is
     * visible.
     */
    private void save() {
        final PrintStorage print = PrintStorage.getInstance(this.getContext());

        print.setEcoPrint(this.switchEcoPrint.isChecked());
        // An unchecked switch stores basic, so opening and leaving the screen turns any stored
        // presentment other than modern into basic.
        print.setReceiptPresentment(this.switchNiceReceipt.isChecked() ? ReceiptPresentment.modern : ReceiptPresentment.basic);
        print.setStripAccents(this.switchStripAccent.isChecked());
        print.setReplaceCurrencySymbol(this.replaceCurrencySymbol.isChecked());
        print.setPrintReceiptReference(this.switchPrintReceiptReference.isChecked());
        print.setPrintReceiptQRCode(this.switchPrintReceiptQRCode.isChecked());
        print.setAutoPrint(this.switchAutoPrint.isChecked());
        print.setPrintCustomerCardReceipt(this.switchPrintCustomerCardReceipt.isChecked());
        print.setPrintMerchantCardReceipt(this.switchPrintMerchantCardReceipt.isChecked());
    }
}
