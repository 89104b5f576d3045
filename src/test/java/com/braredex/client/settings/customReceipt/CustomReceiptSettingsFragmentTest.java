/*
 * Tests the custom receipt layout screen: it shows the server's template, a switch turns the
 * template on, and refresh-and-print prints the device's last receipt through that template. The
 * printing tests first make a sale with sellM1 so that a last receipt exists. They then clear
 * PrintedLog so that only the new print is inspected, and open the screen with openCustomReceipt.
 * The missing-receipt test skips the sale. Printed output is read back through
 * TestApp.printedText.
 */
package com.braredex.client.settings.customReceipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CustomReceiptSettingsFragmentTest {

    /** The server's template is shown; with the switch on, "refresh and print" prints the last receipt through it. */
    @Test
    public void printsLastReceiptWithServerTemplate() {
        MainActivity activity = TestApp.startLoggedIn();
        String template;
        // The template is copied out under the store's lock before the sale, so the later
        // comparison uses what the server held.
        synchronized (TestApp.backend().store()) {
            template = TestApp.backendCompany().receiptTemplate;
        }
        sellM1(activity);
        ReceiptStorage receipts = PosApplication.get().getDbStorage().getReceiptStorage();
        // Gets the number of the sale just made through the last receipt id kept for this device's
        // receipt code; the print is recognised by that number.
        String number = receipts.getReceiptById(receipts.getLastReceiptId(
                PosApplication.get().getSettingsStorage().getReceiptCode())).getReceiptNumber();
        // Cleared after the sale, so printing done by the sale itself cannot satisfy the later
        // waits.
        PrintedLog.clear();

        openCustomReceipt(activity);
        View root = TestApp.fragment(activity).getView();
        TextView preview = root.findViewById(R.id.customReceiptView);
        TestApp.waitFor(() -> template.equals(preview.getText().toString()));
        // The print button stays hidden until the switch turns the custom receipt on.
        assertEquals(View.GONE, root.findViewById(R.id.refreshAndPrint).getVisibility());
        TestApp.click(activity, R.id.enableCustomReceipt);
        assertEquals(View.VISIBLE, root.findViewById(R.id.refreshAndPrint).getVisibility());

        TestApp.click(activity, R.id.refreshAndPrint);
        // The leading space keeps a longer number that merely ends in the same digits from
        // matching.
        TestApp.waitFor(() -> TestApp.printedText().contains(" " + number));
        // The template's bold total line, its value right-aligned in the placeholder's width.
        assertTrue(TestApp.printedText(), TestApp.printedText().contains("Celkem:                         45,00Kč"));

        // The switch state is checked only after leaving the screen, so this asserts that it
        // outlasts the screen's exit.
        activity.onBackPressed();
        TestApp.idle();
        assertTrue(PosApplication.get().getSettingsStorage().isEnableReceiptTemplate());
    }

    /** A stray closing brace in a line's text is reported on the paper instead of hanging the print. */
    @Test
    public void reportsStrayClosingBraceInTemplate() {
        MainActivity activity = TestApp.startLoggedIn();
        synchronized (TestApp.backend().store()) {
            TestApp.backendCompany().receiptTemplate = "[n]Thanks :}";
        }
        sellM1(activity);
        PrintedLog.clear();

        openCustomReceipt(activity);
        TestApp.click(activity, R.id.enableCustomReceipt);
        TestApp.click(activity, R.id.refreshAndPrint);
        TestApp.waitFor(() -> TestApp.printedText().contains("Cannot parse template"));
        assertTrue(TestApp.printedText(), TestApp.printedText().contains("line [1]"));
    }

    /** A cash sale of M1 on this device, stored as its last receipt. */
    private static void sellM1(MainActivity activity) {
        TestApp.click(activity, R.id.buttonM);
        TestApp.click(activity, R.id.button1);
        TestApp.click(activity, R.id.buttonReceipt);
        TestApp.click(activity, R.id.create_receipt);
        // Waits until the receipt storage has a last receipt id for this device's code, which
        // refresh-and-print needs.
        TestApp.waitFor(() -> PosApplication.get().getDbStorage().getReceiptStorage()
                .getLastReceiptId(PosApplication.get().getSettingsStorage().getReceiptCode()) != null);
    }

    /** Without a receipt made on this device nothing is printed, only a message shown. */
    @Test
    public void printsNothingWithoutLastReceipt() {
        MainActivity activity = TestApp.startLoggedIn();
        PrintedLog.clear();
        openCustomReceipt(activity);
        TestApp.click(activity, R.id.enableCustomReceipt);
        TestApp.click(activity, R.id.refreshAndPrint);
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null
                && "Cannot find any last receipt on this device".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing may reach the printer log without a receipt; the log was cleared first, so
        // earlier prints don't count.
        assertTrue(PrintedLog.getEntries().isEmpty());
    }

    private static void openCustomReceipt(MainActivity activity) {
        TestApp.drawer(activity, R.id.menu_settings);
        TestApp.clickSettingsRow(activity, activity.getString(R.string.company_settings) + "...");
        TestApp.clickSettingsRow(activity, activity.getString(R.string.custom_receipt_layout));
        assertEquals(R.id.customReceiptSettingsFragment, TestApp.destination(activity));
    }
}
