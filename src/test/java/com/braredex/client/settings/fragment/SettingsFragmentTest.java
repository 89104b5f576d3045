/*
 * Tests the settings list opened from the drawer: which rows appear for the logged-in admin and
 * for the same user demoted to a cashier role, and how submenu rows swap in their own rows. Rows
 * are compared by the destination of each SettingItem in the adapter, in order, so an added,
 * removed or reordered row fails. Rows whose destination is settingsFragment are submenus, and
 * clicking one shows a new list in the same view.
 */
package com.braredex.client.settings.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.Role;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class SettingsFragmentTest {

    /** The drawer opens the list; the company and user rows open their submenus, whose rows open their screens. */
    @Test
    public void opensListAndSubmenusFromDrawer() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_settings);
        assertEquals(R.id.settingsFragment, TestApp.destination(activity));

        // COMGATE edition, Czech company, admin: built-in printer row, EET row, no card submenu.
        assertEquals(Arrays.asList(R.id.settingsPrint2Fragment, R.id.EETSettingsFragment, R.id.settingsFragment,
                R.id.itemListSettingsFragment, R.id.settingsFragment, R.id.customizationFragment, R.id.reportFragment,
                R.id.paymentTypeSettingsFragment, R.id.barcodeSettingsFragment, R.id.customerDisplayFragment,
                R.id.kioskSettingsFragment, R.id.orderDisplaySettingsFragment, R.id.orderCreateSettingsFragment,
                R.id.remoteOrderSettingsFragment, R.id.remoteBarcodeScanner, R.id.cashDrawerSettings,
                R.id.feedbackFragment), destinations(activity));

        TestApp.clickSettingsRow(activity, activity.getString(R.string.company_settings) + "...");
        // The company submenu repeats the item list and EET screens, so both are reachable from
        // two lists.
        assertEquals(Arrays.asList(R.id.companySettingsFragment, R.id.customReceiptSettingsFragment,
                R.id.numberingSettingsFragment, R.id.taxListFragment, R.id.itemListSettingsFragment,
                R.id.userManagementFragment, R.id.apiInfoFragment, R.id.EETSettingsFragment, R.id.premiumFragment),
                destinations(activity));
        TestApp.clickSettingsRow(activity, activity.getString(R.string.menu_premium));
        assertEquals(R.id.premiumFragment, TestApp.destination(activity));

        // Two back presses leave the premium screen and then the company submenu, returning to the
        // top list.
        activity.onBackPressed();
        TestApp.idle();
        activity.onBackPressed();
        TestApp.idle();
        TestApp.clickSettingsRow(activity, activity.getString(R.string.user_settings) + "...");
        assertEquals(Arrays.asList(R.id.emailChangeFragment, R.id.passwordChangeFragment, R.id.userManagementFragment),
                destinations(activity));
        TestApp.clickSettingsRow(activity, activity.getString(R.string.update_password));
        assertEquals(R.id.passwordChangeFragment, TestApp.destination(activity));
    }

    /** A cashier without company or item rights gets neither the company submenu nor items nor the Excel export. */
    @Test
    public void cashierSeesOnlyRegisterRows() {
        MainActivity activity = TestApp.startLoggedIn();
        synchronized (TestApp.backend().store()) {
            // Demotes the logged-in admin to the user role in the backend store, under its lock.
            TestApp.backend().store().companies.get(Store.COMPANY_ID).users.get(Store.ADMIN_USER_ID).role = "user";
        }
        // The app only sees the new role after a company refresh, so one is forced and the test
        // waits until the stored role is Role.user.
        PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
        TestApp.waitFor(() -> PosApplication.get().getSettingsStorage().getCompany().getRole() == Role.user);

        TestApp.drawer(activity, R.id.menu_settings);
        List<Integer> rows = destinations(activity);
        // Compared with the admin list, the item list, the report screen and one submenu row are
        // gone.
        assertEquals(Arrays.asList(R.id.settingsPrint2Fragment, R.id.EETSettingsFragment, R.id.settingsFragment,
                R.id.customizationFragment, R.id.paymentTypeSettingsFragment, R.id.barcodeSettingsFragment,
                R.id.customerDisplayFragment, R.id.kioskSettingsFragment, R.id.orderDisplaySettingsFragment,
                R.id.orderCreateSettingsFragment, R.id.remoteOrderSettingsFragment, R.id.remoteBarcodeScanner,
                R.id.cashDrawerSettings, R.id.feedbackFragment), rows);
        // Checked by title because both submenus share the settingsFragment destination; the one
        // left is the user settings row.
        assertTrue(titles(activity).contains(activity.getString(R.string.user_settings) + "..."));
    }

    /**
     * Collects the destination of each adapter row in order; the cast expects every row to be a
     * SettingItem.
     */
    private static List<Integer> destinations(MainActivity activity) {
        List<Integer> result = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(((SettingItem) adapter.getItem(i)).getFragment());
        }
        return result;
    }

    private static List<String> titles(MainActivity activity) {
        List<String> result = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(((SettingItem) adapter.getItem(i)).getTitle());
        }
        return result;
    }

    /**
     * Looked up in the current fragment's view each time, so after a submenu click it reads the
     * new list.
     */
    private static ListView list(MainActivity activity) {
        return TestApp.fragment(activity).getView().findViewById(R.id.settingsList);
    }
}
