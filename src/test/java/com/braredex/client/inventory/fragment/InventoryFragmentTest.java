/*
 * Covers the inventory screen up to the stock change it sends. It counts items found by search, by
 * a typed barcode, from the Stock tab and from the item grid. It also covers recipe items that may
 * only go out, a note dialog lost when the activity is recreated, and a company with no stock at
 * all. Counts are entered through enterNumber on a detail screen. Back and then the system back
 * return to the inventory list, and Finish followed by Save sends one stock record. The backend
 * store is then checked under its lock.
 */
package com.braredex.client.inventory.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class InventoryFragmentTest {

    /**
     * SKUs of the counted items. The backend's stock map is keyed by them.
     */
    private static final String ESPRESSO_SKU = "8590001000011";
    private static final String CAPPUCCINO_SKU = "8590001000028";
    /**
     * Id of the recipe item. The stock-mix entry sent for it must carry this id.
     */
    private static final String RECIPE_ID = "5a1e0000-0000-4000-8003-000000000009";

    @Test
    public void countsFoundAndScannedItemsAndSendsTheStockChange() {
        MainActivity activity = openInventory();

        // Search to count, with a purchase price.
        TestApp.click(activity, R.id.buttonSearch);
        TestApp.type(activity, R.id.search, "espre");
        TestApp.advance(600);
        TestApp.tapShownText(activity, "Espresso");
        assertEquals(R.id.inventoryDetail, TestApp.destination(activity));
        assertEquals(ESPRESSO_SKU, TestApp.textWithPlainSpaces(activity, R.id.sku));
        // Enters 12 as the count and 20 as the purchase price. The change line then reads +12 in
        // pieces.
        enterNumber(activity, R.id.boxQuantityChange, "12");
        enterNumber(activity, R.id.boxPurchasePrice, "20");
        assertEquals("+12 ks", TestApp.textWithPlainSpaces(activity, R.id.change));
        TestApp.click(activity, R.id.buttonBack);
        // The search list comes back (its search reruns after 500 ms) before the user goes back.
        TestApp.advance(600);
        activity.onBackPressed();
        TestApp.idle();

        // Scan to count: a keyboard scanner types the code into the field.
        TestApp.click(activity, R.id.buttonScan);
        // Typing into the barcode field is what a keyboard scanner does. The 400 ms advance lets
        // the typed code be handled before the detail screen is expected.
        TestApp.type(activity, R.id.barcode_value, CAPPUCCINO_SKU);
        TestApp.advance(400);
        assertEquals(R.id.inventoryDetail, TestApp.destination(activity));
        assertEquals("Cappuccino", TestApp.textWithPlainSpaces(activity, R.id.salesItem));
        enterNumber(activity, R.id.boxQuantityChange, "3");
        TestApp.click(activity, R.id.buttonBack);
        activity.onBackPressed();
        TestApp.idle();

        assertEquals(R.id.inventory, TestApp.destination(activity));
        // The 12 counted espressos at purchase price 20 give this 240.
        assertEquals("240,00 Kč", TestApp.textWithPlainSpaces(activity, R.id.total));
        TestApp.click(activity, R.id.buttonFinish);
        ((EditText) TestApp.topShownDialog().findViewById(R.id.note)).setText("Inventura");
        // Save in the note dialog sends the stock change and returns to the calculator with a
        // toast.
        TestApp.tapInTopShownDialog(R.id.save);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment);
        assertEquals("Stock change saved", ShadowToast.getTextOfLatestToast());

        synchronized (TestApp.backend().store()) {
            Store.Company company = TestApp.backendCompany();
            // compareTo is used instead of equals because it ignores scale, so both 12 and 12.00
            // pass.
            assertEquals(0, new BigDecimal("12").compareTo(company.stock.get(ESPRESSO_SKU)));
            assertEquals(0, new BigDecimal("3").compareTo(company.stock.get(CAPPUCCINO_SKU)));
            // Both counted items went into a single record, which carries the note typed in the
            // dialog.
            assertEquals(1, company.stockRecords.size());
            assertEquals("Inventura", company.stockRecords.get(0).get("note").getAsString());
            // The purchase price entered on the detail screen is also saved on the item with this
            // id.
            assertEquals(0, new BigDecimal("20").compareTo(
                    company.items.get("5a1e0000-0000-4000-8003-000000000001").get("purchasePrice").getAsBigDecimal()));
        }
    }

    /** The note dialog rebuilt after the activity was recreated closes; Finish opens one that sends the stock change. */
    @Test
    public void noteDialogRebuiltAfterRecreateCloses() {
        MainActivity activity = openInventory();
        TestApp.click(activity, R.id.buttonScan);
        TestApp.type(activity, R.id.barcode_value, CAPPUCCINO_SKU);
        TestApp.advance(400);
        enterNumber(activity, R.id.boxQuantityChange, "3");
        TestApp.click(activity, R.id.buttonBack);
        activity.onBackPressed();
        TestApp.idle();
        TestApp.click(activity, R.id.buttonFinish);
        assertTrue(TestApp.topShownDialog().findViewById(R.id.note) != null);

        // After recreation no dialog is shown. Finish is then pressed on the new activity.
        MainActivity recreated = TestApp.recreate(activity);
        assertNull(TestApp.topShownDialog());
        TestApp.click(recreated, R.id.buttonFinish);
        TestApp.tapInTopShownDialog(R.id.save);
        TestApp.waitFor(() -> TestApp.destination(recreated) == R.id.calculatorFragment);
        synchronized (TestApp.backend().store()) {
            // Exactly one record shows that the new dialog sent the change once.
            assertEquals(1, TestApp.backendCompany().stockRecords.size());
        }
    }

    /** Back right after typing a search: the search still waiting its 500 ms does not run on the closed screen. */
    @Test
    public void backRightAfterTypingSearch() {
        MainActivity activity = openInventory();
        TestApp.click(activity, R.id.buttonSearch);
        TestApp.type(activity, R.id.search, "espre");
        // Back is pressed before the 500 ms search delay ends. The 600 ms advance then lets the
        // delay pass, and the screen must still be the inventory list.
        activity.onBackPressed();
        TestApp.idle();
        TestApp.advance(600);
        assertEquals(R.id.inventory, TestApp.destination(activity));
    }

    /** The search's Stock tab lists what is kept in stock but not sold; one opens its stock detail. */
    @Test
    public void stockTabListsStockItems() {
        MainActivity activity = openInventory();
        TestApp.click(activity, R.id.buttonSearch);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        TestApp.idle();
        // The Stock page (second of the pager) holds one tile.
        RecyclerView grid = TestApp.fragment(activity).getChildFragmentManager().getFragments().get(1).requireView()
                .findViewById(R.id.variableGridMain);
        // The pager's child fragments are read in order. Index 1 is the Stock page, and its grid
        // must hold exactly one tile.
        assertEquals(1, grid.getChildCount());
        View tile = grid.getChildAt(0);
        assertEquals("Citrony", ((TextView) tile.findViewById(R.id.custom_variable_note)).getText().toString());
        // The click goes to the tile's layout view, which opens the stock detail for that tile's
        // SKU.
        tile.findViewById(R.id.custom_variable_layout).performClick();
        TestApp.idle();

        assertEquals(R.id.inventoryDetail, TestApp.destination(activity));
        assertEquals("8590001000103", TestApp.textWithPlainSpaces(activity, R.id.sku));
    }

    @Test
    public void recipeItemsCountOnlyStockGoingOut() {
        MainActivity activity = TestApp.start();
        TestApp.logInWaitingForCalculator(activity);
        TestApp.drawer(activity, R.id.menu_inventory);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.inventory);
        TestApp.click(activity, R.id.buttonSearch);
        TestApp.tapShownText(activity, "Nápoje");
        TestApp.tapShownText(activity, "Domácí limonáda (recept)");
        // A recipe item opens the stock-mix detail rather than the plain detail.
        assertEquals(R.id.inventoryStockMixDetail, TestApp.destination(activity));

        enterNumber(activity, R.id.boxQuantityChange, "3");
        // A positive count is refused with this toast and the change stays at 0. With the minus
        // sign typed first, -2 is accepted.
        assertEquals("Recipe items can only be stocked out (enter a negative quantity)", ShadowToast.getTextOfLatestToast());
        assertEquals("0 ", TestApp.textWithPlainSpaces(activity, R.id.change));
        enterNumber(activity, R.id.boxQuantityChange, "-2");
        assertEquals("-2 ", TestApp.textWithPlainSpaces(activity, R.id.change));
        TestApp.click(activity, R.id.buttonBack);
        TestApp.advance(600);
        activity.onBackPressed();
        TestApp.idle();

        assertEquals(R.id.inventory, TestApp.destination(activity));
        TestApp.click(activity, R.id.buttonFinish);
        TestApp.tapInTopShownDialog(R.id.save);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment);
        synchronized (TestApp.backend().store()) {
            List<JsonObject> records = new ArrayList<>(TestApp.backendCompany().stockRecords);
            assertEquals(1, records.size());
            // Recipe stock is sent in stockMixList, not dataList. So dataList is empty, and the
            // single mix entry holds the recipe id with -2.
            assertEquals(0, records.get(0).getAsJsonArray("dataList").size());
            JsonObject mix = records.get(0).getAsJsonArray("stockMixList").get(0).getAsJsonObject();
            assertEquals(RECIPE_ID, mix.get("itemId").getAsString());
            assertEquals(0, new BigDecimal("-2").compareTo(mix.get("quantity").getAsBigDecimal()));
        }
    }

    /** In the inventory's item grid an item whose SKU is in the stock opens its stock detail. */
    @Test
    public void itemGridOpensStockDetail() {
        MainActivity activity = openInventory();
        TestApp.click(activity, R.id.buttonSearch);
        TestApp.tapShownText(activity, "Nápoje");
        TestApp.tapShownText(activity, "Espresso");
        assertEquals(R.id.inventoryDetail, TestApp.destination(activity));
        assertEquals(ESPRESSO_SKU, TestApp.textWithPlainSpaces(activity, R.id.sku));
    }

    /** With no item in stock the inventory does not open; its message leads to the back office's items. */
    @Test
    public void emptyStockLeadsToOffice() {
        MainActivity activity = TestApp.start();
        synchronized (TestApp.backend().store()) {
            // Removing every item's sku and all stock items before login leaves the company with
            // nothing to count.
            TestApp.backendCompany().items.values().forEach(item -> item.remove("sku"));
            TestApp.backendCompany().stockItems.clear();
        }
        TestApp.logInWaitingForCalculator(activity);
        TestApp.drawer(activity, R.id.menu_inventory);
        TestApp.waitFor(() -> TestApp.topShownDialog() != null);
        assertEquals(activity.getString(R.string.inventory_no_sku), TestApp.shownDialogMessage());
        // Confirming leaves the app on the calculator and shows a second dialog that starts with
        // the open_office text.
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));
        assertTrue(TestApp.shownDialogMessage().startsWith(activity.getString(R.string.open_office)));
    }

    // ---- helpers

    /** Logged in with the stand-in's user, on the inventory screen. */
    private static MainActivity openInventory() {
        // Returns only once the inventory screen is the current destination.
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_inventory);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.inventory);
        return activity;
    }

    /** Taps a box of the detail screen and types the number on the keypad dialog ("-" first for a negative one). */
    private static void enterNumber(MainActivity activity, int box, String number) {
        // Tapping the box opens the keypad dialog that the characters are typed into.
        TestApp.click(activity, box);
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
            R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : number.toCharArray()) {
            // A digit character maps to its button by c - '0', so '3' taps button3, and '-' taps
            // buttonMulti. Any other character gives an index outside 0..9 and throws. For "-2"
            // the taps are buttonMulti, then button2, then buttonReceipt below to confirm.
            TestApp.tapInTopShownDialog(c == '-' ? R.id.buttonMulti : digits[c - '0']);
        }
        TestApp.tapInTopShownDialog(R.id.buttonReceipt);
    }
}
