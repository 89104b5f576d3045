/*
 * Tests the customization screen, whose settings are written to SettingsStorage when the screen is
 * left. openCustomization starts logged in, opens the screen and checks that no activity launch is
 * pending, so later launch checks see only what leaving starts. Leaving with back should store the
 * settings, switch the locale, relaunch the app and send settings to the server. Switching off
 * every input screen should be refused. Backgrounding should store the settings without a
 * relaunch.
 */
package com.braredex.client.settings.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.InputType;
import com.braredex.client.settings.OrderingMode;
import com.braredex.client.settings.QuickTabMode;
import com.braredex.client.settings.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class CustomizationFragmentTest {

    /** Leaving the screen stores the switches, pins the company language, sends the settings and relaunches the app. */
    @Test
    public void storesSwitchesAndRelaunches() {
        MainActivity activity = openCustomization();
        SettingsStorage storage = PosApplication.get().getSettingsStorage();
        // The starting value is read first and the assertion expects its opposite, so the test
        // holds whatever the default is.
        boolean bigFont = storage.isBigFontSelector();

        TestApp.click(activity, R.id.switchShowBigFont);
        ((Spinner) activity.findViewById(R.id.columnNumber)).setSelection(1);
        TestApp.click(activity, R.id.switchUseCompanyLanguage);
        TestApp.click(activity, R.id.order_az);
        TestApp.click(activity, R.id.switchShowBarcodeScanner);
        // Bills and the receipt list exclude each other.
        TestApp.click(activity, R.id.switchShowBills);
        // Turning bills on has turned the receipt list switch off.
        assertFalse(((CompoundButton) activity.findViewById(R.id.switchShowReceiptList)).isChecked());

        activity.onBackPressed();
        TestApp.idle();

        assertEquals(!bigFont, storage.isBigFontSelector());
        assertEquals(2, storage.getSelectorColumns());
        assertEquals(OrderingMode.az, storage.getOrderingMode());
        assertEquals(QuickTabMode.bills, storage.getQuickTabMode());
        // The newly enabled barcode scanner sits between items and calculator in the stored order.
        assertEquals(Arrays.asList(InputType.items, InputType.barcode, InputType.calculator), storage.getInputTypes());
        assertTrue(storage.isUseCompanyLanguage());
        // With the company language on, the default locale and the activity's resources become
        // Czech, the company's language.
        assertEquals(new Locale("cs", "CZ"), Locale.getDefault());
        assertEquals("cs", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // CLEAR_TASK in the flags shows that the relaunch replaces the task rather than stacking
        // on it.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Both values are polled because the upload is not finished when the screen closes; they
        // arrive as strings.
        TestApp.waitFor(() -> "2".equals(TestApp.sentDeviceSetting("selectorColumns"))
                && "true".equals(TestApp.sentDeviceSetting("companyLanguage")));
    }

    /** With every input screen switched off nothing but the quick tab is stored and the user is told why. */
    @Test
    public void refusesNoInputScreen() {
        MainActivity activity = openCustomization();
        SettingsStorage storage = PosApplication.get().getSettingsStorage();
        boolean bigFont = storage.isBigFontSelector();
        // Turning off calculator and selector leaves no input screen; the big font change shows
        // whether other switches get saved anyway.
        TestApp.click(activity, R.id.switchShowCalculator);
        TestApp.click(activity, R.id.switchShowSelector);
        TestApp.click(activity, R.id.switchShowBigFont);

        activity.onBackPressed();
        TestApp.idle();

        assertEquals(activity.getString(R.string.customization_no_screen), ShadowToast.getTextOfLatestToast());
        // The input types keep their earlier value, so the refused switches were not stored.
        assertEquals(Arrays.asList(InputType.items, InputType.calculator), storage.getInputTypes());
        assertEquals(bigFont, storage.isBigFontSelector());
        assertFalse(storage.isUseCompanyLanguage());
    }

    /** Sending the app to the background stores the switches and stays on the screen. */
    @Test
    public void backgroundStoresWithoutRelaunch() {
        MainActivity activity = openCustomization();
        SettingsStorage storage = PosApplication.get().getSettingsStorage();
        boolean bigFont = storage.isBigFontSelector();
        TestApp.click(activity, R.id.switchShowBigFont);

        TestApp.toBackground(activity);

        assertEquals(!bigFont, storage.isBigFontSelector());
        // peek leaves the queue intact; null means leaving for the background started nothing.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(R.id.customizationFragment, TestApp.destination(activity));
    }

    private static MainActivity openCustomization() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.openSettingsRowFor(activity, R.id.customizationFragment);
        assertEquals(R.id.customizationFragment, TestApp.destination(activity));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        return activity;
    }
}
