/*
 * Drives the app end to end through kitchen orders. Each test logs in, switches on order creation
 * for receipts through sellEspressoWithOrders and sells one item, then checks the result against
 * the backend store read by orders() and deviceMode(). The display tests open the orders screen
 * and watch its active and finished lists change as order states change locally or on the server.
 * The pick-up tests configure a barcode source and expect the scanned receipt link to mark the
 * order deleted. Store reads hold the store's lock and copy what they return.
 */
package com.braredex.client.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.braredex.client.AppTestRunner;
import com.braredex.client.Edition;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.cd.sender.BarcodeNotifyData;
import com.braredex.client.connector.info.order.OrderId;
import com.braredex.client.connector.info.order.OrderState;
import com.braredex.client.settings.user.DeviceId;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.backend.Store;

/** Kitchen orders made from paid receipts: creation settings, kitchen ticket, order display, pick-up. */
@RunWith(AppTestRunner.class)
public class OrderDisplayTest {

    @Test
    public void paidReceiptPrintsKitchenTicket() {
        MainActivity a = TestApp.startLoggedIn();
        // Cleared before the sale so that only the ticket this sale prints can satisfy the wait
        // below.
        PrintedLog.clear();
        sellEspressoWithOrders(a, true);

        TestApp.waitFor(() -> TestApp.printedText().contains("1 x Espresso"));
        List<Store.Order> orders = orders();
        assertEquals(1, orders.size());
        // The order is stored in the created state, and its text is the item name.
        assertEquals("created", orders.get(0).data.get("orderState").getAsString());
        assertEquals("Espresso", orders.get(0).data.get("text").getAsString());
    }

    @Test
    public void displayShowsOrdersAndFollowsServerChanges() {
        MainActivity a = TestApp.startLoggedIn();
        sellEspressoWithOrders(a, false);
        TestApp.waitFor(() -> orders().size() == 1);

        // Both lists belong to the orders screen: variableGridMainActive holds unfinished orders
        // and variableGridMainFinished holds finished ones, and the test counts their child views.
        TestApp.drawer(a, R.id.menu_orders);
        LinearLayout active = a.findViewById(R.id.variableGridMainActive);
        LinearLayout finished = a.findViewById(R.id.variableGridMainFinished);
        TestApp.waitFor(() -> active.getChildCount() == 1);
        assertTrue(texts(active).contains("1 x Espresso"));

        // Another kitchen station finishes the order: the server's orderUpdate refreshes this display.
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        OrderId orderId = OrderId.fromString(orders().get(0).data.get("orderId").getAsString());
        // Called through the connector service with empty callbacks, so a failed call shows up
        // only as a timeout in the wait below.
        PosApplication.get().getConnectorService().setOrderState(apiKey, orderId, OrderState.finished, () -> {
        }, error -> {
        });
        TestApp.waitFor(() -> active.getChildCount() == 0 && finished.getChildCount() == 1);
    }

    @Test
    public void doneButtonFinishesOrder() {
        MainActivity a = TestApp.startLoggedIn();
        sellEspressoWithOrders(a, false);
        TestApp.waitFor(() -> orders().size() == 1);
        TestApp.drawer(a, R.id.menu_orders);
        LinearLayout active = a.findViewById(R.id.variableGridMainActive);
        LinearLayout finished = a.findViewById(R.id.variableGridMainFinished);
        TestApp.waitFor(() -> active.getChildCount() == 1);

        // Tapping the finish button on the first active card must change the server state and also
        // move the card to the finished list; the two waits check these separately.
        active.getChildAt(0).findViewById(R.id.button_finish).performClick();

        TestApp.waitFor(() -> "finished".equals(orders().get(0).data.get("orderState").getAsString()));
        TestApp.waitFor(() -> active.getChildCount() == 0 && finished.getChildCount() == 1);
    }

    @Test
    public void deleteAllOrdersEmptiesDisplay() {
        MainActivity a = TestApp.startLoggedIn();
        sellEspressoWithOrders(a, false);
        TestApp.waitFor(() -> orders().size() == 1);
        TestApp.drawer(a, R.id.menu_orders);
        LinearLayout active = a.findViewById(R.id.variableGridMainActive);
        TestApp.waitFor(() -> active.getChildCount() == 1);

        // Deleting asks for confirmation, and only the positive button removes the orders on the
        // server and clears the active list.
        TestApp.menu(a, R.id.menu_delete_orders);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);

