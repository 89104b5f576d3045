/*
 * Checks the prepare-receipt screen, which opens after an expression and = are typed on the
 * calculator keypad. Each test starts through basket, sometimes after changing the server's start
 * data, then edits the basket with its buttons and dialogs. The results are read back through
 * amount, rows, row and cell, which treat receiptTable rows as quantity, name and total columns
 * followed by action buttons. As the sums in the tests show, M1 is Espresso at 45,00 Kč and M2 is
 * Cappuccino at 59,00 Kč.
 */
package com.braredex.client.prepare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.PaymentMode;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubs.backend.Store;

/**
 * Reviewing the basket before the receipt: quantities, discounts and their rules, tax exemption, renaming the
 * calculator line, pro-forma print and share, creating the receipt and handing the basket to a bill.
 */
@RunWith(AppTestRunner.class)
public class PrepareReceiptTest {

    @Test
    public void plusAndMinusChangeQuantity() {
        // 2×M1 gives two espressos. One plus and two minuses leave a quantity of 1, priced 45,00
        // Kč.
        MainActivity activity = basket(null, "2×M1");
        TestApp.click(activity, R.id.buttonEdit);
        rowButton(activity, "Espresso", "+").performClick();
        // Each click is followed by idle so the table is rebuilt before the next lookup.
        TestApp.idle();
        assertEquals("3", cell(row(activity, "Espresso"), 0));
        rowButton(activity, "Espresso", "-").performClick();
        TestApp.idle();
        rowButton(activity, "Espresso", "-").performClick();
        TestApp.idle();

        assertEquals("1", cell(row(activity, "Espresso"), 0));
        assertEquals("45,00 Kč", amount(activity));
    }

    @Test
    public void percentDiscountOnSingleItem() {
        MainActivity activity = basket(null, "M1");
        // Digits 1 and 0 with the percent button give 10 %, so 45,00 minus 4,50 is 40,50 Kč.
        discountOnOnlyLine(activity, R.id.buttonPercentDiscount, R.id.button1, R.id.button0);

        assertEquals("40,50 Kč", amount(activity));
    }

    @Test
    public void receiptDiscountTakenFromDearestItemsFirst() {
        MainActivity activity = basket(null, "M1+M2");
        TestApp.click(activity, R.id.buttonEdit);
        TestApp.click(activity, R.id.buttonDiscount);
        // A receipt discount of 70 on 104,00 Kč (45 + 59) leaves 34,00 Kč. It is split over the
        // lines from the dearest down, so Cappuccino loses its whole 59,00 and Espresso loses the
        // remaining 11,00.
        TestApp.click(activity, R.id.buttonAddReceiptDiscount);
        View dialog = TestApp.dialogFragmentView(activity, "discount_dialog");
        dialog.findViewById(R.id.button7).performClick();
        dialog.findViewById(R.id.button0).performClick();
        dialog.findViewById(R.id.buttonDiscount).performClick();
        TestApp.idle();
        TestApp.menu(activity, R.id.menu_edit);

        assertEquals("34,00 Kč", amount(activity));
        // Discount rows are found by the minus sign in their row text and kept in table order.
        List<String> discounts = rows(activity).stream().filter(r -> r.contains("-")).collect(Collectors.toList());
        assertEquals(2, discounts.size());
        assertTrue(discounts.toString(), discounts.get(0).contains("Cappuccino") && discounts.get(0).endsWith("-59,00 Kč"));
        assertTrue(discounts.toString(), discounts.get(1).contains("Espresso") && discounts.get(1).endsWith("-11,00 Kč"));
    }

    /** A plain amount's discount stays when the basket is opened again from the calculator. */
    @Test
    public void plainAmountKeepsItsDiscountWhenOpenedAgain() {
        MainActivity activity = basket(null, "50");
        // A plain discount of 10 on an amount of 50 gives 40,00 Kč.
        discountOnOnlyLine(activity, R.id.buttonDiscount, R.id.button1, R.id.button0);
        assertEquals("40,00 Kč", amount(activity));

        // Going back to the calculator and pressing = alone must reopen the same basket with its
        // discount kept.
        activity.onBackPressed();
        TestApp.idle();
        TestApp.typeOnKeyPad(activity, "=");
        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        assertEquals("40,00 Kč", amount(activity));
    }

