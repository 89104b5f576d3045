package com.braredex.client.receipt.model;


import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.order.OrderCreationType;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;

import stubs.backend.Store;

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

        // The receipt reaches the server, which makes its bill and orders, and the app marks it sent, before the
        // app's checks come due.
        TestApp.waitFor(() -> {
            String receiptId;
            synchronized (TestApp.backend().store()) {
                receiptId = TestApp.backendCompany().receipts.entrySet().stream()
                        .filter(r -> r.getValue().data.has("billId")).map(Map.Entry::getKey).findFirst().orElse(null);
            }
            return receiptId != null && PosApplication.get().getDbStorage().getReceiptStorage()
                    .getReceiptById(ReceiptId.fromString(receiptId)).getSyncCreateStatus() != SyncCreateStatus.SYNC_REQUIRED;
        });
        TestApp.waitFor(() -> {
            TestApp.advance(500);
            return PrintedLog.getEntries().stream().anyMatch(e -> e.getText() != null && e.getText().contains("Espresso"));
        });
    }

}
