/*
 * Creates two receipts through the calculator, opens the receipt list from the drawer, narrows it
 * with the search field and opens the one row left, checking its receipt text. The list adapter is
 * polled because its rows are not there at once.
 */
package com.braredex.client.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The receipt list of the drawer: all receipts sold, narrowed by the search field, a row opens its receipt. */
@RunWith(AppTestRunner.class)
public class ReceiptListFragmentTest {

    private MainActivity activity;

    @Test
    public void listsSearchesAndOpensReceipts() {
        activity = TestApp.startLoggedIn();
        // Each receipt is followed by buttonNewReceipt so the next sale starts on an empty receipt
        // and the list ends with two.
        TestApp.createReceipt(activity, "M1");
        TestApp.click(activity, R.id.buttonNewReceipt);
        TestApp.createReceipt(activity, "M2");
        TestApp.click(activity, R.id.buttonNewReceipt);
        TestApp.drawer(activity, R.id.menu_receipt_list);
        assertEquals(R.id.receiptListFragment, TestApp.destination(activity));
        ListView list = activity.findViewById(R.id.listview);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The search text "59" is expected to match just one of the two receipts; 600 ms are
        // advanced before the count is polled so a delayed search can run.
        TestApp.type(activity, R.id.findText, "59");
        TestApp.advance(600);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
        // Clicks the single matching row, which must open the receipt screen showing Cappuccino.
        shadowOf(list).performItemClick(0);
        TestApp.idle();
        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
        String text = ((TextView) activity.findViewById(R.id.receiptText)).getText().toString();
        assertTrue(text, text.contains("Cappuccino"));
        assertTrue(text, text.contains("P1-2"));
    }
}
