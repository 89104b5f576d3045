package com.braredex.client.receipt.model;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.order.OrderCreationType;
import com.dorvovan.oaf.apiv3.device.printer.PrintedLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.Store;

/**
 * A receipt sold with "create orders" gets its bill and kitchen orders from the server after it was sent: the app
 * loads the receipt's bill and prints the orders made for it.
 */
@RunWith(AppTestRunner.class)
public class ReceiptUtilTest {

    private static final String ESPRESSO = "5a1e0000-0000-4000-8003-000000000001";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        WorkManager workManager = WorkManager.getInstance(PosApplication.get());
        TestApp.waitFor(() -> {
            try {
                for (WorkInfo info : workManager.getWorkInfosForUniqueWork("receiptSender").get()) {
                    if (!info.getState().isFinished()) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        controller.pause().stop().destroy();
        TestApp.idle();
    }

    @Test
    public void loadsReceiptBillAndPrintsItsOrders() {
        startLoggedIn();
        PosApplication.get().getSettingsStorage().setOrderCreationType(OrderCreationType.billAndReceipt);
        PosApplication.get().getSettingsStorage().setOrderPrintWhenCreate(true);
        PrintedLog.clear();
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

    private void startLoggedIn() {
        TestApp.backend().reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestApp.idle();
        TestApp.navigate(activity, R.id.loginFragment);
        TestApp.type(activity, R.id.editLoginName, "demo");
        TestApp.type(activity, R.id.editPassword, "demo1234");
        TestApp.click(activity, R.id.loginButton);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment
                && PosApplication.get().getSettingsStorage().getApiKey() != null);
        TestApp.idle();
    }
}
