/*
 * Covers login against the stub backend: a refused password, a full login whose user is kept for a
 * later login without password, a stored-user login after the end of shift, and the lost password
 * mail. Results are checked on the screen, in SettingsStorage and in the backend Store, which is
 * read under its lock.
 */
package com.braredex.client.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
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

@RunWith(AppTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void wrongPasswordIsRefused() {
        MainActivity activity = TestApp.start();
        TestApp.navigate(activity, R.id.loginFragment);
        TestApp.type(activity, R.id.editLoginName, Store.ADMIN_NAME);
        TestApp.type(activity, R.id.editPassword, "wrong");
        TestApp.click(activity, R.id.loginButton);
        // The refusal comes as a dialog, so the test waits for one to be showing.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wrong user name or password", TestApp.dialogMessage(ShadowDialog.getLatestDialog()));
        // A refused login stores no api key and registers no device on the backend.
        assertNull(settings().getApiKey());
        assertEquals(R.id.loginFragment, TestApp.destination(activity));
        synchronized (TestApp.backend().store()) {
            assertTrue(TestApp.backend().store().companies.get(Store.COMPANY_ID).devices.isEmpty());
        }
    }

    /** Logging in loads the company and keeps the user for a later login without password. */
    @Test
    public void logsInAndStoredUserLogsInAgainWithoutPassword() {
        TestApp.startLoggedIn();
        // The company items (nine in the start data) and the stored-user list must both be loaded
        // before the sessions are dropped.
        TestApp.waitFor(() -> settings().getCompany().getItems().size() == 9
                && !PosApplication.get().getSimpleLoginStorage().getUserList().isEmpty());
        Store store = TestApp.backend().store();
        synchronized (store) {
            // Clearing every session makes the backend refuse the stored api key on the next
            // start.
            store.sessions.clear();
        }
        // The next start finds the key refused and opens the login screen.
        MainActivity activity = TestApp.startAgain();
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.loginFragment);
        LinearLayout users = activity.findViewById(R.id.simpleLoginList);
        View demo = null;
        // Finds the admin's row in the stored user list; without it demo stays null and the click
        // below throws.
        for (int i = 0; i < users.getChildCount(); i++) {
            if (Store.ADMIN_NAME.equals(((TextView) users.getChildAt(i).findViewById(R.id.userName)).getText().toString())) {
                demo = users.getChildAt(i);
            }
        }
        demo.performClick();
        // Tapping a stored user logs in without a password; the wait needs the new key set before
        // the session is read.
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment && settings().getApiKey() != null);
        synchronized (store) {
            Store.Session session = store.sessions.get(settings().getApiKey());
            assertEquals(Store.ADMIN_USER_ID, session.user.id);
            // The new session belongs to the admin and to this device's id.
            assertEquals(settings().getDeviceId().toString(), session.device.id);
        }
    }

    /**
     * After an end of shift a stored user's login opens the websocket again and leaves the cash register alone on the
     * stack: back twice leaves the app.
     */
    @Test
    public void storedUserLoginAfterEndOfShiftReconnectsAndLeavesCashRegisterAlone() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.waitFor(() -> TestApp.backend().socketOpen());
        // End of shift from the drawer: the first cont tap confirms, then the socket must close;
        // the second tap closes the dialog on the login screen.
        TestApp.drawer(activity, R.id.menu_logout);
        TestApp.tapInTopShownDialog(R.id.cont);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.loginFragment && !TestApp.backend().socketOpen());
        TestApp.tapInTopShownDialog(R.id.cont);

        // Tapping the admin's name logs in as a stored user.
        TestApp.tapShownText(activity, Store.ADMIN_NAME);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment && TestApp.backend().socketOpen());
        // Two backs must finish the activity, so no login screen is left under the cash register.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lostPasswordSendsMail() {
        MainActivity activity = TestApp.start();
        TestApp.navigate(activity, R.id.loginFragment);
        TestApp.click(activity, R.id.lostPassword);
        // The e-mail goes into the edit text found in the dialog's decor view.
        TestApp.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(Store.ADMIN_EMAIL);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for the toast confirming the recovery mail, then checks the backend sent the reset
        // mail to the admin address.
        TestApp.waitFor(() -> activity.getString(R.string.password_recovary_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestApp.backend().mails().stream()
                .anyMatch(m -> m.to.equals(Store.ADMIN_EMAIL) && m.subject.equals("Password reset")));
    }

    private static SettingsStorage settings() {
        return PosApplication.get().getSettingsStorage();
    }
}
