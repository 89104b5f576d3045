/*
 * Exercises the cash record screen. Amounts entered on a dialog keypad raise or lower the drawer
 * balance per currency, and each entry reaches the stub backend as a record. A half-entered dialog
 * must not survive activity recreation. enterCash drives one entry, and records copies the
 * company's stored records under the store's lock. describe reduces a record to a comparable
 * string.
 */
package com.braredex.client.cash.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class CashRecordFragmentTest {

    @Test
    public void addsAndRemovesCashPerCurrencyAndSendsRecords() {
        MainActivity activity = TestApp.startLoggedIn();

        TestApp.drawer(activity, R.id.menu_cash_record);
        assertEquals(R.id.cashRecordFragment, TestApp.destination(activity));

        enterCash(activity, R.id.buttonAdd, "150", "Rano");
        // The balance updates asynchronously, so the test polls until the shown text matches.
        TestApp.waitFor(() -> "150,00 Kč".equals(TestApp.textWithPlainSpaces(activity, R.id.currentCash)));
        enterCash(activity, R.id.buttonRemove, "40", "");
        // 150 added and then 40 removed leaves 110,00 Kč, which the movement field shows as well.
        TestApp.waitFor(() -> "110,00 Kč".equals(TestApp.textWithPlainSpaces(activity, R.id.currentCash)));
        assertEquals("110,00 Kč", TestApp.textWithPlainSpaces(activity, R.id.cashMovement));

        // The euro drawer has its own balance.
        TestApp.click(activity, R.id.moneyCurrencyButton);
        // Switching currency shows the euro balance at 0,00 €, untouched by the crown entries.
        TestApp.waitFor(() -> "0,00 €".equals(TestApp.textWithPlainSpaces(activity, R.id.currentCash)));
        enterCash(activity, R.id.buttonAdd, "20", "");
        TestApp.waitFor(() -> "20,00 €".equals(TestApp.textWithPlainSpaces(activity, R.id.currentCash)));

        // Three entries give three records; they are compared as a set, so the order in which they
        // arrive does not matter.
        TestApp.waitFor(() -> records().size() == 3);
        Set<String> sent = new HashSet<>();
        for (JsonObject record : records()) {
            sent.add(describe(record));
        }
        // The removal is stored as −40, and an empty note still leaves the trailing space that
        // describe appends.
        assertEquals(Set.of("add 150 CZK Rano", "remove -40 CZK ", "add 20 EUR "), sent);
    }

    /** The note dialog rebuilt after the activity was recreated closes; the cash is then entered again. */
    @Test
    public void noteDialogRebuiltAfterRecreateCloses() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_cash_record);
        TestApp.click(activity, R.id.buttonAdd);
        TestApp.tapInTopShownDialog(R.id.button5);
        TestApp.tapInTopShownDialog(R.id.buttonReceipt);
        // This is the note step, reached after 5 was typed and the amount confirmed.
        assertTrue(TestApp.topShownDialog().findViewById(R.id.note) != null);

        MainActivity recreated = TestApp.recreate(activity);
        // After recreation no dialog is shown, and a full new entry of 5 lands as 5,00 Kč.
        assertNull(TestApp.topShownDialog());
        enterCash(recreated, R.id.buttonAdd, "5", "");
        TestApp.waitFor(() -> "5,00 Kč".equals(TestApp.textWithPlainSpaces(recreated, R.id.currentCash)));
    }

    /** Taps add or remove, types the amount on the dialog's keypad and confirms it with a note. */
    private static void enterCash(MainActivity activity, int button, String amount, String note) {
        assertTrue(activity.findViewById(button).isShown());
        TestApp.click(activity, button);
        for (char c : amount.toCharArray()) {
            TestApp.tapInTopShownDialog(digit(c));
        }
        TestApp.tapInTopShownDialog(R.id.buttonReceipt);
        EditText noteField = TestApp.topShownDialog().findViewById(R.id.note);
        noteField.setText(note);
        TestApp.tapInTopShownDialog(R.id.ok);
    }

    private static int digit(char c) {
        int[] ids = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
            R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // c - '0' indexes the table, so only '0' to '9' are valid and any other character throws
        // ArrayIndexOutOfBoundsException; '7' gives index 7, R.id.button7.
        return ids[c - '0'];
    }

    private static List<JsonObject> records() {
        // The list is copied while holding the store's monitor, so the caller iterates a snapshot
        // that later writes to the store cannot change.
        synchronized (TestApp.backend().store()) {
            return new ArrayList<>(TestApp.backend().store().companies.get(Store.COMPANY_ID).cashRecords);
        }
    }

    private static String describe(JsonObject record) {
        // For an ADD record with amount string 150.00, currency CZK and note Rano this gives "add
        // 150 CZK Rano"; stripTrailingZeros and toPlainString give 150 rather than 1.5E+2.
        return record.get("cashRecordType").getAsString().toLowerCase() + " "
            + new BigDecimal(record.get("amount").getAsString()).stripTrailingZeros().toPlainString() + " "
            + record.get("currency").getAsString() + " " + (record.has("note") ? record.get("note").getAsString() : "");
    }
}
