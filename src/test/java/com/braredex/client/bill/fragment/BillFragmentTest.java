/*
 * Drives the bill screen end to end: each test starts a logged-in MainActivity through TestApp,
 * builds a bill from the keypad with basketToNewBill, then taps views and menus and checks both
 * the screen and the stub backend's Store. Store reads go through serverBill, serverReceiptCount
 * and lastBillEvent, each holding the store's lock, the same monitor a test takes when it writes
 * to the store. Every view helper reads from the activity field, so a start call must come first.
 * Waiting uses TestApp.waitFor, because server calls and screen updates finish after the tap
 * returns.
 */
package com.braredex.client.bill.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.model.Receipt;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

/** The bill screen, opened on a bill made from a basket of Espresso (45) and Cappuccino (59). */
@RunWith(AppTestRunner.class)
public class BillFragmentTest {

    /**
     * Id of a tax-exempt tax that makesItemTaxExempt adds to the stub store; after saving, the
     * first bill line is expected to carry it.
     */
    private static final String EXEMPT_TAX = "5a1e0000-0000-4000-8001-0000000000ee";

    private MainActivity activity;

    @Test
    public void paysSplitPartAndKeepsRestOnBill() {
        startWithBill();
        TestApp.click(activity, R.id.splitButton);
        // In split mode the column-0 button of a bill-side row moves that item to the pay side;
        // row 0 is Espresso, so the amount to pay becomes 45,00, shown with a comma as the decimal
        // separator.
        rowButton(R.id.billReceiptTable, 0, 0).performClick();
        TestApp.idle();
        assertTrue(text(R.id.toPayAmount).startsWith("45,00"));
        TestApp.click(activity, R.id.payButton);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.receiptFragment);

