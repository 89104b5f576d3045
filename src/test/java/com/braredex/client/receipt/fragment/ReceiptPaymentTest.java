/*
 * Pays receipts on the receipt screen with the payment mode set to "ask". left1 records a cash
 * payment and left2 a bank transfer, and a second tap on either opens its dialog. Each test logs
 * in with an optional change to the stub company's data, enters a keypad expression and creates
 * the receipt. The cash dialog's displays are read as text with locale spaces normalised, and
 * amounts are typed digit by digit. The outcome is found by polling the stub backend for a receipt
 * that matches a condition. Two further tests check the settings for a new receipt after payment
 * and for printing after payment.
 */
package com.braredex.client.receipt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.PaymentMode;
import com.braredex.client.settings.print.PrintStorage;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigDecimal;
import java.util.function.Predicate;

import stubs.backend.Store;

/**
 * Paying a new receipt on the receipt screen: cash with change (also in a foreign currency) and the Czech cash
 * rounding, bank transfer with its QR code, a new receipt after payment and the receipt printed after payment.
 */
@RunWith(AppTestRunner.class)
public class ReceiptPaymentTest {

    @Test
    public void cashPaymentShowsChange() {
        MainActivity activity = receipt(null, "M1");
        TestApp.click(activity, R.id.left1);
        TestApp.click(activity, R.id.left1);
        View dialog = TestApp.dialogFragmentView(activity, "cash_dialog");
        assertEquals("45,00 Kč", text(dialog, R.id.toPayDisplay));
        press(dialog, "100");
        // The change is 100 received minus 45 to pay, which gives 55,00 Kč.
        assertEquals("55,00 Kč", text(dialog, R.id.moneyReturnDisplay));
        dialog.findViewById(R.id.buttonReceipt).performClick();
        TestApp.idle();

        JsonObject receipt = serverReceipt(r -> r.has("amountReceived")
                && r.get("amountReceived").getAsBigDecimal().compareTo(new BigDecimal("100")) == 0);
        assertEquals("CASH", receipt.get("paymentType").getAsString());
    }

    @Test
    public void onlyCashTotalRoundedToWholeCrowns() {
        MainActivity activity = receipt(null, "12.5");
        ReceiptId receiptId = new ViewModelProvider(activity).get(ReceiptModel.class).getReceiptIdData().getValue();
        // The stored amount stays 12.50; only the cash total is rounded.
        assertEquals(0, PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId).getAmount()
                .compareTo(new BigDecimal("12.50")));
        TestApp.click(activity, R.id.left1);