        TestApp.waitFor(() -> orders().isEmpty() && active.getChildCount() == 0);
    }

    @Test
    public void customerModeStartsFromDisplaySettings() {
        MainActivity a = TestApp.startLoggedIn();
        // Customer mode is chosen in the display settings. The start button is expected to open
        // the display, store the choice and report the device mode orderReadyScreen to the server.
        TestApp.openSettingsRowFor(a, R.id.orderDisplaySettingsFragment);
        TestApp.click(a, R.id.radioButtonCustomer);
        TestApp.click(a, R.id.startOrderDisplay);

        assertEquals(R.id.orderDisplayFragment, TestApp.destination(a));
        assertEquals(OrderDisplayType.customer, PosApplication.get().getSettingsStorage().getOrderDisplayType());
        TestApp.waitFor(() -> a.findViewById(R.id.customerOrderView).getVisibility() == View.VISIBLE);
        // In customer mode the order list's scroll view is hidden while the customer view is
        // shown.
        assertEquals(View.GONE, a.findViewById(R.id.scrollView).getVisibility());
        TestApp.waitFor(() -> "orderReadyScreen".equals(deviceMode()));
    }

    @Test
    public void typedReceiptQrCodeHandsOrderOver() {
        MainActivity a = TestApp.startLoggedIn();
        sellEspressoWithOrders(a, false);
        TestApp.waitFor(() -> orders().size() == 1);
        // The order keeps the id of the receipt it came from, and that id is what the scanned link
        // carries.
        String receiptId = orders().get(0).receiptId;
        TestApp.openSettingsRowFor(a, R.id.barcodeSettingsFragment);
        SwitchCompat barcodeEnable = a.findViewById(R.id.switchEnableBarcode);
        // The switch is clicked only when it is off, because a click on an enabled switch would
        // turn barcodes off.
        if (!barcodeEnable.isChecked()) {
            TestApp.click(a, R.id.switchEnableBarcode);
        }
        // With the external source the scanner types into the display's barcodeText field, which
        // must be visible once pickup-by-QR mode starts.
        TestApp.click(a, R.id.radioButtonExternal);
        TestApp.click(a, R.id.save);

        TestApp.openSettingsRowFor(a, R.id.orderDisplaySettingsFragment);
        TestApp.click(a, R.id.radioButtonPickupQR);
        TestApp.click(a, R.id.startOrderDisplay);
        EditText code = a.findViewById(R.id.barcodeText);
        assertEquals(View.VISIBLE, code.getVisibility());

        // The hand scanner types the QR code printed for the customer, then pauses.
        code.setText("https://receipt.shop.example/receipt?id=" + receiptId);
        // Moves the test clock 300 ms forward so the pause after typing elapses.
        TestApp.advance(300);

        // Handing over marks the order deleted on the server, and the field is emptied for the
        // next scan.
        TestApp.waitFor(() -> "deleted".equals(orders().get(0).data.get("orderState").getAsString()));
        assertEquals("", code.getText().toString());
    }

    @Test
    public void phoneScannedReceiptQrCodeHandsOrderOver() throws Exception {
        MainActivity a = TestApp.startLoggedIn();
        sellEspressoWithOrders(a, false);
        TestApp.waitFor(() -> orders().size() == 1);
        String receiptId = orders().get(0).receiptId;
        // The phone used as remote scanner: another device of the company.
        DeviceId phone = DeviceId.fromUUID(UUID.randomUUID());
        String[] phoneKey = new String[1];
        PosApplication.get().getConnectorService().registerDevice(PosApplication.get().getSettingsStorage().getApiKey(),
                phone, "phone-android-id", "Phone", "5.00", Edition.COMGATE,
                (apiKey, companyId, userId, code, welcome) -> phoneKey[0] = apiKey, error -> {
                });
        TestApp.waitFor(() -> phoneKey[0] != null);

        TestApp.openSettingsRowFor(a, R.id.barcodeSettingsFragment);
        SwitchCompat barcodeEnable = a.findViewById(R.id.switchEnableBarcode);
        if (!barcodeEnable.isChecked()) {
            TestApp.click(a, R.id.switchEnableBarcode);
        }
        TestApp.click(a, R.id.radioButtonRemote);
        Spinner devices = a.findViewById(R.id.spinnerDevices);
        // The test expects exactly one choice in the loaded device list before it saves.
        TestApp.waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 1);
        TestApp.click(a, R.id.save);
        TestApp.openSettingsRowFor(a, R.id.orderDisplaySettingsFragment);
        TestApp.click(a, R.id.radioButtonPickupQR);
        TestApp.click(a, R.id.startOrderDisplay);

        // The phone scans the customer's QR code and sends it (again each second until the display has it).
        String scanned = new BarcodeNotifyData("https://receipt.shop.example/receipt?id=" + receiptId, null).serialize();
        // Holds the time of the last send. Starting at 0 makes the first poll send at once, and
        // later polls resend only after more than 1000 ms.
        long[] sent = {0};
        TestApp.waitFor(() -> {
            if (System.currentTimeMillis() - sent[0] > 1000) {
                sent[0] = System.currentTimeMillis();
                PosApplication.get().getConnectorService().sendCustomEvent(phoneKey[0], "barcode", scanned);
            }
            // Advances the test clock on every poll so scheduled work on the display side can run
            // before the state is read.
            TestApp.advance(300);
            return "deleted".equals(orders().get(0).data.get("orderState").getAsString());
        });
    }

    /** Turns on orders for receipts (and the kitchen ticket if asked) in the settings, then sells an espresso for cash. */
    private static void sellEspressoWithOrders(MainActivity a, boolean kitchenTicket) {
        TestApp.openSettingsRowFor(a, R.id.orderCreateSettingsFragment);
        // radioButtonOrderBillAndReceipt selects order creation for receipts. The print switch is
        // then clicked only when its state differs from kitchenTicket, so either starting state
        // ends as requested.
        TestApp.click(a, R.id.radioButtonOrderBillAndReceipt);
        SwitchCompat print = a.findViewById(R.id.printOrder);
        if (print.isChecked() != kitchenTicket) {
            TestApp.click(a, R.id.printOrder);
        }
        // The sale starts from the calculator screen, so the settings screen is left first.
        TestApp.navigate(a, R.id.calculatorFragment);
        TestApp.sellItemM1InCash(a);
    }

    /**
     * Returns a copy of the start company's orders, made while holding the store's lock so the
     * list does not change under the caller; the order follows the store's map.
     */
    private static List<Store.Order> orders() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return new ArrayList<>(store.companies.get(Store.COMPANY_ID).orders.values());
        }
    }

    /**
     * Reads the mode the server has recorded for this device, looked up by the device id kept in
     * the app's settings storage.
     */
    private static String deviceMode() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            String deviceId = PosApplication.get().getSettingsStorage().getDeviceId().getId().toString();
            return store.companies.get(Store.COMPANY_ID).devices.get(deviceId).mode;
        }
    }

    /**
     * Collects the text of every TextView under the view, depth first, with a newline after each,
     * so a test can search one string for a card's contents.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
