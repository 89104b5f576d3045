/*
 * Exercises the receipt screen's menu actions on a receipt sold through the keypad: printing, eco
 * print, sharing, PDF download with system print, notes, buyers and late numbering. sellEspresso
 * logs in, clears the printer log and sells M1, so each test starts with one receipt and an empty
 * printed text. Outcomes are read from the printed text, the started share intent, the shadowed
 * system print jobs, the receipt data held by the stub backend and the local receipt storage.
 * Sending and printing finish asynchronously, so most checks poll with waitFor instead of
 * asserting at once.
 */
package com.braredex.client.receipt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.NumberingMode;
import com.braredex.client.start.SystemPrint;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The receipt screen's actions on a receipt just sold through the keypad (M1 = Espresso 45 CZK, paid cash). */
@RunWith(AppTestRunner.class)
public class ReceiptFragmentTest {

    private MainActivity activity;

    @Test
    public void printsReceiptOnTerminalPrinter() {
        sellEspresso();
        TestApp.menu(activity, R.id.menu_print);
        TestApp.waitFor(() -> TestApp.printedText().contains("Espresso"));
        assertTrue(TestApp.printedText().contains("P1-1"));
        // The amount is printed with a decimal comma, 45,00.
        assertTrue(TestApp.printedText().contains("45,00"));
    }

    @Test
    public void ecoPrintsOnlyTotalAndLink() {
        ReceiptId receiptId = sellEspresso();
        TestApp.menu(activity, R.id.menu_eco_print);
        TestApp.waitFor(() -> TestApp.printedText().contains("45,00"));
        // Eco print leaves out the item lines, so the total appears but the item name does not.
        assertFalse(TestApp.printedText().contains("Espresso"));
        // The server learns through printNum that the receipt was printed once.
        TestApp.waitFor(() -> TestApp.serverReceipt(receiptId) != null
                && "1".equals(str(TestApp.serverReceipt(receiptId), "printNum")));
    }

    @Test
    public void sharesReceiptTextWithPdfAndPaymentQrLinks() {
        ReceiptId receiptId = sellEspresso();
        // Paid by bank transfer: the text also carries the payment QR code's link.
        TestApp.click(activity, R.id.left2);
        TestApp.menu(activity, R.id.menu_share);
        // Sharing starts a chooser whose EXTRA_INTENT holds the real ACTION_SEND intent carrying
        // the receipt text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Espresso"));
        assertTrue(text, text.contains("P1-1"));
        // Both links end with the receipt's id.
        assertTrue(text, text.contains("/doc/receipt/" + receiptId.getId()));
        assertTrue(text, text.contains("/doc/payment-qr-code/" + receiptId.getId()));
    }

    @Test
    @Config(shadows = SystemPrint.class)
    public void downloadsPdfReceiptAndPrintsIt() throws Exception {
        sellEspresso();
        // The PDF comes from the server copy, so the menu is used only after the receipt has
        // reached the backend.
        TestApp.waitFor(() -> TestApp.serverReceipt(receiptId()) != null);
        File pdf = new File(activity.getFilesDir(), "shared/invoice.pdf");
        TestApp.menu(activity, R.id.menu_pdf_receipt);
        // The file is written while it downloads; the app prints it once the download has ended.
        List<SystemPrint.Job> jobs = new ArrayList<>();
        // addAll returns true once at least one job has been taken, which ends the wait; the idle
        // and the second take then collect any later job, so the count check below would catch a
        // second print.
        TestApp.waitFor(() -> jobs.addAll(SystemPrint.takeJobs()));
        TestApp.idle();
        jobs.addAll(SystemPrint.takeJobs());
        // ISO-8859-1 maps every byte to one char, so the binary PDF decodes without errors and its
        // ASCII header and text can be searched.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF"));
        assertTrue(content.contains("P1-1"));
        // No toast means no error was reported during the download or the printing.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, jobs.size());
        assertTrue(SystemPrint.textLines(jobs.get(0).document).contains("1.0 x Espresso   45.0"));
    }

    @Test
    public void addsNoteSentToServer() {
        ReceiptId receiptId = sellEspresso();
        TestApp.menu(activity, R.id.menu_add_note);
        dialogEditText().setText("Table by the window");
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> TestApp.serverReceipt(receiptId) != null
                && "Table by the window".equals(str(TestApp.serverReceipt(receiptId), "note")));
    }

    /** Without the server the buyer can't be looked up: the buyer screen takes it as text. */
    @Test
    public void addsBuyerAsTextWhileOffline() {
        ReceiptId receiptId = sellEspresso();
        // Going offline only after the sale keeps the sale itself synced, while the buyer lookup
        // cannot reach the server.
        TestApp.backend().setOffline(true);
        TestApp.menu(activity, R.id.menu_add_buyer);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.selectBuyerFragment);
        TestApp.type(activity, R.id.editCompanyReceiptName, "Firma s.r.o., Praha");
        TestApp.click(activity, R.id.save);
        // Saving returns to the receipt screen and stores the typed text as the local receipt's
        // buyer.
        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
        assertEquals("Firma s.r.o., Praha",
                PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId).getBuyer());
    }

    @Test
    public void numbersUnnumberedReceipt() {
        activity = TestApp.startLoggedIn();
        // With numbering only for printed receipts, a new sale is sent without a number and with
        // the validity "unnumbered".
        PosApplication.get().getSettingsStorage().setNumberingMode(NumberingMode.onlyPrinted);
        ReceiptId receiptId = TestApp.createReceipt(activity, "M1");
        TestApp.waitFor(() -> TestApp.serverReceipt(receiptId) != null);
        assertEquals("unnumbered", str(TestApp.serverReceipt(receiptId), "validity"));
        TestApp.menu(activity, R.id.menu_add_receipt_number);
        // The menu action assigns the first number, P1-1, after which the receipt is valid.
        TestApp.waitFor(() -> "P1-1".equals(str(TestApp.serverReceipt(receiptId), "receiptNumber")));
        assertEquals("valid", str(TestApp.serverReceipt(receiptId), "validity"));
    }

    private ReceiptId sellEspresso() {
        activity = TestApp.startLoggedIn();
        // Clearing the shared printer log keeps printing from earlier steps out of the printedText
        // checks.
        PrintedLog.clear();
        return TestApp.createReceipt(activity, "M1");
    }

    private ReceiptId receiptId() {
        // Reads the receipt currently shown from the activity-scoped ReceiptModel.
        return new ViewModelProvider(activity).get(ReceiptModel.class).getReceiptIdData().getValue();
    }

    private static String str(JsonObject o, String key) {
        // Returns null when the object is null, lacks the key or holds JSON null, so it can sit
        // inside polling conditions before the server has the receipt.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static EditText dialogEditText() {
        // Searches the latest dialog's view tree for its text field and fails the test when there
        // is none.
        EditText found = TestApp.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(found);
        return found;
    }
}
