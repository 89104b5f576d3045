/*
 * Drives the calculator's selector grid through its SelectorFragment child, found under the
 * current fragment, and reads the results. Results come from the prepare screen's receipt table as
 * quantity|name|total rows, or from the tiles and dialogs. Tiles are looked up by their note text
 * among the RecyclerView's attached children, and each tap is followed by TestApp.idle so posted
 * work has run before the next step. Prices seen in the asserts: Cappuccino 59,00 Kč, Espresso
 * 45,00 Kč, lemonade 49,00 Kč.
 */
package com.braredex.client.selector;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.category.CategoryId;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Picking items from the selector grid of the calculator: categories, repeated taps, quantity by long press,
 * modifiers, favourite categories and stock status.
 */
@RunWith(AppTestRunner.class)
public class SelectorTest {

    /**
     * Id of the desserts category, made a favourite below; opening it must show the path
     * "Dezerty".
     */
    private static final String DESSERTS = "5a1e0000-0000-4000-8002-000000000003";

    @Test
    public void tappedItemsBecomeBasketLines() {
        // A null change starts with the company data unchanged.
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        tap(activity, "Nápoje");
        tap(activity, "Cappuccino");
        tap(activity, "Cappuccino");
        tap(activity, "Limonáda 0,4 l");
        selector(activity).findViewById(R.id.buttonReceipt).performClick();
        TestApp.idle();

        assertEquals(R.id.prepareReceiptFragment, TestApp.destination(activity));
        // Two taps on Cappuccino merge into one line of quantity 2, totalling 2 × 59 = 118,00 Kč.
        assertEquals(List.of("2|Cappuccino|118,00 Kč", "1|Limonáda 0,4 l|49,00 Kč"), rows(activity));
    }

    @Test
    public void longPressAsksForQuantity() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        tap(activity, "Nápoje");
        // A long press opens the quantity dialog instead of adding one piece.
        tile(activity, "Cappuccino").performLongClick();
        TestApp.idle();
        View dialog = TestApp.dialogFragmentView(activity, "quantity_dialog");
        dialog.findViewById(R.id.button3).performClick();
        dialog.findViewById(R.id.buttonReceipt).performClick();
        TestApp.idle();
        selector(activity).findViewById(R.id.buttonReceipt).performClick();
        TestApp.idle();