        // The paid receipt is found by the id held in the activity-scoped ReceiptModel, then
        // loaded from the local database.
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(
                new ViewModelProvider(activity).get(ReceiptModel.class).getReceiptIdData().getValue());
        assertEquals(1, receipt.getItems().size());
        assertEquals("Espresso", receipt.getItems().get(0).getName());
        assertEquals(0, new BigDecimal("45").compareTo(receipt.getAmount()));
        // Cappuccino, never moved, stays on the server's open bill, while the receipt reaches the
        // server only later.
        assertEquals(List.of("Cappuccino"), serverBill().items);
        TestApp.waitFor(() -> serverReceiptCount() == 1);
    }

    @Test
    public void payInSplitModeWaitsForMovedItems() {
        startWithBill();
        TestApp.click(activity, R.id.splitButton);
        // Pay is tapped while nothing has been moved yet; the test expects the receipt made by the
        // later pay to hold only the one moved item.
        TestApp.click(activity, R.id.payButton);
        rowButton(R.id.billReceiptTable, 0, 0).performClick();
        TestApp.idle();
        TestApp.click(activity, R.id.payButton);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.receiptFragment);

        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(
                new ViewModelProvider(activity).get(ReceiptModel.class).getReceiptIdData().getValue());
        assertEquals(1, receipt.getItems().size());
        assertEquals(List.of("Cappuccino"), serverBill().items);
    }

    @Test
    public void sendsSplitBillToCustomerDisplay() {
        startWithBill();
        TestApp.click(activity, R.id.splitButton);
        // Row 1 is Cappuccino; moving it changes the split, and a bill event listing it is
        // expected.
        rowButton(R.id.billReceiptTable, 1, 0).performClick();
        // Each poll moves the clock 100 ms, giving delayed event sending time to reach the stub
        // backend.
        TestApp.waitFor(() -> {
            TestApp.advance(100);
            return lastBillEvent() != null && lastBillEvent().contains("1 x Cappuccino");
        });
        assertTrue(lastBillEvent(), lastBillEvent().contains("1 x Espresso"));
    }

    @Test
    public void editsQuantityAndSaves() {
        startWithBill();
        TestApp.menu(activity, R.id.menu_edit);
        // In edit mode, child 5 of a row is the plus button; checking its label pins the column
        // order the test relies on.
        Button plus = (Button) row(R.id.toPayReceiptTableSimple, 0).getChildAt(5);
        assertEquals("+", plus.getText().toString());
        plus.performClick();
        TestApp.idle();
        TestApp.click(activity, R.id.saveButton);
        // The dialog shown after save is answered with its negative button, as in the other save
        // paths here.
        TestApp.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        TestApp.waitFor(() -> "2".equals(serverBill().counts.get(0)));
        assertEquals("1", serverBill().counts.get(1));
    }

    @Test
    public void renamesRenumbersAndColoursBill() {
        startWithBill();
        renameTo("Terasa 1");
        assertEquals("Terasa 1", serverBill().name);

        TestApp.menu(activity, R.id.menu_change_number);
        // The number picker is found in the dialog tagged bill_rename_dialog; tapping 7 sets the
        // bill number.
        TestApp.findShownText(dialogView("bill_rename_dialog"), "7").performClick();
        TestApp.waitFor(() -> "7".equals(text(R.id.billTemporaryNum)));
        assertEquals(7, serverBill().num);
        // The trailing number in the name follows the new number: "Terasa 1" becomes "Terasa 7",
        // both on the server and on screen.
        assertEquals("Terasa 7", serverBill().name);
        assertEquals("Terasa 7", text(R.id.name));

        TestApp.menu(activity, R.id.menu_change_color);
        View swatch = dialogView("bill_color_dialog").findViewById(R.id.color4);
        // The swatch's background colour is read before the tap and later compared with the colour
        // resource BillUtil returns for colour 4 with false as its first argument.
        int picked = ((ColorDrawable) swatch.getBackground()).getColor();
        swatch.performClick();
        TestApp.waitFor(() -> Integer.valueOf(4).equals(serverBill().color));
        // The swatch shows the colour bills are painted with.
        assertEquals(picked, activity.getColor(BillUtil.getResourceBillColor(false, serverBill().color)));
    }

    @Test
    public void printsRenamedBillUnderItsNewName() {
        startWithBill();
        renameTo("Terasa 1");
        // Clearing the log first means the printed text comes only from this print.
        PrintedLog.clear();
        TestApp.menu(activity, R.id.menu_print);
        TestApp.waitFor(() -> TestApp.printedText().contains("Cappuccino"));
        assertTrue(TestApp.printedText(), TestApp.printedText().contains("Terasa 1"));
    }

    @Test
    public void addsDiscountToWholeBill() {
        startWithBill();
        TestApp.menu(activity, R.id.menu_add_discount);
        TableLayout table = activity.findViewById(R.id.toPayReceiptTableSimple);
        ((Button) ((TableRow) table.getChildAt(2)).getChildAt(4)).performClick();
        TestApp.idle();
        View keypad = dialogView("discount_dialog");
        keypad.findViewById(R.id.button1).performClick();
        keypad.findViewById(R.id.button0).performClick();
        // Keys 1 and 0 followed by the percent key enter a 10% discount.
        keypad.findViewById(R.id.buttonPercentDiscount).performClick();
        TestApp.idle();
        TestApp.click(activity, R.id.saveButton);
        TestApp.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The server bill ends with four lines whose priceToPay values sum to 104 − 10.4 = 93.6,
        // the 45 + 59 basket less ten percent.
        TestApp.waitFor(() -> serverBill().items.size() == 4);
        assertEquals(0, new BigDecimal("93.6").compareTo(serverBill().total));
    }

    @Test
    public void makesItemTaxExempt() {
        // The backend is reset and the exempt tax is added under the store lock before the app
        // starts again, so the tax is already present when the app starts.
        TestApp.backend().reset();
        Store store = TestApp.backend().store();
        synchronized (store) {
            JsonObject tax = new JsonObject();
            tax.addProperty("taxId", EXEMPT_TAX);
            tax.addProperty("taxType", "TAX_EXEMPT");
            tax.addProperty("name", "Osvobozeno");
            tax.add("relatedTaxes", new JsonArray());
            tax.addProperty("deleted", false);
            store.companies.get(Store.COMPANY_ID).taxes.put(EXEMPT_TAX, tax);
        }
        activity = TestApp.startAgain();
        TestApp.logInWaitingForApiKey(activity);
        basketToNewBill();
        TestApp.menu(activity, R.id.menu_tax_exempt);
        // Child 4 of the first row in tax-exempt mode is the exempt button; its label is checked
        // to pin the column.
        Button exempt = (Button) row(R.id.toPayReceiptTableSimple, 0).getChildAt(4);
        assertEquals("Add exempt", exempt.getText().toString());
        exempt.performClick();
        TestApp.idle();
        TestApp.click(activity, R.id.saveButton);
        TestApp.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        TestApp.waitFor(() -> EXEMPT_TAX.equals(serverBill().taxIds.get(0)));
        // The second line, left alone, keeps the tax id it had before.
        assertEquals("5a1e0000-0000-4000-8001-000000000012", serverBill().taxIds.get(1));
    }

    @Test
    public void printsAndSharesBill() {
        startWithBill();
        PrintedLog.clear();
        TestApp.menu(activity, R.id.menu_print);
        TestApp.waitFor(() -> TestApp.printedText().contains("Cappuccino"));
        assertTrue(TestApp.printedText().contains("Bill 1"));

        TestApp.menu(activity, R.id.menu_share);
        // Sharing starts a chooser whose EXTRA_INTENT wraps an ACTION_SEND intent carrying the
        // bill as text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Bill 1") && text.contains("Espresso") && text.contains("Cappuccino"));
    }

    @Test
    public void deletesPermanentBill() {
        activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_bills);
        TestApp.menu(activity, R.id.menu_create_permanent_bill);
        // A permanent bill named "Salonek" is created through the bill list's menu dialog.
        TestApp.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Salonek");
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ViewGroup grid = activity.findViewById(R.id.variableGridMain);
        TestApp.waitFor(() -> grid.getChildCount() == 1);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        TestApp.menu(activity, R.id.menu_delete_permanent_bill);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billListSimpleFragment);
        assertNull(serverBill());
    }

    private void startWithBill() {
        activity = TestApp.startLoggedIn();
        basketToNewBill();
    }

    /** Renames the open bill through its menu and waits until the screen shows the new name. */
    private void renameTo(String name) {
        TestApp.menu(activity, R.id.menu_change_name);
        TestApp.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> name.equals(text(R.id.name)));
    }

    /** Keypad M1 + M2, receipt key, "add to bill", "create": a new bill "Bill 1" shown on the bill screen. */
    private void basketToNewBill() {
        for (int key : new int[]{R.id.buttonM, R.id.button1, R.id.buttonPlus, R.id.buttonM, R.id.button2}) {
            TestApp.click(activity, key);
        }
        TestApp.click(activity, R.id.buttonReceipt);
        TestApp.click(activity, R.id.addToBill);
        // Create is tapped only after the list's progress bar has gone.
        TestApp.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        TestApp.click(activity, R.id.create);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.billFragment);
        TestApp.idle();
    }

    private TableRow row(int tableId, int row) {
        return (TableRow) ((TableLayout) activity.findViewById(tableId)).getChildAt(row);
    }

    private Button rowButton(int tableId, int row, int column) {
        return (Button) row(tableId, row).getChildAt(column);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View dialogView(String tag) {
        // Finds the dialog fragment by its tag in the activity's fragment manager and returns its
        // root view, so controls inside the dialog can be tapped.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** The server's view of the (only) bill, or null when there is none. */
    private static final class ServerBill {
        String name;
        int num;
        Integer color;
        String customerId;
        /**
         * Sum of every line's priceToPay; the three lists hold text, count and tax id per line, in
         * the same order.
         */
        BigDecimal total = BigDecimal.ZERO;
        final List<String> items = new ArrayList<>();
        final List<String> counts = new ArrayList<>();
        final List<String> taxIds = new ArrayList<>();
    }

    /**
     * Returns the first unpaid bill found among the company's bills; paid bills are skipped, so a
     * fully paid bill does not count as open.
     */
    private static ServerBill serverBill() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            for (Store.Bill bill : store.companies.get(Store.COMPANY_ID).bills.values()) {
                if (bill.paid) {
                    continue;
                }
                ServerBill result = new ServerBill();
                result.name = bill.name;
                result.num = bill.num;
                result.color = bill.color;
                result.customerId = bill.customerId;
                for (JsonObject line : bill.items) {
                    result.items.add(line.get("text").getAsString());
                    result.counts.add(line.get("itemCount").getAsString());
                    // A missing or JSON-null taxId gives null, so positions in taxIds still line
                    // up with items.
                    result.taxIds.add(line.has("taxId") && !line.get("taxId").isJsonNull() ? line.get("taxId").getAsString() : null);
                    result.total = result.total.add(line.get("priceToPay").getAsBigDecimal());
                }
                return result;
            }
            return null;
        }
    }

    private static int serverReceiptCount() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).receipts.size();
        }
    }

    /**
     * Scans every stored event and keeps the data of the last one whose type is "bill"; returns
     * null when there is none.
     */
    private static String lastBillEvent() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            String data = null;
            for (JsonObject event : store.events) {
                if ("bill".equals(event.get("eventType").getAsString())) {
                    data = event.get("data").getAsString();
                }
            }
            return data;
        }
    }
}
