/*
 * Checks the print settings screen opened from the settings list. Four switches must be hidden,
 * and the currency-replacement label must carry the Kč to CZK pair. Toggled switches must be
 * written to PrintStorage once the screen is paused. Stored values are captured first so each
 * assertion expects their inverse, and returning from the custom layout screen must show the
 * stored eco value again.
 */
package com.braredex.client.settings.print;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.print.paper.ReceiptPresentment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SettingsPrint2FragmentTest {

    /** The built-in printer's switches are stored when the screen is left; COMGATE hides the ones its printer lacks. */
    @Test
    public void storesSwitchesOnLeaving() {
        MainActivity activity = TestApp.startLoggedIn();
        PrintStorage print = PrintStorage.getInstance(activity);
        boolean eco = print.isEcoPrint();
        boolean autoPrint = print.isAutoPrint();
        boolean replace = print.isReplaceCurrencySymbol();
        boolean qr = print.isPrintReceiptQRCode();
        // Captured because its switch is hidden, so the test can check that leaving the screen
        // keeps the stored value rather than resetting it.
        ReceiptPresentment presentment = print.getReceiptPresentment();

        TestApp.openSettingsRowFor(activity, R.id.settingsPrint2Fragment);
        assertEquals(R.id.settingsPrint2Fragment, TestApp.destination(activity));
        View root = TestApp.fragment(activity).getView();
        assertEquals(View.GONE, root.findViewById(R.id.switchNiceReceipt).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.stripAccents).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.switchPrintCustomerCardReceipt).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.switchPrintMerchantCardReceipt).getVisibility());
        // The label is the string resource followed by the symbol and the code that replaces it.
        assertEquals(activity.getString(R.string.settings_print_switch_replace) + " Kč -> CZK",
                ((TextView) root.findViewById(R.id.replaceCurrencySymbol)).getText().toString());

        TestApp.click(activity, R.id.switchEcoPrint);
        TestApp.click(activity, R.id.switchAutoPrint);
        TestApp.click(activity, R.id.replaceCurrencySymbol);
        TestApp.click(activity, R.id.printReceiptQRCode);
        // Leaving for the custom layout screen pauses this one, which saves.
        TestApp.click(activity, R.id.custom_receipt_layout);
        // The assertions below run while this screen is paused under the custom layout screen, not
        // after it was closed.
        assertEquals(R.id.customReceiptSettingsFragment, TestApp.destination(activity));

        assertEquals(!eco, print.isEcoPrint());
        assertEquals(!autoPrint, print.isAutoPrint());
        assertEquals(!replace, print.isReplaceCurrencySymbol());
        assertEquals(!qr, print.isPrintReceiptQRCode());
        // The hidden presentment switch keeps what was stored (as checked-or-basic).
        assertEquals(presentment == ReceiptPresentment.modern ? ReceiptPresentment.modern : ReceiptPresentment.basic,
                print.getReceiptPresentment());

        activity.onBackPressed();
        TestApp.idle();
        // The root is looked up again after returning, so the check reads the switches as they are
        // shown now, not the old view.
        View again = TestApp.fragment(activity).getView();
        assertEquals(!eco, ((CompoundButton) again.findViewById(R.id.switchEcoPrint)).isChecked());
    }
}
