/*
 * Removes the tax from an item in the backend's start data, logs in afresh and has the backend
 * push a cash payment request for that item to this device. The receipt that reaches the store
 * must carry the company's 21 % tax and the unchanged total of 45. The backend's error log must
 * also hold an entry tagged fixInvalidReceipt.
 */
package com.braredex.client.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.TestApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

/**
 * A receipt whose item has no tax (an item the server sends without one, sold through a remote payment request) is
 * given a tax by the receipt sender before it reaches the server.
 */
@RunWith(AppTestRunner.class)
public class FixInvalidReceiptTest {

    private static final String ESPRESSO = "5a1e0000-0000-4000-8003-000000000001";
    private static final String VAT_21 = "5a1e0000-0000-4000-8001-000000000021";

    private MainActivity activity;

    @Test
    public void sendsItemWithoutTaxUnderHighestCompanyTax() {
        // The store is reset first so the taxId removal applies to fresh start data. The app is
        // started again afterwards so it loads the changed item.
        TestApp.backend().reset();
        Store store = TestApp.backend().store();
        synchronized (store) {
            store.companies.get(Store.COMPANY_ID).items.get(ESPRESSO).remove("taxId");
        }
        activity = TestApp.startAgain();
        TestApp.logInWaitingForApiKey(activity);
        JsonObject line = new JsonObject();
        line.addProperty("itemId", ESPRESSO);
        line.addProperty("quantity", "1");
        JsonArray items = new JsonArray();
        items.add(line);
        // The request names this device by the id in the settings storage, carries one line of the
        // item at quantity 1 and is paid as CASH.
        TestApp.backend().createCashRegisterPaymentRequest(Store.COMPANY_ID,
                PosApplication.get().getSettingsStorage().getDeviceId().toString(), items, "CASH", null);

        TestApp.waitFor(() -> serverReceipts().size() == 1);
        JsonObject sent = serverReceipts().get(0).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(VAT_21, sent.get("taxId").getAsString());
        // taxPercent is sent as the fraction 0.21. BigDecimal values are compared with compareTo
        // so that their scale does not matter.
        assertEquals(0, new BigDecimal("0.21").compareTo(sent.get("taxPercent").getAsBigDecimal()));
        assertEquals(0, new BigDecimal("45").compareTo(serverReceipts().get(0).get("total").getAsBigDecimal()));
        synchronized (store) {
            assertTrue(store.errorLog.stream().anyMatch(e -> "fixInvalidReceipt".equals(e.get("tag").getAsString())));
        }
    }

    /**
     * Deep copies are taken under the lock so callers can read the JSON after the lock is
     * released.
     */
    private static List<JsonObject> serverReceipts() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            List<JsonObject> list = new ArrayList<>();
            for (Store.Receipt receipt : store.companies.get(Store.COMPANY_ID).receipts.values()) {
                list.add(receipt.data.deepCopy());
            }
            return list;
        }
    }
}
