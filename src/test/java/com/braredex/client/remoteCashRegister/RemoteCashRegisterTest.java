package com.braredex.client.remoteCashRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import com.braredex.client.AppTestRunner;
import com.braredex.client.Init;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Collections;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class RemoteCashRegisterTest {

    private MainActivity app;

    /** Drops event subscribers that earlier tests' activities left behind. */
    @Before
    public void freshEventBus() {
        clearEventBus();
    }

    /** Leaves the app as pausing it does (websockets closed), so nothing of it outlives this test. */
    @After
    public void closeApp() {
        if (app != null) {
            Init.finish(app);
        }
        // Background work still running (receipt upload waiting for its replies) would hold up the next test's.
        WorkManager work = WorkManager.getInstance(PosApplication.get().getAppContext());
        WorkQuery running = WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build();
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!work.getWorkInfos(running).get().isEmpty() && System.currentTimeMillis() < end) {
                TestApp.idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        TestApp.idle();
        clearEventBus();
    }

    private MainActivity opened(MainActivity activity) {
        app = activity;
        return activity;
    }

    private static void clearEventBus() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final String CAPPUCCINO = "5a1e0000-0000-4000-8003-000000000002";

    @Test
    public void takesCashPaymentRequestedByServer() {
        MainActivity a = opened(TestApp.startLoggedIn());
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
        TestApp.waitFor(() -> receipt(receiptId) != null);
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
