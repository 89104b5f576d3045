package com.braredex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.Role;

import org.junit.Test;
import org.junit.runner.RunWith;


import stubs.backend.Store;

/**
 * Util.goToOffice, as the settings screens that only lead to a back-office page use it: user management (API info and
 * feedback are the same code with another page name).
 */
@RunWith(AppTestRunner.class)
public class OfficePagesTest {

    @Test
    public void userManagementOpensItsOfficePage() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_settings);
        TestApp.clickSettingsRowFor(activity, R.id.settingsFragment, "company_settings");
        TestApp.clickSettingsRowFor(activity, R.id.userManagementFragment, null);

        // The screen's button, the office dialog's OK, then the browser gets the page with a single-use key.
        TestApp.click(activity, R.id.backOffice);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String prefix = "https://app.pos-vendor.example/#/users?ak=";
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(prefix));
        synchronized (TestApp.backend().store()) {
            assertEquals(Store.ADMIN_NAME, TestApp.backend().store().sessions
                    .get(browser.getDataString().substring(prefix.length())).user.name);
        }
    }

    /** A company made without an account (the welcome screen's start) is asked to activate one first. */
    @Test
    public void companyWithoutAccountIsAskedToActivate() {
        MainActivity activity = TestApp.start();
        TestApp.click(activity, R.id.startButton);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment
                && PosApplication.get().getSettingsStorage().getCompany().getRole() != Role.none);
        TestApp.drawer(activity, R.id.menu_office);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.office_account_required), TestApp.shownDialogMessage());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
