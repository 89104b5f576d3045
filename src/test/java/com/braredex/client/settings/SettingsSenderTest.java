/*
 * Checks that settings changed in local storage reach the backend after the app is started again.
 * Values are set directly on SettingsStorage, the app is relaunched, and the test waits until the
 * backend's record for this device, keyed by its device id, holds selectorColumns. It then
 * compares the sent values under the store's lock.
 */
package com.braredex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braredex.client.AppTestRunner;
import com.braredex.client.PosApplication;
import com.braredex.client.TestApp;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class SettingsSenderTest {

    @Test
    public void startSendsLocalSettings() {
        TestApp.startLoggedIn();
        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        settings.setSelectorColumns(7);
        settings.setShowRemoteScanner(true);
        // The values are sent at start, so only the relaunch delivers the ones set above.
        TestApp.startAgain();
        Store store = TestApp.backend().store();
        // Sending is asynchronous; the key appearing is the sign that the settings have arrived.
        TestApp.waitFor(() -> {
            synchronized (store) {
                return store.companies.get(Store.COMPANY_ID).devices.get(settings.getDeviceId().toString())
                        .settings.has("selectorColumns");
            }
        });
        synchronized (store) {
            JsonObject sent = store.companies.get(Store.COMPANY_ID).devices
                    .get(settings.getDeviceId().toString()).settings;
            assertEquals(7, sent.get("selectorColumns").getAsInt());
            assertTrue(sent.get("showRemoteScanner").getAsBoolean());
            // The barcode type is not set here, so it is compared with whatever storage currently
            // holds.
            assertEquals(settings.getBarcodeScannerType().name(), sent.get("barcodeType").getAsString());
        }
    }
}
