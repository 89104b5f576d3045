/*
 * Both tests start on a reset backend at the welcome screen: one follows the login button to the
 * login form, the other takes the start button and checks that the backend created a company
 * requiring registration, holding this device and the session of the stored key.
 */
package com.braredex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.braredex.client.settings.SettingsStorage;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

/** The first start, without an API key: the welcome screen. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void welcomeScreenLeadsToLoginScreen() {
        MainActivity activity = TestApp.start();
        assertEquals(R.id.firstWelcome, TestApp.destination(activity));
        TestApp.click(activity, R.id.loginButton);
        assertEquals(R.id.loginFragment, TestApp.destination(activity));
    }

    @Test
    public void startWithoutAccountCreatesCompanyForDevice() {
        MainActivity activity = TestApp.start();
        TestApp.click(activity, R.id.startButton);
        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        // Waits for the calculator and for a stored key together, since the company, device and
        // key ids read below come from that finished start.
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment && settings.getApiKey() != null);
        Store store = TestApp.backend().store();
        // Store reads hold its lock, as every store access in these tests does.
        synchronized (store) {
            Store.Company company = store.companies.get(settings.getCompanyId().toString());
            assertTrue(company.regRequired);
            assertNotNull(company.devices.get(settings.getDeviceId().toString()));
            assertEquals(company, store.sessions.get(settings.getApiKey()).company);
        }
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        // The activate item is awaited rather than asserted at once, as the drawer may show it
        // only after a later update.
        TestApp.waitFor(() -> drawer.getMenu().findItem(R.id.menu_activate).isVisible());
    }
}
