package com.braredex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.fragment.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;


import stubs.backend.Store;

/** Settings screens that only lead to a back-office page: user management, API info and feedback. */
@RunWith(AppTestRunner.class)
public class OfficePagesTest {

    @Test
    public void pagesOpenTheirOfficePage() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_settings);
        openRow(activity, R.id.settingsFragment, "company_settings");
        openRow(activity, R.id.userManagementFragment, null);
        assertOfficePage(activity, "users");
        activity.onBackPressed();
        TestApp.idle();
        openRow(activity, R.id.apiInfoFragment, null);
        assertOfficePage(activity, "api");
        activity.onBackPressed();
        activity.onBackPressed();
        TestApp.idle();
        openRow(activity, R.id.feedbackFragment, null);
        assertOfficePage(activity, "survey");
    }

    /** The screen's button, the office dialog's OK, then the browser gets the page with a single-use key. */
    private static void assertOfficePage(MainActivity activity, String page) {
        TestApp.click(activity, R.id.backOffice);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String prefix = "https://app.pos-vendor.example/#/" + page + "?ak=";
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(prefix));
        synchronized (TestApp.backend().store()) {
            assertEquals(Store.ADMIN_NAME, TestApp.backend().store().sessions
                    .get(browser.getDataString().substring(prefix.length())).user.name);
        }
    }

    /** Taps the settings row that opens the destination (with the given submenu, if any). */
    private static void openRow(MainActivity activity, int destination, String submenu) {
        ListView list = activity.findViewById(R.id.settingsList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SettingItem item = (SettingItem) adapter.getItem(i);
            Bundle bundle = item.getBundle();
            if (item.getFragment() != null && item.getFragment() == destination
                    && (submenu == null || bundle != null && submenu.equals(bundle.getString("submenu")))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no settings row for " + activity.getResources().getResourceName(destination));
    }
}
