/*
 * Tests the item list in settings and the item edit form against the items held in the backend
 * store. openItems starts logged in, opens the list and waits for its nine rows. The tests then
 * create, edit, delete, search for and reject items through the form and menus, and read results
 * back from the store by key (item) or by name (itemNamed). Row counts are polled through rows,
 * which gives -1 before an adapter exists, so waits don't fail on a list that has not loaded.
 */
package com.braredex.client.settings.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.item.Item;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class ItemSettingsTest {

    /**
     * Tax id expected on items saved with the tax whose label starts with DPH 21.
     */
    private static final String VAT21 = "5a1e0000-0000-4000-8001-000000000021";
    /**
     * Store key of the Espresso item, used to read it back after editing and deletion.
     */
    private static final String ESPRESSO = "5a1e0000-0000-4000-8003-000000000001";

    /** A new item gets the first free code; its SKU typed by a keyboard scanner goes with it to the server. */
    @Test
    public void createsItemWithFirstFreeCodeAndScannedSku() {
        MainActivity activity = openItems();
        TestApp.menu(activity, R.id.menu_create_item);
        assertEquals(R.id.itemEditFragment, TestApp.destination(activity));
        // Codes 1, 2, 3, 11, 12 and 21 are used.
        TestApp.waitFor(() -> "5".equals(text(activity, R.id.editItemCode)));
        // The preview shows the code with an M prefix.
        assertEquals("M5", text(activity, R.id.preview));

        TestApp.type(activity, R.id.editItemName, "Espresso doppio");
        TestApp.type(activity, R.id.editItemPrice, "65.50");
        TestApp.type(activity, R.id.editItemSku, "8590001000097");
        clickTax(activity, "DPH 21");
        TestApp.click(activity, R.id.color3);
        TestApp.click(activity, R.id.save);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.itemListSettingsFragment);

        // Found by name, since the test has no id for the new item.
        JsonObject item = itemNamed("Espresso doppio");
        assertNotNull(item);
        synchronized (TestApp.backend().store()) {
            assertEquals(5, item.get("mcode").getAsInt());
            // compareTo ignores scale, so 65.50 matches whether the stored price keeps one decimal
            // or two.
            assertEquals(0, new BigDecimal("65.50").compareTo(item.get("price").getAsBigDecimal()));
            assertEquals("8590001000097", item.get("sku").getAsString());
            assertEquals(VAT21, item.get("taxId").getAsString());
            assertEquals(3, item.get("mcolor").getAsInt());
        }
        // Polled until the app's own company knows the SKU, which shows that the new item reached
        // the local copy too.
        TestApp.waitFor(() -> PosApplication.get().getSettingsStorage().getCompany().getItemBySku("8590001000097") != null);
        // The nine starting rows plus the new item.
        TestApp.waitFor(() -> rows(activity) == 10);
    }

    /** Tapping an item opens it filled in; a changed price is saved, and the delete menu removes it after confirming. */
    @Test
    public void editsAndDeletesItem() {
        MainActivity activity = openItems();
        clickItem(activity, "Espresso");
        assertEquals("1", text(activity, R.id.editItemCode));
        assertEquals("45.0", text(activity, R.id.editItemPrice));
        assertEquals("8590001000011", text(activity, R.id.editItemSku));
        // Only the price changes; the saved value is read by the Espresso key.
        TestApp.type(activity, R.id.editItemPrice, "47");
        TestApp.click(activity, R.id.save);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.itemListSettingsFragment);
        synchronized (TestApp.backend().store()) {
            assertEquals(0, new BigDecimal("47").compareTo(item(ESPRESSO).get("price").getAsBigDecimal()));
        }

        clickItem(activity, "Espresso");
        TestApp.menu(activity, R.id.menu_delete_item);
        // The positive button confirms the deletion prompt.
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.itemListSettingsFragment);
        synchronized (TestApp.backend().store()) {
            assertNull(item(ESPRESSO));
        }
        // One row fewer than the nine loaded at the start.
        TestApp.waitFor(() -> rows(activity) == 8);
    }

    /** Back from the barcode scanner the form is built again, and the tax picked then is the one saved. */
    @Test
    public void savesTaxPickedAfterReturningFromScanner() {
        MainActivity activity = openItems();
        clickItem(activity, "Espresso");
        // Going to the scanner and back rebuilds the edit form, which is the case under test.
        TestApp.click(activity, R.id.buttonScanBarcode);
        assertEquals(R.id.barcodeScannerFragment, TestApp.destination(activity));
        activity.onBackPressed();
        TestApp.idle();
        assertEquals(R.id.itemEditFragment, TestApp.destination(activity));
        // Espresso is taxed at 12 %.
        clickTax(activity, "DPH 21");
        TestApp.click(activity, R.id.save);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.itemListSettingsFragment);
        synchronized (TestApp.backend().store()) {
            // The stored tax is now the 21 one, so the choice made on the rebuilt form was saved,
            // not the one loaded before.
            assertEquals(VAT21, item(ESPRESSO).get("taxId").getAsString());
        }
    }

    /** The find box asks the server once typing pauses and lists only the matches. */
    @Test
    public void findsItemsAfterTypingPauses() {
        MainActivity activity = openItems();
        TestApp.menu(activity, R.id.menu_main_find);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.findBox).getVisibility());
        TestApp.type(activity, R.id.findText, "bag");
        // Moves the clock on by 500 so that the pause after typing elapses and the search is sent.
        TestApp.advance(500);
        TestApp.waitFor(() -> rows(activity) == 1);
        assertEquals("Bageta se šunkou", ((Item) list(activity).getAdapter().getItem(0)).getText());

        TestApp.click(activity, R.id.cancelFind);
        // Cancelling brings back the full list of nine.
        TestApp.waitFor(() -> rows(activity) == 9);
        assertEquals(View.GONE, activity.findViewById(R.id.findBox).getVisibility());
    }

    /** A price that is not a number, or a missing tax, keeps the item from being sent. */
    @Test
    public void refusesBadPriceAndMissingTax() {
        MainActivity activity = openItems();
        TestApp.click(activity, R.id.create);
        // Waits for the form to load, which is shown by a code being filled in.
        TestApp.waitFor(() -> !text(activity, R.id.editItemCode).isEmpty());
        TestApp.type(activity, R.id.editItemName, "Čaj");
        // A comma as decimal separator is refused as not a number.
        TestApp.type(activity, R.id.editItemPrice, "4,5");
        TestApp.click(activity, R.id.save);
        assertEquals(activity.getString(R.string.item_edit_invalid_price), ShadowToast.getTextOfLatestToast());

        TestApp.type(activity, R.id.editItemPrice, "45");
        TestApp.click(activity, R.id.save);
        // With a valid price, the missing tax is the next error reported.
        assertEquals(activity.getString(R.string.missing_tax), ShadowToast.getTextOfLatestToast());

        // With price and tax now valid, a code containing a letter is the error left.
        TestApp.type(activity, R.id.editItemCode, "1x");
        clickTax(activity, "DPH 12");
        TestApp.click(activity, R.id.save);
        assertEquals(activity.getString(R.string.item_edit_invalid_code), ShadowToast.getTextOfLatestToast());

        // After pending work has run, the form is still shown and nothing named Čaj has reached
        // the store.
        TestApp.idle();
        assertEquals(R.id.itemEditFragment, TestApp.destination(activity));
        assertNull(itemNamed("Čaj"));
    }

    /** The export/import menu leads to the back office (Util.goToOffice). */
    @Test
    public void exportImportMenuLeadsToOffice() {
        MainActivity activity = openItems();
        TestApp.menu(activity, R.id.menu_export_import);
        assertTrue(TestApp.shownDialogMessage().startsWith(activity.getString(R.string.open_office)));
    }

    private static MainActivity openItems() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.openSettingsRowFor(activity, R.id.itemListSettingsFragment);
        assertEquals(R.id.itemListSettingsFragment, TestApp.destination(activity));
        TestApp.waitFor(() -> rows(activity) == 9);
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listview);
    }

    /** Rows of the list as loaded from the server; -1 until a list has arrived. */
    private static int rows(MainActivity activity) {
        return list(activity).getAdapter() == null ? -1 : list(activity).getAdapter().getCount();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row whose text equals the name exactly and checks that the edit form opened;
     * fails if no row matches.
     */
    private static void clickItem(MainActivity activity, String name) {
        TestApp.waitFor(() -> rows(activity) > 0);
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Item) list.getAdapter().getItem(i)).getText().equals(name)) {
                // With a null view, the position is passed as both the position and the id.
                list.performItemClick(null, i, i);
                TestApp.idle();
                assertEquals(R.id.itemEditFragment, TestApp.destination(activity));
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /**
     * Clicks the first tax radio button whose label starts with the prefix; fails if none does.
     */
    private static void clickTax(MainActivity activity, String prefix) {
        ViewGroup group = activity.findViewById(R.id.itemTaxRadio);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().startsWith(prefix)) {
                button.performClick();
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no tax " + prefix);
    }

    private static JsonObject item(String id) {
        // Takes no lock itself, so callers wrap it in the store's lock; returns null once the item
        // is gone.
        return TestApp.backend().store().companies.get(Store.COMPANY_ID).items.get(id);
    }

    /**
     * Scans the company's items for an exact text match under the store's lock; returns null if
     * none matches.
     */
    private static JsonObject itemNamed(String name) {
        Store store = TestApp.backend().store();
        synchronized (store) {
            for (JsonObject item : store.companies.get(Store.COMPANY_ID).items.values()) {
                if (name.equals(item.get("text").getAsString())) {
                    return item;
                }
            }
            return null;
        }
    }
}
