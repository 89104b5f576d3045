/*
 * UI tests of the barcode settings screen. Enabling barcode input turns on the scanner and weight
 * choices, and saving stores the choices, starts MainActivity again with a cleared task, and sends
 * the scanner type to the backend. An invalid custom position shows a toast and changes nothing.
 * For a remote scanner, another device is first registered through the connector service, and the
 * device spinner must then list just that device.
 */
package com.braredex.client.settings.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.braredex.client.AppTestRunner;
import com.braredex.client.Edition;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.device.Device;
import com.braredex.client.settings.InputType;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.user.DeviceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(AppTestRunner.class)
public class BarcodeSettingsFragmentTest {

    /** Turning barcode input on with a keyboard scanner and weight codes stores it all, sends it and relaunches the app. */
    @Test
    public void storesScannerAndWeightAndRelaunches() {
        MainActivity activity = openBarcodeSettings();
        SettingsStorage storage = PosApplication.get().getSettingsStorage();
        // Before the switch is turned on, the scanner choices are disabled and the weight group is
        // hidden.
        assertFalse(activity.findViewById(R.id.radioButtonExternalDirect).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.radioGroupWeight).getVisibility());

        TestApp.click(activity, R.id.switchEnableBarcode);
        assertTrue(activity.findViewById(R.id.radioButtonExternalDirect).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radioGroupWeight).getVisibility());
        TestApp.click(activity, R.id.radioButtonExternalDirect);
        TestApp.click(activity, R.id.radioButtonWeight1000);
        TestApp.click(activity, R.id.save);

        // Enabling barcode input places barcode between items and calculator in the stored input
        // types.
        assertEquals(Arrays.asList(InputType.items, InputType.barcode, InputType.calculator), storage.getInputTypes());
        assertEquals(SettingsStorage.BarcodeType.externalDirect, storage.getBarcodeScannerType());
        assertEquals(SettingsStorage.BarcodeWeightType.weight1000, storage.getBarcodeWeightDetectionType());
        // Saving must start MainActivity with FLAG_ACTIVITY_CLEAR_TASK, which restarts the app's
        // task.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The new scanner type reaches the backend asynchronously, hence the wait.
        TestApp.waitFor(() -> "externalDirect".equals(TestApp.sentDeviceSetting("barcodeType")));
    }

    /** An invalid custom position is refused: no relaunch, positions kept. */
    @Test
    public void refusesInvalidCustomPosition() {
        MainActivity activity = openBarcodeSettings();
        SettingsStorage storage = PosApplication.get().getSettingsStorage();
        TestApp.click(activity, R.id.switchEnableBarcode);
        TestApp.click(activity, R.id.switchCustomWeightSettings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customWeightSettings).getVisibility());
        // Typing "7-3" into the custom code position is expected to be refused on save.
        TestApp.type(activity, R.id.customCodePosition, "7-3");
        TestApp.click(activity, R.id.save);
        assertEquals("Invalid custom barcode position", ShadowToast.getTextOfLatestToast());

        // peekNextStartedActivity leaves the queue as it is; null means no relaunch was started.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Both positions keep their previous values, "3-7" and "8-12", after the refused save.
        assertEquals("3-7", storage.getCustomCodePosition());
        assertEquals("8-12", storage.getCustomWeightPosition());
    }

    /** The remote scanner offers the company's other devices, not this one, and stores the chosen source. */
    @Test
    public void remoteScannerPicksOtherDevice() {
        MainActivity activity = TestApp.startLoggedIn();
        // A random id ensures the second device differs from this one.
        DeviceId other = DeviceId.fromUUID(UUID.randomUUID());
        AtomicBoolean registered = new AtomicBoolean();
        PosApplication.get().getConnectorService().registerDevice(PosApplication.get().getSettingsStorage().getApiKey(),
                other, "other-android-id", "Phone", "5.00", Edition.COMGATE,
                (apiKey, companyId, userId, code, welcome) -> registered.set(true), error -> {
                });
        // The screen is opened only after the registration callback fires, so the device list
        // includes the new device.
        TestApp.waitFor(registered::get);
        open(activity);

        TestApp.click(activity, R.id.switchEnableBarcode);
        TestApp.click(activity, R.id.radioButtonRemote);
        Spinner devices = activity.findViewById(R.id.spinnerDevices);
        assertEquals(View.VISIBLE, devices.getVisibility());
        // The spinner gets its adapter only once the device list has loaded.
        TestApp.waitFor(() -> devices.getAdapter() != null);
        // One entry means this device is left out and only the other one is offered.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(other, ((Device) devices.getSelectedItem()).getDeviceId());
        TestApp.click(activity, R.id.save);

        assertEquals(SettingsStorage.BarcodeType.wsRemote, PosApplication.get().getSettingsStorage().getBarcodeScannerType());
        assertEquals(other, PosApplication.get().getSettingsStorage().getBarcodeSourceDeviceId());
    }

    private static MainActivity openBarcodeSettings() {
        MainActivity activity = TestApp.startLoggedIn();
        open(activity);
        return activity;
    }

    /**
     * Asserts that the row led to the barcode screen, so later clicks hit its views.
     */
    private static void open(MainActivity activity) {
        TestApp.openSettingsRowFor(activity, R.id.barcodeSettingsFragment);
        assertEquals(R.id.barcodeSettingsFragment, TestApp.destination(activity));
    }
}
