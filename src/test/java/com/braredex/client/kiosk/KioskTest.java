/*
 * Drives kiosk mode against the stub backend under Robolectric. A logged-in MainActivity enters
 * the kiosk through its settings row, and KioskActivity is then built from the Intent that step
 * returned. The payment tests have the backend create a kiosk payment request, wait for the kiosk
 * to start the card app for a result, and feed that app's answer back with receiveResult. They
 * then poll the backend's Store for the request state and the receipt. Reads of Store are made
 * while holding the store's own lock.
 */
package com.braredex.client.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.websocket.DeviceMode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.apps.ComgatePaymentApp;
import stubs.backend.Store;

/** Kiosk mode: entering it from its settings, and card payments the web menu asks the kiosk for. */
@RunWith(AppTestRunner.class)
public class KioskTest {

    /**
     * Item id of the espresso in the backend's start data; requestPayment puts two of it in the
     * cart.
     */
    private static final String ESPRESSO = "5a1e0000-0000-4000-8003-000000000001";

    @Test
    public void entersKioskFromSettings() {
        MainActivity a = TestApp.startLoggedIn();
        Intent kiosk = enterKiosk(a);

        // enterKiosk returns the next started Intent, so this checks that confirming the dialog
        // started KioskActivity and that MainActivity finished itself rather than staying under
        // the kiosk.
        assertEquals(KioskActivity.class.getName(), kiosk.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The backend's device record is polled until its mode reads "kiosk", since it is not
        // asserted as changed at once.
        TestApp.waitFor(() -> "kiosk".equals(device().mode));
    }

    @Test
    public void paysKioskOrderByCardOnServerRequest() {
        MainActivity a = TestApp.startLoggedIn();
        // setup() runs create, start, resume and visible, so the kiosk is live before the backend
        // asks it for a payment; the controller is kept to drive its lifecycle below.
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class, enterKiosk(a)).setup();
        KioskActivity kiosk = controller.get();
        // The request is created only after the kiosk is up; the kiosk is expected to react by
        // starting the card app, which cardAppRequest polls for.
        String paymentId = requestPayment();
        ShadowActivity.IntentForResult request = cardAppRequest(kiosk);
        // Two espressos at 45 make 90; the card app gets the amount in hundredths, hence 9000,
        // matched against the JSON in the intent's data string.
        assertTrue(request.intent.getDataString().contains("\"amount\":9000"));

        // The payment app covers the kiosk within its first 5 s; the controls still hide once it is back.
        controller.pause().stop();
        // false asks the card app stub for an approved payment; the declined test passes true.
        ComgatePaymentApp.Answer answer = ComgatePaymentApp.pay(request.intent, false);
        // restart() runs onRestart and onStart, so the result comes in the device order: activity
        // started again, result delivered, then resumed.
        controller.restart();
        shadowOf(kiosk).receiveResult(request.intent, answer.resultCode, answer.data);
        controller.resume();
        TestApp.advance(5000);
        assertEquals(View.GONE, kiosk.findViewById(R.id.controlButtons).getVisibility());

        // The backend marks the payment finished and links a receipt to it, so the state is polled
        // before the receipt id is read.
        TestApp.waitFor(() -> "finished".equals(payment(paymentId).state));
        String receiptId = payment(paymentId).receiptId;
        assertNotNull(receiptId);
        // The receipt may reach the backend after the payment state, so the wait covers both its
        // presence and the CARD payment type; each backendReceipt call reads the current store.
        TestApp.waitFor(() -> TestApp.backendReceipt(receiptId) != null
                && "CARD".equals(TestApp.backendReceipt(receiptId).data.get("paymentType").getAsString()));
        // stripTrailingZeros and toPlainString turn a total such as 90.00 into "90", whatever
        // scale the backend stored.
        assertEquals("90",
                TestApp.backendReceipt(receiptId).data.get("total").getAsBigDecimal().stripTrailingZeros().toPlainString());
    }

    @Test
    public void declinedCardReportsKioskPaymentError() {
        MainActivity a = TestApp.startLoggedIn();
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, enterKiosk(a)).setup().get();
        String paymentId = requestPayment();
        ShadowActivity.IntentForResult request = cardAppRequest(kiosk);

        // true makes the stub decline; the answer is delivered without the pause and restart steps
        // of the approved case.
        ComgatePaymentApp.Answer answer = ComgatePaymentApp.pay(request.intent, true);
        shadowOf(kiosk).receiveResult(request.intent, answer.resultCode, answer.data);

