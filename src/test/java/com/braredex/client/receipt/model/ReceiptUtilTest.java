package com.braredex.client.receipt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.dialog.confirm.OrderConfirmActivity;
import com.braredex.client.order.OrderCreationType;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.backend.Store;
import stubs.backend.StubBackend;

/**
 * A receipt sold with "create orders" gets its bill and kitchen orders from the server after it was sent: the app
 * loads the receipt's bill and prints the orders made for it.
 */
@RunWith(AppTestRunner.class)
public class ReceiptUtilTest {

    private static final String ESPRESSO = "5a1e0000-0000-4000-8003-000000000001";

    private MainActivity activity;

    @Test
    public void loadsReceiptBillAndPrintsItsOrders() {
        activity = TestApp.startLoggedIn();
        PosApplication.get().getSettingsStorage().setOrderCreationType(OrderCreationType.billAndReceipt);
        PosApplication.get().getSettingsStorage().setOrderPrintWhenCreate(true);
        PrintedLog.clear();
        TestApp.waitFor(() -> TestApp.backend().socketOpen());
        JsonObject line = new JsonObject();
        line.addProperty("itemId", ESPRESSO);
        line.addProperty("quantity", "2");
        JsonArray items = new JsonArray();
        items.add(line);
        TestApp.backend().createCashRegisterPaymentRequest(Store.COMPANY_ID,
                PosApplication.get().getSettingsStorage().getDeviceId().toString(), items, "CASH", null);

        TestApp.waitFor(() -> {
            TestApp.advance(500);
            return PrintedLog.getEntries().stream().anyMatch(e -> e.getText() != null && e.getText().contains("Espresso"));
        });
    }

    /**
     * When a paid receipt's orders cannot be made and its screen is already closing, OrderConfirmActivity asks;
     * "No" keeps the receipt without orders and says so in its note.
     */
    @Test
    public void orderConfirmAlertKeepsReceiptWithoutOrders() {
        activity = TestApp.startLoggedIn();
        PosApplication.get().getSettingsStorage().setOrderCreationType(OrderCreationType.billAndReceipt);
        ReceiptId receiptId = TestApp.createReceipt(activity, "M1");
        StubBackend.stop();
        try {
            activity.finish();
            TestApp.click(activity, R.id.left2);
            TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent confirm = shadowOf(activity).getNextStartedActivity();
            assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());

            OrderConfirmActivity alert = Robolectric.buildActivity(OrderConfirmActivity.class, confirm).setup().get();
            TestApp.idle();
            assertEquals(alert.getString(R.string.error_cannot_create_order_after_payment), TestApp.shownDialogMessage());
            TestApp.dialogButton(DialogInterface.BUTTON_NEGATIVE);
            String note = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId).getNote();
            assertTrue(note, note.contains(alert.getString(R.string.create_orders_no_orders_created)));
        } finally {
            TestApp.backend();
        }
    }
}
