/*
 * Drives the payment-type settings screen end to end: one spinner is set by its visible title,
 * another is cleared, and the payment-mode and print-button switches are toggled. Leaving the
 * screen must store all of these in SettingsStorage and send the print-button value to the
 * backend. The test then opens a receipt and checks that the configured buttons appear there.
 * Finally, tapping the voucher button must make the stub backend record a receipt paid by voucher.
 */
package com.braredex.client.settings.paymentType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.Spinner;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.settings.PaymentMode;
import com.braredex.client.settings.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PaymentTypeSettingsFragmentTest {

    /**
     * The chosen buttons and default mode are stored on leaving, sent, and the receipt screen shows those buttons;
     * the chosen one pays.
     */
    @Test
    public void chosenButtonsReachReceiptScreen() {
        MainActivity activity = TestApp.startLoggedIn();
        SettingsStorage storage = PosApplication.get().getSettingsStorage();
        // Read before the toggle, so the later checks expect the inverse whatever the stored value
        // was.
        boolean printButton = storage.isShowPrintButton();
        TestApp.openSettingsRowFor(activity, R.id.paymentTypeSettingsFragment);
        assertEquals(R.id.paymentTypeSettingsFragment, TestApp.destination(activity));

        select(activity, R.id.spinnerLeft1, activity.getString(R.string.receipt_button_voucher));
        ((Spinner) activity.findViewById(R.id.spinnerRight1)).setSelection(0);
        TestApp.click(activity, R.id.paymentModeAsk);
        TestApp.click(activity, R.id.showPrintButton);
        // The choices are stored on leaving the fragment, not on each click, so the assertions
        // only hold after this back press and idle.
        activity.onBackPressed();
        TestApp.idle();

        assertEquals(PaymentMode.ask, storage.getPaymentMode());
        assertEquals(!printButton, storage.isShowPrintButton());
        PaymentTypeConfiguration configuration = storage.getPaymentTypeConfiguration();
        assertEquals(PaymentType.VOUCHER, configuration.getPaymentType(1, true));
        assertNull(configuration.getPaymentType(1, false));
        // The device setting reaches the backend asynchronously, so this polls; the sent value is
        // compared with the boolean's string form.
        TestApp.waitFor(() -> String.valueOf(!printButton).equals(TestApp.sentDeviceSetting("printButton")));

        activity.onBackPressed();
        TestApp.idle();
        TestApp.click(activity, R.id.buttonM);
        TestApp.click(activity, R.id.button1);
        TestApp.click(activity, R.id.buttonReceipt);
        TestApp.click(activity, R.id.create_receipt);
        // The taps above lead to the receipt screen, which is reached asynchronously, hence the
        // wait instead of a direct check.
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.receiptFragment);
        Button left1 = activity.findViewById(R.id.left1);
        Button right1 = activity.findViewById(R.id.right1);
        assertEquals(activity.getString(R.string.receipt_button_voucher), left1.getText().toString());
        assertFalse(right1.isEnabled());
        assertEquals("", right1.getText().toString());

        left1.performClick();
        TestApp.waitFor(() -> {
            // Backend threads change the stub store, so its receipts are read under the store's
            // lock.
            synchronized (TestApp.backend().store()) {
                return TestApp.backendCompany().receipts.values().stream().anyMatch(r -> r.data.has("paymentType")
                        && "VOUCHER".equals(r.data.get("paymentType").getAsString()));
            }
        });
    }

    /**
     * Selects the first entry whose toString equals title exactly and idles so selection listeners
     * run; an AssertionError names the title when no entry matches.
     */
    private static void select(MainActivity activity, int spinnerId, String title) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(title)) {
                spinner.setSelection(i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }
}
