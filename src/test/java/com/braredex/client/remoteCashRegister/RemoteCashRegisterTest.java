package com.braredex.client.remoteCashRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class RemoteCashRegisterTest {

    /** DEBUG: what background work is still running when the test ends. */
    @After
    public void workLeft() throws Exception {
        WorkManager work = WorkManager.getInstance(PosApplication.get().getAppContext());
        WorkQuery running = WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build();
        long start = System.currentTimeMillis();
        while (!work.getWorkInfos(running).get().isEmpty() && System.currentTimeMillis() < start + 10000) {
            TestApp.idle();
            Thread.sleep(20);
        }
        System.out.println("DRAIN " + (System.currentTimeMillis() - start) + " " + work.getWorkInfos(running).get());
    }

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

        String paymentId = TestApp.backend().createCashRegisterPaymentRequest(Store.COMPANY_ID, deviceId, items, "CASH", null);

        TestApp.waitFor(() -> "finished".equals(payment(paymentId).state));
        assertEquals(R.id.remoteCashRegisterFragment, TestApp.destination(a));
        String receiptId = payment(paymentId).receiptId;
        assertNotNull(receiptId);
        try { // DEBUG
        TestApp.waitFor(() -> receipt(receiptId) != null);
        } catch (AssertionError e) {
            for (org.robolectric.shadows.ShadowLog.LogItem li : org.robolectric.shadows.ShadowLog.getLogs()) {
                if (!li.tag.startsWith("View") && !li.tag.contains("Firebase") && !li.tag.contains("ContentValues")) {
                    System.out.println("LOG " + li.tag + " " + li.msg + " " + (li.throwable != null ? android.util.Log.getStackTraceString(li.throwable) : ""));
                }
            }
            try {
                for (androidx.work.WorkInfo w : WorkManager.getInstance(PosApplication.get().getAppContext()).getWorkInfos(WorkQuery.Builder.fromStates(java.util.Arrays.asList(WorkInfo.State.values())).build()).get()) {
                    System.out.println("WORK " + w);
                }
            } catch (Exception x) { x.printStackTrace(); }
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] st = t.getStackTrace();
                StringBuilder sb = new StringBuilder("THREAD " + t.getName());
                for (StackTraceElement el : st) { if (el.getClassName().contains("braredex")) sb.append("\n   ").append(el); }
                if (sb.indexOf("braredex") > 0) System.out.println(sb);
            }
            throw e;
        }
        assertEquals("CASH", receipt(receiptId).data.get("paymentType").getAsString());
        assertEquals(0, receipt(receiptId).data.get("total").getAsBigDecimal().compareTo(new java.math.BigDecimal("118")));

        View showReceipt = a.findViewById(R.id.showReceiptButton);
        TestApp.waitFor(() -> {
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

    private static Store.Receipt receipt(String id) {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).receipts.get(id);
        }
    }
}