        // A declined card must move the request to state error and leave it without a receipt.
        TestApp.waitFor(() -> "error".equals(payment(paymentId).state));
        assertNull(payment(paymentId).receiptId);
    }

    /** A device left in kiosk mode opens the kiosk at start: the welcome text, the controls hidden after 5 s. */
    @Test
    public void kioskScreenShowsWelcomeAndHidesControls() throws Exception {
        TestApp.startLoggedIn();
        // The welcome text is stored before the kiosk starts so the screen can show it when it is
        // created.
        PosApplication.get().getSettingsStorage().setCdWelcomeText("Objednejte si u nás");
        KioskActivity kiosk = startInKioskMode();
        assertEquals("Objednejte si u nás", ((TextView) kiosk.findViewById(R.id.welcome)).getText().toString());
        View controls = kiosk.findViewById(R.id.controlButtons);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The controls are visible first and gone after 5000 ms of advanced time.
        TestApp.advance(5000);
        assertEquals(View.GONE, controls.getVisibility());
    }

    /** The office disables the kiosk device: the kiosk goes back to the cash register. */
    @Test
    public void disabledKioskGoesBackToCashRegister() throws Exception {
        TestApp.startLoggedIn();
        KioskActivity kiosk = startInKioskMode();
        // Waits for the app's socket to the backend before disabling the device, so the kiosk is
        // connected when the change happens.
        TestApp.waitFor(() -> TestApp.backend().socketOpen());
        TestApp.backend().disableDevice(Store.COMPANY_ID, PosApplication.get().getSettingsStorage().getDeviceId().toString());
        TestApp.waitFor(kiosk::isFinishing);
        // Going back means starting MainActivity and storing cashRegister as the device mode, so
        // the next start does not open the kiosk again.
        assertEquals(MainActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DeviceMode.cashRegister, PosApplication.get().getSettingsStorage().getDeviceMode());
    }

    /** The app started again with kiosk mode stored: MainActivity hands off to the kiosk. */
    private static KioskActivity startInKioskMode() throws Exception {
        // The mode is stored first, then endProcess is called so the next MainActivity starts with
        // that stored mode.
        PosApplication.get().getSettingsStorage().setDeviceMode(DeviceMode.kiosk);
        TestApp.endProcess();
        // Only create() is run: MainActivity is expected to start the kiosk and finish while being
        // created.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent kiosk = shadowOf(main).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), kiosk.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(KioskActivity.class, kiosk).setup().get();
    }

    /** The web menu asks this kiosk to take payment for two espressos. */
    private static String requestPayment() {
        // Runs TestApp.idle() first so pending work of the app is done before the request is made.
        TestApp.idle();
        String deviceId = PosApplication.get().getSettingsStorage().getDeviceId().toString();
        JsonObject line = new JsonObject();
        line.addProperty("itemId", ESPRESSO);
        // The quantity is sent as the string "2", not as a JSON number.
        line.addProperty("quantity", "2");
        JsonArray cart = new JsonArray();
        cart.add(line);
        // Returns the id the backend gave the payment request, used with payment() to read its
        // state.
        return TestApp.backend().createKioskPaymentRequest(Store.COMPANY_ID, deviceId, cart);
    }

    /** The request the kiosk sent to the card payment app. */
    private static ShadowActivity.IntentForResult cardAppRequest(KioskActivity kiosk) {
        ShadowActivity shadow = shadowOf(kiosk);
        // A one-element array lets the lambda keep the request it found, since a lambda can only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        TestApp.waitFor(() -> {
            // Each call takes the next started-for-result intent, so other started activities are
            // passed over until one the card app stub handles appears.
            request[0] = shadow.getNextStartedActivityForResult();
            return request[0] != null && ComgatePaymentApp.handles(request[0].intent);
        });
        return request[0];
    }

    /** Opens the kiosk settings row, starts kiosk mode and confirms; returns the Intent that starts the kiosk. */
    private static Intent enterKiosk(MainActivity a) {
        TestApp.openSettingsRowFor(a, R.id.kioskSettingsFragment);
        TextView url = a.findViewById(R.id.infoWebUrl);
        // Waits until the kiosk web URL is filled in before pressing start.
        TestApp.waitFor(() -> url.getText().toString().contains("/kiosk/"));
        TestApp.click(a, R.id.startKioskMode);
        // Starting kiosk mode asks for confirmation in a dialog; its positive button confirms.
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /**
     * Reads the backend's record of this device, keyed by the device id from the settings storage
     * as a string.
     */
    private static Store.Device device() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).devices.get(PosApplication.get().getSettingsStorage().getDeviceId().toString());
        }
    }

    /**
     * Looks up a kiosk payment request by the id requestPayment returned; the map gives null while
     * the backend has no such request.
     */
    private static Store.PaymentRequest payment(String id) {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).kioskPayments.get(id);
        }
    }
}
