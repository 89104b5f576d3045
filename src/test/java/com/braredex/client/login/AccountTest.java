/*
 * Drives the account screens of a logged-in or device-only user against the stub backend and
 * checks both the backend's Store and the app's SettingsStorage afterwards. Activation starts from
 * a device-only account (regRequired), fills the activation form and expects the user, password
 * and cleared flag on the server, a mail and a welcome dialog. E-mail and password changes go
 * through the drawer's settings and the user settings row. Two tests press back right after
 * submitting, to check the server's answer is still applied once the screen is gone.
 */
package com.braredex.client.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.settings.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Store;

/** The account of the logged-in user: activation of a device-only account, e-mail and password changes. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    @Test
    public void activatesDeviceAccount() {
        // start() without login; activateAsAnna's start button creates the device-only account.
        MainActivity activity = TestApp.start();
        activateAsAnna(activity);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment);
        // The welcome dialog names the activated address through the welcome_activate format
        // string.
        assertEquals(activity.getString(R.string.welcome_activate, "anna@shop.example"),
                TestApp.dialogMessage(ShadowDialog.getLatestDialog()));
        Store store = TestApp.backend().store();
        synchronized (store) {
            // The session is found by the api key the app holds now, so it belongs to the
            // activated user.
            Store.Session session = store.sessions.get(settings().getApiKey());
            assertEquals("anna", session.user.name);
            assertEquals("anna1234", session.user.password);
            // Activation must clear regRequired on the backend company.
            assertFalse(session.company.regRequired);
        }
        assertTrue(TestApp.backend().mails().stream().anyMatch(m -> m.to.equals("anna@shop.example")));
        // The app's own company copy is polled, as it updates after the backend.
        TestApp.waitFor(() -> "anna".equals(settings().getCompany().getUserName()) && !settings().getCompany().isRegRequired());
    }

    /** The user leaves the screen before the server answers: the account is activated, the welcome shown. */
    @Test
    public void activatesAfterUserLeftTheScreen() {
        MainActivity activity = TestApp.start();
        activateAsAnna(activity);
        // Back is pressed before the backend's answer is handled; idle() then lets that answer run
        // with the form gone.
        activity.onBackPressed();
        TestApp.idle();
        TestApp.waitFor(() -> "anna".equals(settings().getCompany().getUserName()) && !settings().getCompany().isRegRequired());
        // The welcome dialog is still shown although the activation screen was left.
        assertEquals(activity.getString(R.string.welcome_activate, "anna@shop.example"),
                TestApp.dialogMessage(ShadowDialog.getLatestDialog()));
    }

    /** On a device-only account: opens the activation screen and sends the name, password and e-mail of anna. */
    private static void activateAsAnna(MainActivity activity) {
        TestApp.click(activity, R.id.startButton);
        // The activation menu entry is used only after the account reports regRequired, that is,
        // it is device-only.
        TestApp.waitFor(() -> settings().getCompany().isRegRequired());
        TestApp.drawer(activity, R.id.menu_activate);
        TestApp.type(activity, R.id.editLoginName, "anna");
        TestApp.type(activity, R.id.editPassword, "anna1234");
        TestApp.type(activity, R.id.editEmail, "anna@shop.example");
        TestApp.click(activity, R.id.newCredentials);
    }

    @Test
    public void changesEmail() {
        MainActivity activity = TestApp.startLoggedIn();
        openUserSettings(activity);
        TestApp.clickSettingsRowFor(activity, R.id.emailChangeFragment, null);
        // The form starts filled with the current admin e-mail.
        assertEquals(Store.ADMIN_EMAIL, ((TextView) activity.findViewById(R.id.editEmail)).getText().toString());
        TestApp.type(activity, R.id.editEmail, "boss@shop.example");
        TestApp.click(activity, R.id.updateEmail);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.settingsFragment);
        // The field checks run under the store lock, since admin() itself takes no lock.
        synchronized (TestApp.backend().store()) {
            Store.User user = admin();
            assertEquals("boss@shop.example", user.email);
            // A new address starts unconfirmed, and a mail is sent to it.
            assertFalse(user.emailConfirmed);
        }
        assertTrue(TestApp.backend().mails().stream().anyMatch(m -> m.to.equals("boss@shop.example")));
        TestApp.waitFor(() -> "boss@shop.example".equals(settings().getCompany().getEmail()));
    }

    /** The user leaves the screen before the server answers: the e-mail is changed and the user stays where he went. */
    @Test
    public void changesEmailAfterUserLeftTheScreen() {
        MainActivity activity = TestApp.startLoggedIn();
        openUserSettings(activity);
        TestApp.clickSettingsRowFor(activity, R.id.emailChangeFragment, null);
        TestApp.type(activity, R.id.editEmail, "boss@shop.example");
        // The click is made with performClick and back is pressed at once, so the answer arrives
        // after the screen is gone.
        activity.findViewById(R.id.updateEmail).performClick();
        activity.onBackPressed();
        TestApp.idle();
        TestApp.waitFor(() -> "boss@shop.example".equals(settings().getCompany().getEmail()));
        // The success toast still shows, and the user stays on the settings screen that back led
        // to.
        assertEquals(activity.getString(R.string.email_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.settingsFragment, TestApp.destination(activity));
    }

    @Test
    public void changesPasswordOnlyWithCurrentOne() {
        MainActivity activity = TestApp.startLoggedIn();
        openUserSettings(activity);
        TestApp.clickSettingsRowFor(activity, R.id.passwordChangeFragment, null);
        // A wrong current password must be refused with a toast and leave the user on the form.
        TestApp.type(activity, R.id.oldPassword, "wrong");
        TestApp.type(activity, R.id.newPassword, "secret99");
        TestApp.click(activity, R.id.updatePassword);
        TestApp.waitFor(() -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.id.passwordChangeFragment, TestApp.destination(activity));
        // Only the old password is typed again before the second try.
        TestApp.type(activity, R.id.oldPassword, Store.ADMIN_PASSWORD);
        TestApp.click(activity, R.id.updatePassword);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.settingsFragment);
        assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        synchronized (TestApp.backend().store()) {
            // The stub keeps the password as given, so it is compared as plain text.
            assertEquals("secret99", admin().password);
        }
    }

    private static SettingsStorage settings() {
        return PosApplication.get().getSettingsStorage();
    }

    /**
     * Reads the admin user from the stub company; callers hold the store lock.
     */
    private static Store.User admin() {
        return TestApp.backend().store().companies.get(Store.COMPANY_ID).users.get(Store.ADMIN_USER_ID);
    }

    /** Drawer settings, then the "user settings..." row. */
    private static void openUserSettings(MainActivity activity) {
        TestApp.drawer(activity, R.id.menu_settings);
        // The user settings row is picked by its key on the settings screen.
        TestApp.clickSettingsRowFor(activity, R.id.settingsFragment, "user_settings");
    }
}