    @Test
    public void discountAboveItemPriceRefused() {
        MainActivity activity = basket(null, "M1");
        // A discount of 50 exceeds the 45,00 Kč price, so a toast refuses it and the amount stays
        // unchanged.
        discountOnOnlyLine(activity, R.id.buttonDiscount, R.id.button5, R.id.button0);

        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.discount_too_high)));
        assertEquals("45,00 Kč", amount(activity));
    }

    @Test
    public void taxExemptMarksLine() {
        // A tax of type TAX_EXEMPT is added to the company's taxes before login so that the app
        // has an exempt tax to mark a line with.
        MainActivity activity = basket(company -> {
            JsonObject exempt = new JsonObject();
            exempt.addProperty("taxId", "5a1e0000-0000-4000-8001-0000000000e0");
            exempt.addProperty("taxType", "TAX_EXEMPT");
            exempt.addProperty("name", "Osvobozeno");
            exempt.add("relatedTaxes", new JsonArray());
            exempt.addProperty("deleted", false);
            company.taxes.put("5a1e0000-0000-4000-8001-0000000000e0", exempt);
        }, "M1");
        TestApp.click(activity, R.id.buttonEdit);
        TestApp.click(activity, R.id.buttonAddExempt);
        rowButton(activity, "Espresso", "Add exempt").performClick();
        TestApp.idle();

        // The marked line shows <E> before its name. row still finds it because it matches the end
        // of the name cell.
        assertEquals("<E> Espresso", cell(row(activity, "Espresso"), 3));
    }

    @Test
    public void calculatorLineRenamedAndTaxChosen() {
        MainActivity activity = basket(null, "50");
        // A bare calculator amount cannot become a receipt yet; after it is renamed and given a
        // tax, the button is enabled.
        assertFalse(activity.findViewById(R.id.create_receipt).isEnabled());
        TestApp.menu(activity, R.id.menu_edit_text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rename dialog's text field is found by searching its window's view tree for the
        // first EditText.
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        name.setText("Dárkový poukaz");
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        RadioGroup taxes = activity.findViewById(R.id.textSelectTaxRadioGroup);
        // The first tax choice in the radio group is taken.
        taxes.getChildAt(0).performClick();
        TestApp.idle();

        assertEquals(List.of("1|Dárkový poukaz|50,00 Kč"), rows(activity));
        assertTrue(activity.findViewById(R.id.create_receipt).isEnabled());
    }

    @Test
    public void proFormaPrintedAndShared() {
        MainActivity activity = basket(null, "2×M1");
        PrintedLog.clear();
        TestApp.menu(activity, R.id.menu_print);
        TestApp.waitFor(() -> TestApp.printedText().contains("Espresso"));

        TestApp.menu(activity, R.id.menu_share);
        // Share opens a chooser whose wrapped send intent carries the basket text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Espresso"));
    }

    @Test
    public void createdReceiptReachesServer() {
        MainActivity activity = basket(null, "2×M1+M2");
        // Cash as the default payment makes the new receipt a sale at once (a prepared receipt is not sent).
        PosApplication.get().getSettingsStorage().setPaymentMode(PaymentMode.defaultCash);
        TestApp.click(activity, R.id.create_receipt);
        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
        Store store = TestApp.backend().store();
        TestApp.waitFor(() -> {
            synchronized (store) {
                return store.companies.get(Store.COMPANY_ID).receipts.size() == 1;
            }
        });

        JsonObject receipt;
        synchronized (store) {
            // Only one receipt exists, so the first value is the one just created.
            receipt = store.companies.get(Store.COMPANY_ID).receipts.values().iterator().next().data;
        }
        // 149 is 2 × 45 + 59. The espresso line comes to 90, split as 80,36 without tax and 9,64
        // tax, which fits a 12 % rate included in the price.
        assertEquals(0, receipt.get("total").getAsBigDecimal().compareTo(new java.math.BigDecimal("149")));
        assertEquals(2, receipt.getAsJsonArray("items").size());
        JsonObject espresso = receipt.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(0, espresso.get("priceWithoutTax").getAsBigDecimal().compareTo(new java.math.BigDecimal("80.36")));
        assertEquals(0, espresso.get("taxValue").getAsBigDecimal().compareTo(new java.math.BigDecimal("9.64")));
    }

    /** Logs in (with a change of the server's start data), types the expression on the keypad and presses receipt. */
    private static MainActivity basket(TestApp.CompanyChange change, String expression) {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(change);
        // The = appended to the expression is what opens the prepare screen, and the screen is
        // checked at once.
        TestApp.typeOnKeyPad(activity, expression + "=");
        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        return activity;
    }

    /** Edit, then the discount of the basket's only line: digits on the discount dialog's keypad, then the button. */
    private static void discountOnOnlyLine(MainActivity activity, int button, int... digits) {
        TestApp.click(activity, R.id.buttonEdit);
        TestApp.click(activity, R.id.buttonDiscount);
        View dialog = TestApp.dialogFragmentView(activity, "discount_dialog");
        // Digits are clicked in the given order, so button1 then button0 types 10.
        for (int digit : digits) {
            dialog.findViewById(digit).performClick();
        }
        dialog.findViewById(button).performClick();
        TestApp.idle();
    }

    /**
     * Searches depth first and returns the first view of the given type, counting the root itself,
     * or null when none is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the total field's text, normalised by TestApp.plainText before comparison.
     */
    private static String amount(MainActivity activity) {
        return TestApp.plainText(((TextView) activity.findViewById(R.id.amount)).getText());
    }

    private static TableRow row(MainActivity activity, String name) {
        TableLayout table = activity.findViewById(R.id.receiptTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Matching on the end of the name cell also finds lines with a prefix such as <E>. The
            // first matching row wins.
            if (cell(row, 3).endsWith(name)) {
                return row;
            }
        }
        // The message lists the whole table so a missing row is easy to diagnose.
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    private static Button rowButton(MainActivity activity, String name, String text) {
        TableRow row = row(activity, name);
        // Buttons are searched for only from index 4 on, past the quantity, name and total cells,
        // and are matched by exact text.
        for (int i = 4; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof Button && text.equals(((Button) row.getChildAt(i)).getText().toString())) {
                return (Button) row.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text + " on " + name);
    }

    /** Basket rows of the prepare screen as quantity|name|total. */
    private static List<String> rows(MainActivity activity) {
        TableLayout table = activity.findViewById(R.id.receiptTable);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Columns 0, 3 and 4 hold quantity, name and total; the cells in between are left out.
            rows.add(cell(row, 0) + "|" + cell(row, 3) + "|" + cell(row, 4));
        }
        return rows;
    }

    private static String cell(TableRow row, int index) {
        View view = row.getChildAt(index);
        // A child that is missing or is not a TextView reads as an empty string.
        return view instanceof TextView ? TestApp.plainText(((TextView) view).getText()) : "";
    }
}
