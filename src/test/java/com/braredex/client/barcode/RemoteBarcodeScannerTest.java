/*
 * Tests the remote scanner mode, in which this phone's camera reads codes for other devices. The
 * first test opens the mode from settings and then from its drawer entry, reading the device mode
 * that the backend stub records. The second test shows a code to CameraStandIn and checks the
 * event posted to the backend. Both tests read the stub store under its lock through the two
 * helpers at the end.
 */
package com.braredex.client.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.start.BarcodeClientStandIn;
import com.braredex.client.start.CameraStandIn;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.backend.Store;

/** This phone as the camera scanner of another device (the camera and ML Kit's decoder are stand-ins). */
@RunWith(AppTestRunner.class)
@Config(shadows = {CameraStandIn.class, BarcodeClientStandIn.class})
public class RemoteBarcodeScannerTest {

    @Test
    public void scannerModeFromSettingsAndDrawerEntry() {
        MainActivity a = TestApp.startLoggedIn();
        TestApp.openSettingsRowFor(a, R.id.remoteBarcodeScanner);
        assertEquals(R.id.remoteBarcodeScanner, TestApp.destination(a));
        // Opening the screen reports the barcodeScanner mode to the backend asynchronously, hence
        // the wait.
        TestApp.waitFor(() -> "barcodeScanner".equals(deviceMode()));

        // The click turns the drawer entry on, as the last assertion confirms. Leaving the screen
        // then puts the device back in cashRegister mode.
        TestApp.click(a, R.id.switchShowInDrawer);
        a.onBackPressed();
        TestApp.idle();
        TestApp.waitFor(() -> "cashRegister".equals(deviceMode()));

        NavigationView drawer = a.findViewById(R.id.navigationView);
        TestApp.waitFor(() -> drawer.getMenu().findItem(R.id.menu_remote_barcode_scanner).isVisible());
        TestApp.drawer(a, R.id.menu_remote_barcode_scanner);
        assertEquals(R.id.remoteBarcodeScanner, TestApp.destination(a));
        // When the screen is reached from the drawer, the show-in-drawer switch is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.switchShowInDrawer).getVisibility());
        TestApp.waitFor(() -> "barcodeScanner".equals(deviceMode()));
        assertTrue(PosApplication.get().getSettingsStorage().isShowRemoteScanner());
    }

    @Test
    public void sendsTheScannedCodeToTheOtherDevices() throws Exception {
        // The camera permission is granted before the screen opens so that the scanner can use the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = TestApp.startLoggedIn();
        TestApp.openSettingsRowFor(a, R.id.remoteBarcodeScanner);
        List<CameraStandIn.Frame> frames = CameraStandIn.see("8590001000011");
        assertEquals(1, frames.size());
        // The code yields exactly one frame, and the test waits until the scanner closes it.
        TestApp.waitFor(frames.get(0)::isClosed);
        // lastEvent is null until an event exists, so the null check guards the eventType read.
        TestApp.waitFor(() -> lastEvent() != null && "barcode".equals(lastEvent().get("eventType").getAsString()));
        // The event data is a JSON string, so the code is matched as a substring.
        assertTrue(lastEvent().get("data").getAsString().contains("\"barcode\":\"8590001000011\""));
    }

    private static JsonObject lastEvent() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            // A copy is returned so the caller can read it after the lock is released. An empty
            // event list gives null.
            return store.events.isEmpty() ? null : store.events.get(store.events.size() - 1).deepCopy();
        }
    }

    private static String deviceMode() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            // Devices are keyed by this device's ID as a string, and their recorded mode is read.
            return store.companies.get(Store.COMPANY_ID).devices
                .get(PosApplication.get().getSettingsStorage().getDeviceId().toString()).mode;
        }
    }
}
