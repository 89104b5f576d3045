/*
 * Tests the dialog that asks for another user's login when a cashier with Role.user opens
 * inventory. The same dialog view is reused across three attempts. The cashier's own login gets a
 * no-right toast, the manager with a wrong password gets a login error, and in both cases the
 * calculator stays in place. The correct manager password opens inventory with "admin" passed as
 * the role argument.
 */
package com.braredex.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.Role;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class TestUserDialogTest {

    @Test
    public void managerLetsCashierIntoStock() {
        MainActivity activity = TestApp.start();
        TestApp.logInWaitingForApiKey(activity, Store.CASHIER_NAME, Store.CASHIER_PASSWORD);
        assertEquals(Role.user, PosApplication.get().getSettingsStorage().getCompany().getRole());
        TestApp.drawer(activity, R.id.menu_inventory);
        // The dialog is found by its tag once it has been added; until then the lookup returns
        // null.
        TestApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("test_user_dialog") != null);
        TestUserDialog dialog = (TestUserDialog) activity.getSupportFragmentManager().findFragmentByTag("test_user_dialog");
        View view = dialog.requireView();

        // The cashier's own login lacks the stock right.
        ((EditText) view.findViewById(R.id.editLoginName)).setText(Store.CASHIER_NAME);
        ((EditText) view.findViewById(R.id.editPassword)).setText(Store.CASHIER_PASSWORD);
        view.findViewById(R.id.cont).performClick();
        TestApp.waitFor(() -> activity.getString(R.string.dialog_test_user_no_right).equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the dialog added, so the same view can take the next try.
        assertTrue(dialog.isAdded());
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));

        // A wrong password of the manager is refused.
        ((EditText) view.findViewById(R.id.editLoginName)).setText(Store.ADMIN_NAME);
        ((EditText) view.findViewById(R.id.editPassword)).setText("wrong");
        view.findViewById(R.id.cont).performClick();
        TestApp.waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));

        ((EditText) view.findViewById(R.id.editPassword)).setText(Store.ADMIN_PASSWORD);
        view.findViewById(R.id.cont).performClick();
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.inventory);
        // Inventory opens with the role of the user who passed the dialog, not the logged-in
        // cashier.
        assertEquals("admin", TestApp.fragment(activity).requireArguments().getString("role"));
    }
}
