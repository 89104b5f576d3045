package com.braredex.client.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

/** This phone as the camera scanner of another device (the scanned codes need a camera, which the host lacks). */
@RunWith(AppTestRunner.class)
public class RemoteBarcodeScannerTest {

    @Test
    public void scannerModeFromSettingsAndDrawerEntry() {
        MainActivity a = TestApp.startLoggedIn();
        TestApp.openSettingsRowFor(a, R.id.remoteBarcodeScanner);
        assertEquals(R.id.remoteBarcodeScanner, TestApp.destination(a));
        TestApp.waitFor(() -> "barcodeScanner".equals(deviceMode()));

        TestApp.click(a, R.id.switchShowInDrawer);
        a.onBackPressed();
        TestApp.idle();
        TestApp.waitFor(() -> "cashRegister".equals(deviceMode()));

        NavigationView drawer = a.findViewById(R.id.navigationView);
        TestApp.waitFor(() -> drawer.getMenu().findItem(R.id.menu_remote_barcode_scanner).isVisible());
        TestApp.drawer(a, R.id.menu_remote_barcode_scanner);
        assertEquals(R.id.remoteBarcodeScanner, TestApp.destination(a));
        assertEquals(View.GONE, a.findViewById(R.id.switchShowInDrawer).getVisibility());
        TestApp.waitFor(() -> "barcodeScanner".equals(deviceMode()));
        assertTrue(PosApplication.get().getSettingsStorage().isShowRemoteScanner());
    }

    private static String deviceMode() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.companies.get(Store.COMPANY_ID).devices
                .get(PosApplication.get().getSettingsStorage().getDeviceId().toString()).mode;
        }
    }
}