        // Cash rounding in crowns takes 12.50 up to 13.
        assertEquals(0, serverReceipt(r -> "CASH".equals(str(r, "paymentType")))
                .get("total").getAsBigDecimal().compareTo(new BigDecimal("13")));
    }

    @Test
    public void slovakCashTotalRoundedToFiveCents() {
        MainActivity activity = receipt(company -> {
            // A Slovak company in euros rounds cash to five cents, so 1.23 becomes 1.25.
            company.locale = "sk-SK";
            company.currency = "EUR";
        }, "1.23");
        TestApp.click(activity, R.id.left1);

        assertEquals(0, serverReceipt(r -> "CASH".equals(str(r, "paymentType")))
                .get("total").getAsBigDecimal().compareTo(new BigDecimal("1.25")));
    }

    @Test
    public void cashReceivedInForeignCurrency() {
        MainActivity activity = receipt(null, "M1+M21");
        View dialog = cashDialogInForeignCurrency(activity);
        // M1+M21 costs 4 € in the dialog. Receiving 5 € and returning 25 Kč implies 25 Kč per
        // euro, so 4 € is 100 Kč.
        assertEquals("4,00 €", text(dialog, R.id.toPayDisplay));
        press(dialog, "5");
        assertEquals("25,00 Kč", text(dialog, R.id.moneyReturnDisplay));
        dialog.findViewById(R.id.buttonReceipt).performClick();
        TestApp.idle();

        JsonObject receipt = serverReceipt(r -> "EUR".equals(str(r, "receivedCurrency")));
        assertEquals(0, receipt.get("receivedAmountInCurrency").getAsBigDecimal().compareTo(new BigDecimal("5")));
        // The 5 € received are stored both as 5 in the foreign currency and as 125 Kč.
        assertEquals(0, receipt.get("amountReceived").getAsBigDecimal().compareTo(new BigDecimal("125")));
    }

    @Test
    public void exactForeignPriceIsAccepted() {
        // Sets the first cash exchange rate to 24 Kč per euro.
        MainActivity activity = receipt(company -> company.cashExchangeRates.get(0).getAsJsonObject()
                .addProperty("rate", "24"), "M1");
        View dialog = cashDialogInForeignCurrency(activity);
        // 45 / 24 = 1.875, which is shown rounded as 1,88 €.
        assertEquals("1,88 €", text(dialog, R.id.toPayDisplay));
        press(dialog, "1");
        dialog.findViewById(R.id.buttonDot).performClick();
        press(dialog, "88");
        // Typing exactly the displayed price, 1.88, with the dot key between the digits, completes
        // the payment.
        dialog.findViewById(R.id.buttonReceipt).performClick();
        TestApp.idle();

        JsonObject receipt = serverReceipt(r -> "EUR".equals(str(r, "receivedCurrency")));
        assertEquals(0, receipt.get("receivedAmountInCurrency").getAsBigDecimal().compareTo(new BigDecimal("1.88")));
    }

    @Test
    public void secondBankTapShowsPaymentQrCode() {
        MainActivity activity = receipt(null, "M1");
        TestApp.click(activity, R.id.left2);
        // Waits until the server holds the BANK payment, so the first tap's payment has been sent
        // before the second tap.
        serverReceipt(r -> "BANK".equals(str(r, "paymentType")));
        TestApp.click(activity, R.id.left2);
        View dialog = TestApp.dialogFragmentView(activity, "qr_dialog");
        ImageView qr = dialog.findViewById(R.id.qrCode);
        // The QR image becomes visible only once it has loaded, so the test polls its visibility.
        TestApp.waitFor(() -> qr.getVisibility() == View.VISIBLE);

        assertTrue(qr.getDrawable() != null);
        assertEquals(View.GONE, dialog.findViewById(R.id.noQrCodeInfo).getVisibility());
    }

    @Test
    public void newReceiptAfterPaymentReturnsToCalculator() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // Set after login but before the sale, so it applies to this payment.
        PosApplication.get().getSettingsStorage().setNewReceiptAfterPayment(true);
        createReceipt(activity, "M1");
        TestApp.click(activity, R.id.left2);

        // With the setting on, paying returns straight to the calculator.
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));
        Store store = TestApp.backend().store();
        TestApp.waitFor(() -> {
            synchronized (store) {
                // The server receives a newReceipt event for the next receipt.
                return store.events.stream().anyMatch(e -> "newReceipt".equals(str(e, "eventType")));
            }
        });
    }

    @Test
    public void receiptPrintedAfterPaymentWithAutoPrint() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        PrintStorage.getInstance(activity).setAutoPrint(true);
        createReceipt(activity, "2×M1");
        // Cleared after the receipt is created, so the log holds only printing triggered by the
        // payment.
        PrintedLog.clear();
        TestApp.click(activity, R.id.left2);
        TestApp.waitFor(() -> TestApp.printedText().contains("Espresso"));

        // 2 × 45 = 90,00; no-break spaces in the printed text are replaced first.
        assertTrue(TestApp.printedText(), TestApp.printedText().replace('\u00a0', ' ').contains("90,00"));
    }

    private static String str(JsonObject o, String key) {
        // Returns null when the key is absent or holds JSON null; the object itself must not be
        // null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** Waits until the server holds one receipt matching the condition and gives a copy of it. */
    private static JsonObject serverReceipt(Predicate<JsonObject> condition) {
        Store store = TestApp.backend().store();
        // A one-element array lets the lambda pass out the match, because a lambda cannot assign a
        // captured local variable.
        JsonObject[] found = new JsonObject[1];
        TestApp.waitFor(() -> {
            synchronized (store) {
                for (Store.Receipt r : store.companies.get(Store.COMPANY_ID).receipts.values()) {
                    if (condition.test(r.data)) {
                        // The first match is returned as a deep copy taken under the store's lock,
                        // so it can be read after the lock is released while the backend keeps
                        // changing its data.
                        found[0] = r.data.deepCopy();
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Opens the cash dialog (second cash tap) and switches what is received to the foreign currency. */
    private static View cashDialogInForeignCurrency(MainActivity activity) {
        TestApp.click(activity, R.id.left1);
        TestApp.click(activity, R.id.left1);
        View dialog = TestApp.dialogFragmentView(activity, "cash_dialog");
        // This button switches the received amount to the foreign currency; the idle lets the
        // displays update.
        dialog.findViewById(R.id.moneyReceivedCurrencyButton).performClick();
        TestApp.idle();
        return dialog;
    }

    private static String text(View root, int id) {
        // Formatted amounts may contain no-break or narrow no-break spaces; replacing both with
        // plain spaces lets expected text such as "45,00 Kč" match.
        return ((TextView) root.findViewById(id)).getText().toString().replace('\u00a0', ' ').replace('\u202f', ' ');
    }

    private static void press(View keypad, String digits) {
        int[] ids = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit character into its button index. Only digits work here, since
            // any other character indexes outside the array, so a decimal point needs buttonDot.
            keypad.findViewById(ids[c - '0']).performClick();
            // Idling after each press lets the dialog's displays keep up with every key.
            TestApp.idle();
        }
    }

    /** Logs in with the payment mode "ask", enters the expression and creates the receipt. */
    private static MainActivity receipt(TestApp.CompanyChange change, String expression) {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(change);
        // The payment mode is set before the receipt is created, so the payment buttons decide the
        // payment type.
        PosApplication.get().getSettingsStorage().setPaymentMode(PaymentMode.ask);
        createReceipt(activity, expression);
        return activity;
    }

    /** Types the expression on the keypad, presses receipt, picks the first tax for a plain amount and creates. */
    private static void createReceipt(MainActivity activity, String expression) {
        // The trailing = completes the expression, which leads to the receipt preparation screen.
        TestApp.typeOnKeyPad(activity, expression + "=");
        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        RadioGroup taxes = activity.findViewById(R.id.textSelectTaxRadioGroup);
        // The tax choice is filled only for some expressions; when it is empty the receipt is
        // created directly.
        if (taxes.getChildCount() > 0) {
            taxes.getChildAt(0).performClick();
            TestApp.idle();
        }
        TestApp.click(activity, R.id.create_receipt);
        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
    }
}
