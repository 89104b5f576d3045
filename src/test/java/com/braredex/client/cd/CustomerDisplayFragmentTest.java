package com.braredex.client.cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.Edition;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.device.Device;
import com.braredex.client.settings.fragment.SettingItem;
import com.braredex.client.settings.user.DeviceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class CustomerDisplayFragmentTest {

    /** With no other cash register in the company the display cannot start. */
    @Test
    public void refusesWithoutOtherCashRegister() {
        MainActivity activity = TestApp.startLoggedIn();
        openCustomerDisplay(activity);
        TestApp.waitFor(() -> ((Spinner) activity.findViewById(R.id.spinnerDevices)).getAdapter() != null);
        TestApp.click(activity, R.id.startCustomerDisplay);
        assertEquals(activity.getString(R.string.cd_device_not_found), message());
        assertEquals(R.id.customerDisplayFragment, TestApp.destination(activity));
    }

    /** The other register is offered; confirming stores it, switches the mode on the server and opens the display. */
    @Test
    public void turnsDeviceIntoDisplayOfOtherRegister() {
        MainActivity activity = TestApp.startLoggedIn();
        DeviceId other = DeviceId.fromUUID(UUID.randomUUID());
        AtomicBoolean registered = new AtomicBoolean();
        PosApplication.get().getConnectorService().registerDevice(PosApplication.get().getSettingsStorage().getApiKey(),
                other, "other-android-id", "Other", "5.00", Edition.COMGATE,
                (apiKey, companyId, userId, code, welcome) -> registered.set(true), error -> {
                });
        TestApp.waitFor(registered::get);

        openCustomerDisplay(activity);
        Spinner devices = activity.findViewById(R.id.spinnerDevices);
        TestApp.waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 1);
        assertEquals(other, ((Device) devices.getSelectedItem()).getDeviceId());
        TestApp.type(activity, R.id.editTextCd, "Vítejte");

        TestApp.click(activity, R.id.startCustomerDisplay);
        assertEquals(activity.getString(R.string.cd_start_confirm), message());
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerDisplayActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(other, PosApplication.get().getSettingsStorage().getCdSourceDeviceId());
        assertEquals("Vítejte", PosApplication.get().getSettingsStorage().getCdWelcomeText());
        Store store = TestApp.backend().store();
        TestApp.waitFor(() -> {
            synchronized (store) {
                return "customerDisplay".equals(store.sessions.get(PosApplication.get().getSettingsStorage().getApiKey())
                        .device.mode);
            }
        });
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void openCustomerDisplay(MainActivity activity) {
        TestApp.drawer(activity, R.id.menu_settings);
        ListView list = TestApp.fragment(activity).getView().findViewById(R.id.settingsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItem) list.getAdapter().getItem(i)).getFragment() == R.id.customerDisplayFragment) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                break;
            }
        }
        assertEquals(R.id.customerDisplayFragment, TestApp.destination(activity));
    }
}
