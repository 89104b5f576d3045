/*
 * Checks the "add to bill" list reached from the prepare screen. basketToBill enters one item on
 * the keypad, taps the receipt key and add to bill, and waits for the list to load; a test then
 * taps create or an existing bill tile. Results are read from the stub backend's Store under its
 * lock, as item texts per bill and as the number of orders. movesItemsToNewBill reaches the same
 * list from the bill screen's split mode instead, moving one item to a new bill.
 */
package com.braredex.client.bill.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;


import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

/** The "add to bill" list: a basket goes to a new or an existing bill, and bill items move to another bill. */
@RunWith(AppTestRunner.class)
public class BillListAddFragmentTest {

    private MainActivity activity;

    @Test
    public void addsBasketToNewBill() {
        activity = TestApp.startLoggedIn();
        basketToBill(R.id.button1);
        TestApp.click(activity, R.id.create);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        assertEquals(List.of(List.of("Espresso")), serverBillItems());
        // Adding a basket to a bill also leaves exactly one order on the server.
        assertEquals(1, serverOrderCount());
    }

    @Test
    public void addsBasketToExistingBill() {
        activity = TestApp.startLoggedIn();
        basketToBill(R.id.button1);
        TestApp.click(activity, R.id.create);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        // The new-receipt button leaves the bill screen for the keypad, ready for the second
        // basket.
        TestApp.click(activity, R.id.newReceiptButton);
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));

        basketToBill(R.id.button2);
        // The only tile is the bill made above; tapping it appends Cappuccino to that bill instead
        // of creating a second one.
        List<BillView> tiles = tiles();
        assertEquals(1, tiles.size());
        tiles.get(0).performClick();
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        assertEquals(List.of(List.of("Espresso", "Cappuccino")), serverBillItems());
    }

    @Test
    public void movesItemsToNewBill() {
        activity = TestApp.startLoggedIn();
        // M1 then plus puts Espresso in the basket, and basketToBill adds Cappuccino with M2.
        TestApp.click(activity, R.id.buttonM);
        TestApp.click(activity, R.id.button1);
        TestApp.click(activity, R.id.buttonPlus);
        basketToBill(R.id.button2);
        TestApp.click(activity, R.id.create);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);

        TestApp.click(activity, R.id.splitButton);
        TableLayout billSide = activity.findViewById(R.id.billReceiptTable);
        // Row 1 on the bill side is Cappuccino; its arrow moves it across, and the move button
        // then opens the add list.
        moveButton(billSide, 1).performClick();
        TestApp.idle();
        TestApp.click(activity, R.id.moveButton);
        assertEquals(R.id.billListAddFragment, TestApp.destination(activity));
        // Before create is tapped, the list is expected to show a single tile: the bill being
        // split.
        TestApp.waitFor(() -> tiles().size() == 1);
        TestApp.click(activity, R.id.create);
        TestApp.waitFor(() -> serverBillItems().size() == 2);
        // Espresso stays on the first bill and Cappuccino ends alone on the newly created one.
        assertEquals(List.of(List.of("Espresso"), List.of("Cappuccino")), serverBillItems());
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
    }

    /** M, the item's digit key, receipt key, then "add to bill" on the prepare screen; waits for the bill list. */
    private void basketToBill(int digitKey) {
        TestApp.click(activity, R.id.buttonM);
        TestApp.click(activity, digitKey);
        TestApp.click(activity, R.id.buttonReceipt);
        TestApp.click(activity, R.id.addToBill);
        assertEquals(R.id.billListAddFragment, TestApp.destination(activity));
        TestApp.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /**
     * Flattens the grid's rows of tiles into one list, in child order.
     */
    private List<BillView> tiles() {
        List<BillView> tiles = new ArrayList<>();
        ViewGroup grid = activity.findViewById(R.id.variableGridMain);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                tiles.add((BillView) row.getChildAt(j));
            }
        }
        return tiles;
    }

    /** The arrow button of a split table's row (rows in item order). */
    private static Button moveButton(TableLayout table, int row) {
        return (Button) ((TableRow) table.getChildAt(row)).getChildAt(0);
    }

    /** Item texts of each open bill on the server, in creation order. */
    private static List<List<String>> serverBillItems() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            List<List<String>> bills = new ArrayList<>();
            for (Store.Bill bill : store.companies.get(Store.COMPANY_ID).bills.values()) {
                List<String> texts = new ArrayList<>();
                for (JsonObject line : bill.items) {
                    texts.add(line.get("text").getAsString());
                }
                bills.add(texts);
            }
            return bills;
        }
    }

    private static int serverOrderCount() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).orders.size();
        }
    }
}
