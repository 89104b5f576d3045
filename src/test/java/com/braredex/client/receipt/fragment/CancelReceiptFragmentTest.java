/*
 * Drives the cancel-receipt screen end to end. Each test logs in through TestApp, sells a receipt
 * from a keypad expression, opens the cancel screen from the receipt menu and taps one of its
 * three buttons: negative receipt, remove, or back to bill. Results are checked in three places:
 * the navigation destination, the receipt data the stub backend received, and the local receipt
 * storage. The receipt on screen is read back from the activity-scoped ReceiptModel. Older
 * receipts are reopened through the receipt list search, which must find exactly one row.
 */
package com.braredex.client.receipt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.model.ReceiptId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

/** Cancelling a sold receipt from its receipt screen (menu "cancel receipt"), and the rules that refuse it. */
@RunWith(AppTestRunner.class)
public class CancelReceiptFragmentTest {

    /**
     * Set by each test from its own login, so the helpers that use it must run after that login.
     */
    private MainActivity activity;

    @Test
    public void cancelsWithNegativeReceipt() {
        activity = TestApp.startLoggedIn();
        ReceiptId original = TestApp.createReceipt(activity, "M1");
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        assertEquals(R.id.cancelReceiptFragment, TestApp.destination(activity));
        TestApp.click(activity, R.id.cancel_negative_button);
        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
        // Once the negative receipt is made, the screen shows it, so the model's current id now
        // differs from the sold receipt's id.
        ReceiptId negative = receiptId();
        assertNotEquals(original, negative);
        TestApp.waitFor(() -> TestApp.serverReceipt(negative) != null);
        JsonObject sent = TestApp.serverReceipt(negative);
        assertEquals(original.getId().toString(), sent.get("originalReceiptId").getAsString());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, and
        // the negative of the 45 CZK sale may arrive as -45.00.
        assertEquals(0, new BigDecimal("-45").compareTo(sent.get("total").getAsBigDecimal()));
        // The cancellation does not change the original receipt; the negative receipt offsets it
        // instead.
        assertEquals("valid", TestApp.serverReceipt(original).get("validity").getAsString());
    }

    @Test
    public void deletesLastReceipt() {
        activity = TestApp.startLoggedIn();
        ReceiptId receiptId = TestApp.createReceipt(activity, "M1");
        // Waits for the server copy first, so the later check finds an existing record whose
        // validity changes instead of a null.
        TestApp.waitFor(() -> TestApp.serverReceipt(receiptId) != null);
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        TestApp.click(activity, R.id.cancel_remove_button);
        TestApp.waitFor(() -> "deleted".equals(TestApp.serverReceipt(receiptId).get("validity").getAsString()));
    }

    @Test
    public void reopensReceiptAsBill() {
        activity = TestApp.startLoggedIn();
        ReceiptId receiptId = TestApp.createReceipt(activity, "M1+M2");
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        TestApp.click(activity, R.id.back_to_bill_button);
        // Going back to the bill lands on the bill list, where a new bill is created from the
        // reopened receipt's lines.
        assertEquals(R.id.billListAddFragment, TestApp.destination(activity));
        TestApp.waitFor(() -> activity.findViewById(R.id.billListEmpty).getVisibility() == View.VISIBLE);
        TestApp.click(activity, R.id.create);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        List<String> texts = new ArrayList<>();
        Store store = TestApp.backend().store();
        // The stub backend's store is read under its own lock because the syncing app changes its
        // data from other threads.
        synchronized (store) {
            for (Store.Bill bill : store.companies.get(Store.COMPANY_ID).bills.values()) {
                for (JsonObject line : bill.items) {
                    texts.add(line.get("text").getAsString());
                }
            }
        }
        // M1+M2 sold an Espresso and a Cappuccino, and both lines reappear on the bill in that
        // order.
        assertEquals(List.of("Espresso", "Cappuccino"), texts);
        TestApp.waitFor(() -> TestApp.serverReceipt(receiptId) != null
                && "deleted".equals(TestApp.serverReceipt(receiptId).get("validity").getAsString()));
    }

    @Test
    public void refusesSecondNegativeReceipt() {
        activity = TestApp.startLoggedIn();
        TestApp.createReceipt(activity, "M1");
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        TestApp.click(activity, R.id.cancel_negative_button);
        // P1-1 is the first receipt number, so the search reopens the original sale and not its
        // negative receipt.
        openFromList("P1-1");
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        TestApp.click(activity, R.id.cancel_negative_button);
        assertEquals(activity.getString(R.string.cannot_cancel_again), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.cancelReceiptFragment, TestApp.destination(activity));
        // Two local receipts remain, the original and its single negative; the refused attempt
        // added none.
        assertEquals(2, receiptCount());
    }

    @Test
    public void refusesDeletingOlderReceipt() {
        activity = TestApp.startLoggedIn();
        ReceiptId first = TestApp.createReceipt(activity, "M1");
        TestApp.click(activity, R.id.buttonNewReceipt);
        TestApp.createReceipt(activity, "M2");
        // After the second sale, P1-1 is no longer the last receipt, which is why removing it is
        // refused.
        openFromList("P1-1");
        assertEquals(first, receiptId());
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        TestApp.click(activity, R.id.cancel_remove_button);
        assertEquals(activity.getString(R.string.receipt_not_last_receipt), ShadowToast.getTextOfLatestToast());
        TestApp.waitFor(() -> TestApp.serverReceipt(first) != null);
        // The refused removal leaves the server copy valid.
        assertEquals("valid", TestApp.serverReceipt(first).get("validity").getAsString());
    }

    /** Opens the receipt list from the drawer, searches the text and opens the only row found. */
    private void openFromList(String search) {
        TestApp.drawer(activity, R.id.menu_receipt_list);
        assertEquals(R.id.receiptListFragment, TestApp.destination(activity));
        TestApp.type(activity, R.id.findText, search);
        // Advances the test clock 600 ms so that work scheduled by the typing within that span
        // runs before the list is checked.
        TestApp.advance(600);
        ListView list = activity.findViewById(R.id.listview);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicks row 0 through Robolectric's ListView shadow, then idles the main looper so the
        // navigation completes.
        shadowOf(list).performItemClick(0);
        TestApp.idle();
        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
    }

    private ReceiptId receiptId() {
        return new ViewModelProvider(activity).get(ReceiptModel.class).getReceiptIdData().getValue();
    }

    private static int receiptCount() {
        // try-with-resources closes the cursor even if counting throws.
        try (Cursor cursor = PosApplication.get().getDbStorage().getReceiptStorage().openReceiptCursor("")) {
            return cursor.getCount();
        }
    }
}
