/*
 * Drives the receipt part of the company settings from the drawer through the company submenu,
 * waits until the form has loaded, and checks the name, header and footer against the server's
 * company. It then edits the three fields and saves. The result is checked in two places: the
 * backend store, read under its lock, and the company held by the app's settings storage, which is
 * polled.
 */
package com.braredex.client.settings.company;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class CompanySettingsReceiptFragmentTest {

    /** The receipt name, header and footer load from the server, are saved back, and the app's company follows. */
    @Test
    public void loadsEditsAndSavesReceiptTexts() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_settings);
        TestApp.clickSettingsRow(activity, activity.getString(R.string.company_settings) + "...");
        TestApp.clickSettingsRow(activity, activity.getString(R.string.receipt_settings));
        assertEquals(R.id.companySettingsFragment, TestApp.destination(activity));

        EditText name = activity.findViewById(R.id.editCompanyReceiptName);
        // The save button serves as the loaded signal, so the field values are only asserted once
        // it becomes enabled.
        TestApp.waitFor(() -> activity.findViewById(R.id.save).isEnabled());
        assertEquals("Demo Bistro s.r.o.", name.getText().toString());
        assertEquals("Demo Bistro\nNa Příkopě 1, Praha", text(activity, R.id.editReceiptHeader));
        assertEquals("Děkujeme za návštěvu", text(activity, R.id.editReceiptFooter));

        TestApp.type(activity, R.id.editCompanyReceiptName, "Bistro Nové");
        TestApp.type(activity, R.id.editReceiptHeader, "Bistro Nové\nVodičkova 2, Praha");
        // An emptied footer is expected to be stored as an empty string, not skipped.
        TestApp.type(activity, R.id.editReceiptFooter, "");
        TestApp.click(activity, R.id.save);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.settingsFragment);

        Store store = TestApp.backend().store();
        synchronized (store) {
            Store.Company company = store.companies.get(Store.COMPANY_ID);
            assertEquals("Bistro Nové", company.seller);
            assertEquals("Bistro Nové\nVodičkova 2, Praha", company.header);
            assertEquals("", company.footer);
        }
        // Polled rather than asserted at once, because the test does not assume the local company
        // copy is current when the screen returns to the settings list.
        TestApp.waitFor(() -> "Bistro Nové\nVodičkova 2, Praha".equals(
                PosApplication.get().getSettingsStorage().getCompany().getHeader()));
    }

    private static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
