/*
 * Checks that a cash payment requested by the stub backend for this device is carried out by the
 * app with no taps. The test creates the request for two Cappuccinos and polls the backend until
 * the request is finished. It then checks the receipt that was produced and opens it from the
 * remote cash register screen. payment() reads the request from the backend store under the
 * store's lock.
 */
package com.braredex.client.remoteCashRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigDecimal;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class RemoteCashRegisterTest {

    private static final String CAPPUCCINO = "5a1e0000-0000-4000-8003-000000000002";

    @Test
    public void takesCashPaymentRequestedByServer() {
        MainActivity a = TestApp.startLoggedIn();
        String deviceId = PosApplication.get().getSettingsStorage().getDeviceId().toString();
        JsonObject line = new JsonObject();
        line.addProperty("itemId", CAPPUCCINO);
        line.addProperty("quantity", "2");
        JsonArray items = new JsonArray();
        items.add(line);

        // The request is addressed by device id, so it is taken by the app logged in on this
        // device.
        String paymentId = TestApp.backend().createCashRegisterPaymentRequest(Store.COMPANY_ID, deviceId, items, "CASH", null);

        TestApp.waitFor(() -> "finished".equals(payment(paymentId).state));
        assertEquals(R.id.remoteCashRegisterFragment, TestApp.destination(a));
        String receiptId = payment(paymentId).receiptId;
        assertNotNull(receiptId);
        TestApp.waitFor(() -> TestApp.backendReceipt(receiptId) != null);
        assertEquals("CASH", TestApp.backendReceipt(receiptId).data.get("paymentType").getAsString());
        assertEquals(0,
                TestApp.backendReceipt(receiptId).data.get("total").getAsBigDecimal().compareTo(new BigDecimal("118")));

        View showReceipt = a.findViewById(R.id.showReceiptButton);
        TestApp.waitFor(() -> {
            // Advances the clock by one second on each poll, so delayed UI updates can make the
            // button visible.
            TestApp.advance(1000);
            return showReceipt.getVisibility() == View.VISIBLE;
        });
        TestApp.click(a, R.id.showReceiptButton);
        assertEquals(R.id.receiptFragment, TestApp.destination(a));
    }

    private static Store.PaymentRequest payment(String id) {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).cashRegisterPayments.get(id);
        }
    }
}
