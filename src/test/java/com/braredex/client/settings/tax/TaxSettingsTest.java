/*
 * Exercises the tax list and tax edit screens against the stub backend, reached through the
 * drawer's settings and the company settings rows. The list starts with three seeded taxes, whose
 * ids are the constants. Each test creates, edits or deletes through the edit form, then checks
 * the backend store and the list's row count, which follows data reloaded from the server.
 * Percentages are typed as whole numbers and stored on the server as fractions, so values are
 * compared with BigDecimal.compareTo, which ignores scale.
 */
package com.braredex.client.settings.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class TaxSettingsTest {

    /**
     * Ids under which the stub store holds the seeded taxes the tests click by name: DPH 21 %, Bez
     * DPH and DPH 12 %.
     */
    private static final String VAT21 = "5a1e0000-0000-4000-8001-000000000021";
    private static final String NO_TAX = "5a1e0000-0000-4000-8001-000000000000";
    private static final String VAT12 = "5a1e0000-0000-4000-8001-000000000012";

    /** The create menu opens an empty form; a VAT of "15" is created on the server as 0.15 and listed. */
    @Test
    public void createsTaxFromMenu() {
        MainActivity activity = openTaxes();
        // Three seeded taxes are listed before anything is created; the count becomes four once
        // the new tax is reloaded.
        TestApp.waitFor(() -> rows(activity) == 3);

        TestApp.menu(activity, R.id.menu_create_tax);
        assertEquals(R.id.taxEditFragment, TestApp.destination(activity));
        TestApp.type(activity, R.id.editTaxName, "DPH 15 %");
        TestApp.click(activity, R.id.radioButtonVAT);
        TestApp.type(activity, R.id.editTaxPercent, "15");
        TestApp.click(activity, R.id.saveTax);

        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.taxListFragment);
        JsonObject created = taxNamed("DPH 15 %");
        assertNotNull(created);
        assertEquals("INCLUDED_IN_PRICE", created.get("taxType").getAsString());
        // compareTo is used because the server may hold 0.15 at another scale, such as 0.1500,
        // which equals would reject.
        assertEquals(0, new BigDecimal("0.15").compareTo(created.get("percent").getAsBigDecimal()));
        TestApp.waitFor(() -> rows(activity) == 4);
    }

    /** An existing tax opens with its percent; only the amount changes, and the server stores the fraction. */
    @Test
    public void editsTaxPercent() {
        MainActivity activity = openTaxes();
        clickTax(activity, "DPH 21 %");
        assertEquals(R.id.taxEditFragment, TestApp.destination(activity));
        // The stored fraction 0.21 is shown as a percent with two decimals.
        assertEquals("21.00", ((TextView) activity.findViewById(R.id.editTaxPercent)).getText().toString());
        // For an existing tax the name and type are locked; only the percent can change.
        assertFalse(activity.findViewById(R.id.editTaxName).isEnabled());
        assertFalse(activity.findViewById(R.id.radioButtonSalesTax).isEnabled());

        TestApp.type(activity, R.id.editTaxPercent, "20");
        TestApp.click(activity, R.id.saveTax);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.taxListFragment);
        // The store is read under its lock, as backend threads change it.
        synchronized (TestApp.backend().store()) {
            assertEquals(0, new BigDecimal("0.2").compareTo(tax(VAT21).get("percent").getAsBigDecimal()));
        }
        // The app's cached company must also pick up 0.2, which arrives asynchronously after the
        // save.
        TestApp.waitFor(() -> {
            Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(
                    TaxId.fromString(VAT21));
            return tax != null && new BigDecimal("0.2").compareTo(tax.getPercent()) == 0;
        });
    }

    /** Deleting asks first; an unused tax is deleted, a tax used by items is refused with the server's reason. */
    @Test
    public void deletesOnlyUnusedTax() {
        MainActivity activity = openTaxes();
        clickTax(activity, "DPH 12 %");
        TestApp.menu(activity, R.id.menu_delete_tax);
        // The deletion is confirmed; for DPH 12 % the server refuses, and its reason, which names
        // an item using the tax, is shown as a toast.
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Espresso"));
        // On refusal the edit screen stays open and the tax keeps deleted=false in the store.
        assertEquals(R.id.taxEditFragment, TestApp.destination(activity));
        synchronized (TestApp.backend().store()) {
            assertFalse(tax(VAT12).get("deleted").getAsBoolean());
        }

        activity.onBackPressed();
        TestApp.idle();
        clickTax(activity, "Bez DPH");
        // Nothing can be edited on a tax without an amount.
        assertFalse(activity.findViewById(R.id.saveTax).isEnabled());
        TestApp.menu(activity, R.id.menu_delete_tax);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.taxListFragment);
        synchronized (TestApp.backend().store()) {
            assertTrue(tax(NO_TAX).get("deleted").getAsBoolean());
        }
        // Two rows remain: the three seeded taxes minus the one deleted.
        TestApp.waitFor(() -> rows(activity) == 2);
    }

    /** A VAT without a percent or with a malformed one is not sent. */
    @Test
    public void refusesMissingOrMalformedPercent() {
        MainActivity activity = openTaxes();
        // Here the form is opened through the list screen's create view, not the menu item used in
        // createsTaxFromMenu.
        TestApp.click(activity, R.id.create);
        TestApp.type(activity, R.id.editTaxName, "DPH X");
        TestApp.click(activity, R.id.radioButtonSalesTax);
        TestApp.click(activity, R.id.saveTax);
        // Each refused save is checked through the latest toast: first no percent, then a comma as
        // decimal separator, then an empty name with a valid percent.
        assertEquals(activity.getString(R.string.please_specify_tax_percent), ShadowToast.getTextOfLatestToast());

        TestApp.type(activity, R.id.editTaxPercent, "1,5");
        TestApp.click(activity, R.id.saveTax);
        assertEquals(activity.getString(R.string.invalid_tax_percent_format), ShadowToast.getTextOfLatestToast());

        TestApp.type(activity, R.id.editTaxName, "");
        TestApp.type(activity, R.id.editTaxPercent, "8");
        TestApp.click(activity, R.id.saveTax);
        assertEquals(activity.getString(R.string.please_specify_tax_name), ShadowToast.getTextOfLatestToast());

        // After all three refusals the form is still shown and nothing named DPH X reached the
        // store.
        TestApp.idle();
        assertEquals(R.id.taxEditFragment, TestApp.destination(activity));
        assertEquals(null, taxNamed("DPH X"));
    }

    /**
     * Logs in, then walks drawer, company settings and taxes rows as a user would, asserting that
     * the tax list is the destination.
     */
    private static MainActivity openTaxes() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_settings);
        TestApp.clickSettingsRow(activity, activity.getString(R.string.company_settings) + "...");
        TestApp.clickSettingsRow(activity, activity.getString(R.string.settings_taxes));
        assertEquals(R.id.taxListFragment, TestApp.destination(activity));
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listview);
    }

    /** Rows of the list as loaded from the server; -1 until a list has arrived. */
    private static int rows(MainActivity activity) {
        return list(activity).getAdapter() == null ? -1 : list(activity).getAdapter().getCount();
    }

    /**
     * Waits for a loaded list, then clicks the row whose Tax name equals name exactly, passing the
     * position as the item id; an AssertionError names the tax when no row matches.
     */
    private static void clickTax(MainActivity activity, String name) {
        TestApp.waitFor(() -> rows(activity) > 0);
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Tax) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no tax " + name);
    }

    /**
     * Reads without locking; each caller holds the store's lock around the call.
     */
    private static JsonObject tax(String id) {
        return TestApp.backend().store().companies.get(Store.COMPANY_ID).taxes.get(id);
    }

    /**
     * Scans the company's taxes under the store's lock and returns the first whose name equals
     * name exactly, or null when none does.
     */
    private static JsonObject taxNamed(String name) {
        Store store = TestApp.backend().store();
        synchronized (store) {
            for (JsonObject tax : store.companies.get(Store.COMPANY_ID).taxes.values()) {
                if (name.equals(tax.get("name").getAsString())) {
                    return tax;
                }
            }
            return null;
        }
    }
}
