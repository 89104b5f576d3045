/*
 * Checks that a German company's settings show the TSE page in the company submenu, right after
 * API info and before premium, with no EET row either at the top level or in that submenu.
 * destinations reads the destination id of every row of the shown settings list, in order. After
 * each navigation step the test compares row positions with indexOf.
 */
package com.braredex.client.country.impl.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.fragment.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class TSESettingsFragmentTest {

    /** A German company's admin finds the TSE page in the company submenu, and no EET row anywhere. */
    @Test
    public void germanCompanyOpensTsePage() {
        MainActivity activity = TestApp.start();
        TestApp.logInWaitingForApiKey(activity, "demode", Store.ADMIN_PASSWORD);
        // Confirms that logging in as demode gave a German company before the menus are checked.
        assertEquals("DE", PosApplication.get().getSettingsStorage().getCompany().getCountry().getLocale().getCountry());

        TestApp.drawer(activity, R.id.menu_settings);
        assertFalse(destinations(activity).contains(R.id.EETSettingsFragment));
        TestApp.clickSettingsRowFor(activity, R.id.settingsFragment, "company_settings");
        List<Integer> rows = destinations(activity);
        assertFalse(rows.contains(R.id.EETSettingsFragment));
        // The country row sits between API info and premium.
        assertEquals(rows.indexOf(R.id.apiInfoFragment) + 1, rows.indexOf(R.id.TSESettingsFragment));
        assertTrue(rows.indexOf(R.id.premiumFragment) == rows.indexOf(R.id.TSESettingsFragment) + 1);

        TestApp.clickSettingsRowFor(activity, R.id.TSESettingsFragment, null);
        assertEquals(R.id.TSESettingsFragment, TestApp.destination(activity));
        assertTrue(TestApp.fragment(activity) instanceof TSESettingsFragment);
    }

    private static List<Integer> destinations(MainActivity activity) {
        // Reads the list of whichever settings fragment is currently shown, so it must be called
        // after the navigation step it describes.
        ListView list = TestApp.fragment(activity).getView().findViewById(R.id.settingsList);
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is cast to SettingItem, whose getFragment is the navigation id its
            // row opens. Any other item type makes the cast throw.
            result.add(((SettingItem) list.getAdapter().getItem(i)).getFragment());
        }
        return result;
    }
}
