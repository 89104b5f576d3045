/*
 * Each test starts MainActivity against the backend, changes the backend's store or drives the
 * drawer, dialogs and back key, then waits until the app and the backend show the expected
 * outcome. Store reads and writes hold its lock; settings() reads the app's own storage. The
 * helpers at the end look up the store, this device's backend record and the drawer header.
 */
package com.braredex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.braredex.client.connector.info.Role;
import com.braredex.client.settings.SettingsStorage;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Store;

/** The shell around the screens: start, resume, drawer items, remote disable, back and logout. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void startReportsCashRegisterMode() {
        TestApp.startLoggedIn();
        Store.Device device = device();
        // The backend's mode is changed under the lock; a fresh start must set it back to
        // cashRegister, which is polled under the same lock.
        synchronized (store()) {
            device.mode = "ordersDisplay";
        }
        TestApp.startAgain();
        TestApp.waitFor(() -> {
            synchronized (store()) {
                return "cashRegister".equals(device.mode);
            }
        });
    }

    @Test
    public void resumeWithRefusedKeyGoesToLogin() {
        ActivityController<MainActivity> controller = startLoggedInKeepingController();
        MainActivity activity = controller.get();
        synchronized (store()) {
            // Dropping the session leaves the stored key unknown to the backend; the pause and
            // resume must clear it and open the login screen with the admin name kept in the name
            // field.
            store().sessions.remove(settings().getApiKey());
        }
        controller.pause().resume();
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.loginFragment);
        assertNull(settings().getApiKey());
        assertEquals(Store.ADMIN_NAME, ((EditText) activity.findViewById(R.id.editLoginName)).getText().toString());
    }

    @Test
    public void updateButtonShowsInfoDialog() {
        TestApp.startLoggedIn();
        synchronized (store()) {
            // The start below only fetches the new version into settings; the start after it is
            // the one checked for the update button, once 510 is stored.
            store().recommendedVersion = 510;
        }
        TestApp.startAgain();
        TestApp.waitFor(() -> settings().getRecommendedVersion() == 510);
        MainActivity activity = TestApp.startAgain();
        Button update = header(activity).findViewById(R.id.updateAppButton);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        TestApp.idle();
        assertEquals(activity.getString(R.string.update_info), TestApp.dialogMessage(ShadowDialog.getLatestDialog()));
        // The click shows the info dialog and must start no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void officeOpensWithSingleUseKey() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.waitFor(() -> settings().getCompany().getRole() == Role.admin);
        TestApp.drawer(activity, R.id.menu_office);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String prefix = "https://app.pos-vendor.example/#/overview?ak=";
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(prefix));
        synchronized (store()) {
            // The text after the prefix is a key; the backend must hold a session for it that
            // belongs to the admin user and has no device.
            Store.Session session = store().sessions.get(browser.getDataString().substring(prefix.length()));
            assertEquals(Store.ADMIN_NAME, session.user.name);
            assertNull(session.device);
        }
    }

    @Test
    public void faqAndVideosOpenInBrowser() {
        // Needs no login: each drawer item starts a VIEW intent at once with the URL from the
        // string resources.
        MainActivity activity = TestApp.start();
        TestApp.drawer(activity, R.id.menu_www);
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(activity.getString(R.string.menu_faq_url), faq.getDataString());
        TestApp.drawer(activity, R.id.video_tutorials);
        assertEquals(activity.getString(R.string.video_tutorials_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deviceDisabledRemotelyGoesToLogin() {
        MainActivity activity = TestApp.startLoggedIn();
        // Waits for the websocket so the device is disabled while the app is connected.
        TestApp.waitFor(() -> TestApp.backend().socketOpen());
        TestApp.backend().disableDevice(Store.COMPANY_ID, settings().getDeviceId().toString());
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("This device is deactivated", TestApp.dialogMessage(ShadowDialog.getLatestDialog()));
        // Confirming the notice ends on the login screen with the key cleared.
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.loginFragment, TestApp.destination(activity));
        assertNull(settings().getApiKey());
    }

    @Test
    public void backTwiceOnCalculatorExits() {
        MainActivity activity = TestApp.startLoggedIn();
        activity.onBackPressed();
        TestApp.idle();
        assertEquals(activity.getString(R.string.click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After the first press, 2500 ms pass on the main looper clock, so the next press only
        // warns again; the third press, with no time passed, finishes the activity.
        TestApp.advance(2500);
        activity.onBackPressed();
        TestApp.idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        TestApp.idle();
        assertTrue(activity.isFinishing());
    }

    /** Logging out a device without an account closes its websocket; the next login opens one with the new key. */
    @Test
    public void unregisteredLogoutReturnsToWelcome() {
        MainActivity activity = TestApp.start();
        TestApp.click(activity, R.id.startButton);
        TestApp.waitFor(() -> settings().getCompany().isRegRequired() && TestApp.backend().socketOpen());
        TestApp.drawer(activity, R.id.menu_logout);
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.firstWelcome, TestApp.destination(activity));
        assertNull(settings().getApiKey());
        // Logging out an unregistered device also clears regRequired in the stored company.
        assertFalse(settings().getCompany().isRegRequired());
        assertTrue(((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().findItem(R.id.menu_login).isVisible());
        TestApp.waitFor(() -> !TestApp.backend().socketOpen());
        TestApp.logInWaitingForApiKey(activity);
        TestApp.waitFor(() -> TestApp.backend().socketOpen());
    }

    @Test
    public void startAsksToConfirmEmail() {
        MainActivity activity = TestApp.start();
        synchronized (store()) {
            // The admin's e-mail is marked unconfirmed before login, so the reminder rests on data
            // the app syncs.
            store().companies.get(Store.COMPANY_ID).users.get(Store.ADMIN_USER_ID).emailConfirmed = false;
        }
        TestApp.logInWaitingForApiKey(activity);
        Store.Device device = device();
        TestApp.waitFor(() -> {
            synchronized (store()) {
                // Equal timestamps mean this device has synced the company's current data, the
                // user's flag included, before the restart.
                return device.syncedTimestamp == store().companies.get(Store.COMPANY_ID).syncTimeStamp;
            }
        });
        TestApp.startAgain();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Only the end is checked: the admin's e-mail in parentheses.
        assertTrue(TestApp.dialogMessage(ShadowDialog.getLatestDialog()).endsWith("(" + Store.ADMIN_EMAIL + ")"));
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming makes the backend mail the admin with that subject; the mail list is polled
        // until it appears.
        TestApp.waitFor(() -> TestApp.backend().mails().stream()
                .anyMatch(m -> m.to.equals(Store.ADMIN_EMAIL) && m.subject.equals("Confirm your e-mail")));
    }

    private static SettingsStorage settings() {
        return PosApplication.get().getSettingsStorage();
    }

    private static Store store() {
        return TestApp.backend().store();
    }

    /** The backend's record of this device. */
    private static Store.Device device() {
        synchronized (store()) {
            // The record is keyed by this app's stored device id as a string; the test fails if
            // the backend has none.
            Store.Device device = store().companies.get(Store.COMPANY_ID).devices.get(settings().getDeviceId().toString());
            assertNotNull(device);
            return device;
        }
    }

    /** TestApp.startLoggedIn, keeping the controller so the activity can be paused and resumed. */
    private static ActivityController<MainActivity> startLoggedInKeepingController() {
        // Resets the backend first, as TestApp.start does.
        TestApp.backend().reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
        TestApp.logInWaitingForApiKey(controller.get());
        return controller;
    }

    private static View header(MainActivity activity) {
        // Index 0 is the drawer's first header view, which holds the update button.
        return ((NavigationView) activity.findViewById(R.id.navigationView)).getHeaderView(0);
    }
}
