/*
 * Drives the logged-in main screen through the shared test harness and checks four calculator
 * features. Each test starts a fresh logged-in activity and acts through menus, a click or the
 * pager. It then checks the navigation destination or the views that were built. The tiles helper
 * reads search results back out of the selector child fragment's grid.
 */
package com.braredex.client.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.bill.fragment.BillListSimpleInnerFragment;
import com.braredex.client.selector.SelectorFragment;
import com.braredex.client.settings.QuickTabMode;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/**
 * The calculator screen's own jobs: item search, bills, premium banner and
 * the quick tab.
 */
@RunWith(AppTestRunner.class)
public class CalculatorFragmentTest {

    @Test
    public void searchShowsMatchingItemsIgnoringAccents() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        TestApp.menu(activity, R.id.menu_main_find);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.findBox).getVisibility());
        // The query has no accent and is cut short, yet both expected names contain "limonáda", so
        // the match ignores diacritics and case and also finds the word inside a name.
        TestApp.type(activity, R.id.findText, "limonad");
        // The harness is advanced by 600 before the results are read, so the grid has been filled
        // when tiles runs.
        TestApp.advance(600);

        // assertEquals on lists compares by position, so the grid must show exactly these two
        // tiles in this order.
        assertEquals(List.of("Limonáda 0,4 l", "Domácí limonáda (recept)"), tiles(activity));
    }

    @Test
    public void billsMenuOpensBillList() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        TestApp.menu(activity, R.id.menu_main_bills);

        assertEquals(R.id.billListSimpleFragment, TestApp.destination(activity));
    }

    @Test
    public void premiumBannerLeadsToPremiumScreen() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        TextView banner = activity.findViewById(R.id.bannerButton);
        TestApp.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Získejte Premium", banner.getText().toString());
        banner.performClick();
        TestApp.idle();

        assertEquals(R.id.premiumFragment, TestApp.destination(activity));
    }

    @Test
    public void quickTabShowsBillListWhenChosen() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        PosApplication.get().getSettingsStorage().setQuickTabMode(QuickTabMode.bills);
        TestApp.navigate(activity, R.id.calculatorFragment);
        ViewPager pager = TestApp.fragment(activity).getView().findViewById(R.id.viewpager);
        // In bills mode the pager has three pages, and index 2 is the last one, where the bill
        // list is expected.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        TestApp.idle();

        // The bill list is looked for among the calculator fragment's child fragments rather than
        // the activity's.
        assertTrue(TestApp.fragment(activity).getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BillListSimpleInnerFragment));
    }

    private static List<String> tiles(MainActivity activity) {
        View selector = null;
        // If several SelectorFragment children exist, the last one wins; with none, selector stays
        // null and the findViewById below throws.
        for (Fragment f : TestApp.fragment(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof SelectorFragment) {
                selector = f.getView();
            }
        }
        RecyclerView grid = selector.findViewById(R.id.variableGridMain);
        List<String> names = new ArrayList<>();
        // Only attached children are read, so tiles returns the rows the RecyclerView laid out,
        // not every adapter item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.custom_variable_note)).getText().toString());
        }
        return names;
    }
}