        // The single row of 3 × 59 = 177,00 Kč shows that the dialog's button3 set quantity 3 and
        // that the long press added nothing of its own.
        assertEquals(List.of("3|Cappuccino|177,00 Kč"), rows(activity));
    }

    @Test
    public void modifierChosenInDialogJoinsItsItem() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        tap(activity, "Nápoje");
        tap(activity, "Espresso");
        // Espresso opens the modifier dialog when tapped, so it is not added until the dialog
        // continues.
        View dialog = TestApp.dialogFragmentView(activity, "modifier_dialog");
        ViewGroupSwitches switches = new ViewGroupSwitches(dialog.findViewById(R.id.switchLayout));
        switches.check("Mléko");
        dialog.findViewById(R.id.buttonContinue).performClick();
        TestApp.idle();
        selector(activity).findViewById(R.id.buttonReceipt).performClick();
        TestApp.idle();

        assertEquals(List.of("1|Espresso[Mléko]|45,00 Kč"), rows(activity));
        // The row keeps the Espresso's own 45,00 Kč while the amount is 55,00 Kč, so the modifier
        // is counted only in the amount.
        assertEquals("55,00 Kč", TestApp.plainText(((TextView) activity.findViewById(R.id.amount)).getText()));
    }

    @Test
    public void favouriteCategoryOpensIt() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        PosApplication.get().getSettingsStorage().setFavoriteCategories(List.of(CategoryId.fromString(DESSERTS)));
        // Navigating again rebuilds the selector, so it picks up the favourite list stored just
        // before.
        TestApp.navigate(activity, R.id.calculatorFragment);
        RecyclerView favourites = selector(activity).findViewById(R.id.favoriteCategories);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        // The single favourite is the first child of the list.
        favourites.getChildAt(0).performClick();
        TestApp.idle();

        assertEquals("Dezerty", ((TextView) selector(activity).findViewById(R.id.pathInfo)).getText().toString());
        assertEquals(List.of("Jablečný štrúdl"), tiles(activity));
    }

    @Test
    public void stockStatusFromServerShowsCountsAfterSale() {
        // Stock of 7 is seeded on the backend for this code. After the sale the wait expects 6,
        // and the Espresso tile must show 6 as well.
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(
                company -> company.stock.put("8590001000011", new BigDecimal("7")));
        TestApp.sellItemM1InCash(activity);
        TestApp.waitFor(() -> {
            synchronized (TestApp.backend().store()) {
                return TestApp.backendCompany().stock.get("8590001000011").compareTo(new BigDecimal("6")) == 0;
            }
        });
        TestApp.navigate(activity, R.id.calculatorFragment);
        tap(activity, "Nápoje");
        // The stock status menu item makes the tiles show counts, which arrive from the server,
        // hence the wait.
        TestApp.menu(activity, R.id.menu_main_stock_status);
        TestApp.waitFor(() -> "6".equals(stock(activity, "Espresso")));

        // Cappuccino, with no stock seeded here, is expected to show 0.
        assertEquals("0", stock(activity, "Cappuccino"));
    }

    /** Checks switches by their text. */
    private static final class ViewGroupSwitches {
        private final android.view.ViewGroup group;

        ViewGroupSwitches(android.view.ViewGroup group) {
            this.group = group;
        }

        /**
         * The first switch whose text starts with the given text is checked and the search stops.
         * If none matches, the test fails.
         */
        void check(String text) {
            for (int i = 0; i < group.getChildCount(); i++) {
                SwitchCompat s = (SwitchCompat) group.getChildAt(i);
                if (s.getText().toString().startsWith(text)) {
                    s.setChecked(true);
                    return;
                }
            }
            throw new AssertionError("no switch " + text);
        }
    }

    /**
     * The selector is a child fragment of whatever fragment is current, so it is searched for by
     * type among that fragment's children.
     */
    private static View selector(MainActivity activity) {
        for (Fragment f : TestApp.fragment(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof SelectorFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no selector");
    }

    /**
     * Only children the RecyclerView has laid out are listed, so tiles scrolled off screen are
     * missing.
     */
    private static List<String> tiles(MainActivity activity) {
        RecyclerView grid = selector(activity).findViewById(R.id.variableGridMain);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.custom_variable_note)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks must go to the inner custom_variable_layout, which is what is returned. When no tile
     * matches, the error lists the names that were visible.
     */
    private static View tile(MainActivity activity, String name) {
        RecyclerView grid = selector(activity).findViewById(R.id.variableGridMain);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.custom_variable_note)).getText().toString())) {
                return tile.findViewById(R.id.custom_variable_layout);
            }
        }
        throw new AssertionError("no tile " + name + " in " + tiles(activity));
    }

    private static void tap(MainActivity activity, String name) {
        tile(activity, name).performClick();
        TestApp.idle();
    }

    /**
     * Returns null when the tile has no stock view at all, so a missing view and an empty one can
     * be told apart.
     */
    private static String stock(MainActivity activity, String name) {
        TextView stock = tile(activity, name).findViewById(R.id.custom_variable_stock);
        return stock == null ? null : stock.getText().toString();
    }

    /** Basket rows of the prepare screen as quantity|name|total. */
    private static List<String> rows(MainActivity activity) {
        TableLayout table = activity.findViewById(R.id.receiptTable);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Each child of the table must be a TableRow, or the cast fails.
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(TestApp.plainCellText(row, 0) + "|" + TestApp.plainCellText(row, 3) + "|"
                    + TestApp.plainCellText(row, 4));
        }
        return rows;
    }
}
