package com.braredex.client.cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.websocket.DeviceMode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.LocalDateTime;
import java.util.UUID;

import stubs.backend.Store;

/** This device as the customer display of another cash register of the company. */
@RunWith(AppTestRunner.class)
public class CustomerDisplayTest {

    /** With no other cash register in the company the display cannot start. */
    @Test
    public void refusesWithoutOtherCashRegister() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.openSettingsRowFor(activity, R.id.customerDisplayFragment);
        TestApp.waitFor(() -> ((Spinner) activity.findViewById(R.id.spinnerDevices)).getAdapter() != null);
        TestApp.click(activity, R.id.startCustomerDisplay);
        assertEquals(activity.getString(R.string.cd_device_not_found), TestApp.shownDialogMessage());
        assertEquals(R.id.customerDisplayFragment, TestApp.destination(activity));
    }

    /**
     * The other register is offered; confirming stores it and the welcome text, switches the mode on the server and
     * opens the display, which then shows what the other register does.
     */
    @Test
    public void showsCounterCalculatorReceiptAndWelcome() throws Exception {
        MainActivity a = TestApp.startLoggedIn();
        // The counter: a second cash register of the company, talking to the server directly.
        JsonObject register = new JsonObject();
        String counterId = UUID.randomUUID().toString();
        register.addProperty("deviceId", counterId);
        String counterKey = TestApp.post("/device/register-device", PosApplication.get().getSettingsStorage().getApiKey(), register)
            .get("deviceApiKey").getAsString();

        TestApp.openSettingsRowFor(a, R.id.customerDisplayFragment);
        Spinner devices = a.findViewById(R.id.spinnerDevices);
        TestApp.waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 1);
        TestApp.click(a, R.id.checkBoxShowReceiptQr);
        TestApp.type(a, R.id.editTextCd, "Vítejte");
        TestApp.click(a, R.id.startCustomerDisplay);
        assertEquals(a.getString(R.string.cd_start_confirm), TestApp.shownDialogMessage());
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomerDisplayActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(a.isFinishing());
        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        assertEquals(DeviceId.fromUUID(UUID.fromString(counterId)), settings.getCdSourceDeviceId());
        assertEquals("Vítejte", settings.getCdWelcomeText());
        Store store = TestApp.backend().store();
        TestApp.waitFor(() -> {
            synchronized (store) {
                return "customerDisplay".equals(store.sessions.get(settings.getApiKey()).device.mode);
            }
        });
        CustomerDisplayActivity display = Robolectric.buildActivity(CustomerDisplayActivity.class, started).setup().get();
        TextView total = display.findViewById(R.id.total);
        TextView receipt = display.findViewById(R.id.customerReceipt);
        View welcome = display.findViewById(R.id.welcome);

        // The counter types on its calculator (again each second, until the display's websocket is up).
        long[] sent = {0};
        TestApp.waitFor(() -> {
            if (System.currentTimeMillis() - sent[0] > 1000) {
                sent[0] = System.currentTimeMillis();
                sendEvent(counterKey, "enterCalculator", "{\"amount\":\"118,00 Kč\",\"line\":\"2 x Cappuccino\"}");
            }
            return "118,00 Kč".equals(total.getText().toString());
        });
        assertTrue(receipt.getText().toString().contains("2 x Cappuccino"));

        // The counter stores a paid receipt: the display loads it from the server.
        JsonObject line = new JsonObject();
        line.addProperty("receiptItemId", UUID.randomUUID().toString());
        line.addProperty("itemId", "5a1e0000-0000-4000-8003-000000000003");
        line.addProperty("text", "Limonáda 0,4 l");
        line.addProperty("priceToPay", "49");
        line.addProperty("itemCount", "1");
        JsonArray items = new JsonArray();
        items.add(line);
        JsonObject paid = new JsonObject();
        paid.addProperty("receiptId", UUID.randomUUID().toString());
        paid.addProperty("dateTime", LocalDateTime.now().withNano(0).toString());
        paid.addProperty("receiptNumber", "2026/0001");
        paid.addProperty("total", "49");
        paid.addProperty("paymentType", "CASH");
        paid.addProperty("validity", "valid");
        paid.addProperty("amountReceived", "50");
        paid.addProperty("currency", "CZK");
        paid.add("items", items);
        TestApp.post("/receipt/create-receipt", counterKey, paid);
        TestApp.waitFor(() -> receipt.getText().toString().contains("Limonáda"));
        // Amounts and quantities come as the app shows them, in the company's locale and currency.
        assertEquals("49,00 Kč", TestApp.plainText(total.getText()));
        assertTrue(receipt.getText().toString(), TestApp.plainText(receipt.getText()).contains("1x49,00 Kč Limonáda 0,4 l"));
        // Its QR code (drawn by QRGEncoder) reads back as the receipt's link.
        ImageView qr = display.findViewById(R.id.paymentQRCode);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("https://receipt.example/receipt?id=" + paid.get("receiptId").getAsString(),
                new QRCodeReader().decode(image).getText());

        // A new sale begins at the counter: back to the welcome text.
        sendEvent(counterKey, "newReceipt", "");
        TestApp.waitFor(() -> welcome.getVisibility() == View.VISIBLE);
    }

    /** A device left in customer display mode opens the display at start; disabled by the office, it leaves it. */
    @Test
    public void startHandsOffToDisplayThatLeavesWhenDisabled() throws Exception {
        TestApp.startLoggedIn();
        // As the display's settings screen leaves it: the mode and the display's own key.
        PosApplication.get().getSettingsStorage().setDeviceMode(DeviceMode.customerDisplay);
        PosApplication.get().getSettingsStorage().setDetachedApiKey(PosApplication.get().getSettingsStorage().getApiKey());
        TestApp.endProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerDisplayActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());
        CustomerDisplayActivity display = Robolectric.buildActivity(CustomerDisplayActivity.class, started).setup().get();
        TestApp.waitFor(() -> TestApp.backend().socketOpen());
        TestApp.backend().disableDevice(Store.COMPANY_ID, PosApplication.get().getSettingsStorage().getDeviceId().toString());
        TestApp.waitFor(display::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(display).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DeviceMode.cashRegister, PosApplication.get().getSettingsStorage().getDeviceMode());
    }

    private static void sendEvent(String key, String type, String data) {
        JsonObject event = new JsonObject();
        event.addProperty("eventType", type);
        event.addProperty("data", data);
        try {
            TestApp.post("/event/send-event", key, event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
