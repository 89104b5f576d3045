/*
 * Checks the item selector opened from a bill. openSelectorOfNewBillWithEspresso makes a bill
 * holding one Espresso and opens the selector, clickTile taps grid tiles by their text, and
 * serverBillLines reads every bill line from the stub Store, under its lock, as "text:count". A
 * category tile opens its items, and items picked there are added to the bill when the add button
 * is tapped.
 */
package com.braredex.client.bill.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

/** "Add to bill" on the bill screen: items picked in the item grid are added to that bill. */
@RunWith(AppTestRunner.class)
public class BillSelectorFragmentTest {

    private MainActivity activity;

    @Test
    public void addsPickedItemsToBill() {
        openSelectorOfNewBillWithEspresso();
        assertEquals(R.id.billSelectorFragment, TestApp.destination(activity));
        clickTile("Jídlo");
        // Two taps on the same item are expected to merge into one line with count 2, after the
        // Espresso already on the bill.
        clickTile("Polévka dne");
        clickTile("Polévka dne");
        TestApp.click(activity, R.id.toBillButton);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        assertEquals(List.of("Espresso:1", "Polévka dne:2"), serverBillLines());
    }

    @Test
    public void secondTapOfAddWaitsForTheFirst() {
        openSelectorOfNewBillWithEspresso();
        clickTile("Jídlo");
        clickTile("Polévka dne");
        View add = activity.findViewById(R.id.toBillButton);
        add.performClick();
        // A double tap: the second tap reaches the button only while it is enabled.
        if (add.isEnabled()) {
            add.performClick();
        }
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        // However many taps got through, the soup is added only once, with count 1.
        assertEquals(List.of("Espresso:1", "Polévka dne:1"), serverBillLines());
    }

    /** Starts a bill holding one Espresso from the keypad and opens its item selector. */
    private void openSelectorOfNewBillWithEspresso() {
        activity = TestApp.startLoggedIn();
        TestApp.click(activity, R.id.buttonM);
        TestApp.click(activity, R.id.button1);
        TestApp.click(activity, R.id.buttonReceipt);
        TestApp.click(activity, R.id.addToBill);
        // Create is tapped only once the progress bar has gone.
        TestApp.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        TestApp.click(activity, R.id.create);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);

        // The same addToBill id, now on the bill screen, opens the selector for this bill.
        TestApp.click(activity, R.id.addToBill);
    }

    /** Taps the grid tile (category or item) showing the text. */
    private void clickTile(String text) {
        ViewGroup grid = activity.findViewById(R.id.variableGridMain);
        View tile = null;
        // Only the grid's direct children are searched, stopping at the first tile whose
        // custom_variable_note text matches; the assert message names any text that was not found.
        for (int i = 0; i < grid.getChildCount() && tile == null; i++) {
            TextView note = grid.getChildAt(i).findViewById(R.id.custom_variable_note);
            if (note != null && text.equals(note.getText().toString())) {
                tile = grid.getChildAt(i);
            }
        }
        assertNotNull(text, tile);
        tile.performClick();
        TestApp.idle();
    }

    /** "text:count" of each line of the open bill on the server. */
    private static List<String> serverBillLines() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            List<String> lines = new ArrayList<>();
            for (Store.Bill bill : store.companies.get(Store.COMPANY_ID).bills.values()) {
                for (JsonObject line : bill.items) {
                    lines.add(line.get("text").getAsString() + ":"
                            + line.get("itemCount").getAsBigDecimal().stripTrailingZeros().toPlainString());
                }
            }
            return lines;
        }
    }
}
