package com.braredex.client.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.settings.InputType;
import com.braredex.client.settings.SettingsStorage;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class KeyboardBarcodeTest {

    private static final String ESPRESSO = "5a1e0000-0000-4000-8003-000000000001";
    private static final String CAPPUCCINO = "5a1e0000-0000-4000-8003-000000000002";

    /**
     * A scanner sending key presses straight to the app (no input field) sells the scanned item; fewer than six
     * digits, or digits more than 150 ms apart, are not taken as a barcode.
     */
    @Test
    public void directKeyboardScanSellsItemIgnoringShortOrSlowInput() {
        MainActivity activity = relaunchWithScanner(SettingsStorage.BarcodeType.externalDirect);
        assertEquals(View.GONE, activity.findViewById(R.id.editText).getVisibility());
        setSku(ESPRESSO, "12345");
        press(activity, "12345");
        pause(250);
        assertEquals("0", display(activity));

        for (char c : "8590001000028".toCharArray()) {
            press(activity, String.valueOf(c));
            pause(160);
        }
        pause(250);
        assertEquals("0", display(activity));

        press(activity, "8590001000028");
        pause(250);
        assertEquals("1M2", display(activity));
    }

    /** A keyboard-wedge scanner types into the scan field; the item is sold once the typing stops. */
    @Test
    public void wedgeScanIntoFieldSellsItem() {
        MainActivity activity = relaunchWithScanner(SettingsStorage.BarcodeType.external);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editText).getVisibility());
        TestApp.type(activity, R.id.editText, "8590001000028");
        TestApp.advance(300);
        assertEquals("1M2", display(activity));
        assertEquals("", ((android.widget.EditText) activity.findViewById(R.id.editText)).getText().toString());
    }

    /** A customer's card scanned on the barcode tab (no item has its code) makes the customer the sale's. */
    @Test
    public void customerCardScanSetsSaleCustomer() {
        MainActivity activity = relaunchWithScanner(SettingsStorage.BarcodeType.external);
        String customerId = TestApp.addServerCustomer("Jana Nováková");
        synchronized (TestApp.backend().store()) {
            TestApp.backendCompany().customers.get(customerId).addProperty("customId", "EP0000007");
        }
        TestApp.type(activity, R.id.editText, "EP0000007");
        TestApp.advance(300);
        CalculatorModel model = new ViewModelProvider(activity).get(CalculatorModel.class);
        TestApp.waitFor(() -> model.getCustomerData().getValue() != null);
        assertEquals("Jana Nováková", model.getCustomerData().getValue().getCustomerName());
        assertEquals("0", display(activity));
    }

    /** A weight label (prefix 2, item code, weight in grams) sells the item with the weight as quantity. */
    @Test
    public void weightLabelSellsWeighedQuantity() {
        MainActivity activity = relaunchWithScanner(SettingsStorage.BarcodeType.externalDirect);
        setSku(CAPPUCCINO, "2100011000000");

        press(activity, "2100011003709");
        pause(250);
        String display = display(activity);
        assertTrue(display, display.contains("0.370") && display.endsWith("M2"));
    }

    /**
     * Barcode input on, the given scanner kind, weight in grams, stored as the barcode settings store them; then the
     * app as relaunched.
     */
    private static MainActivity relaunchWithScanner(SettingsStorage.BarcodeType scanner) {
        MainActivity activity = TestApp.startLoggedIn();
        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        settings.storeInputValue(Arrays.asList(InputType.items, InputType.barcode, InputType.calculator));
        settings.setBarcodeScannerType(scanner);
        settings.setBarcodeWeightDetectionType(SettingsStorage.BarcodeWeightType.weight1000);
        // The relaunch clears the task: the old screen goes away.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        TestApp.idle();

        MainActivity again = TestApp.startAgain();
        assertEquals(R.id.calculatorFragment, TestApp.destination(again));
        TabLayout tabs = again.findViewById(R.id.tabLayout);
        assertEquals(again.getString(R.string.title_barcode), tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        TestApp.idle();
        return again;
    }

    private static void setSku(String itemId, String sku) {
        Store store = TestApp.backend().store();
        synchronized (store) {
            store.companies.get(Store.COMPANY_ID).items.get(itemId).addProperty("sku", sku);
        }
        PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
        TestApp.waitFor(() -> PosApplication.get().getSettingsStorage().getCompany().getItemBySku(sku) != null);
    }

    /** Real time for the scanner's key timing, looper time for its delayed post. */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        TestApp.advance(millis);
    }

    private static void press(MainActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            int keyCode = KeyEvent.KEYCODE_0 + (c - '0');
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        TestApp.idle();
    }

    private static String display(MainActivity activity) {
        return new ViewModelProvider(activity).get(CalculatorModel.class).getDisplayData().getValue();
    }
}
