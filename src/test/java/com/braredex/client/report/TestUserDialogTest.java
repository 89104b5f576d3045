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

import java.lang.reflect.Constructor;
import java.util.UUID;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class TestUserDialogTest {

    @Test
    public void managerLetsClerkIntoSalesReport() throws ReflectiveOperationException {
        MainActivity activity = TestApp.start();
        addUser("clerk", "clerk123", "temp");
        TestApp.navigate(activity, R.id.loginFragment);
        TestApp.type(activity, R.id.editLoginName, "clerk");
        TestApp.type(activity, R.id.editPassword, "clerk123");
        TestApp.click(activity, R.id.loginButton);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment
                && PosApplication.get().getSettingsStorage().getCompany().getRole() == Role.temp);
        TestApp.drawer(activity, R.id.menu_export);
        TestUserDialog dialog = (TestUserDialog) activity.getSupportFragmentManager().findFragmentByTag("test_user_dialog");
        View view = dialog.requireView();

        // The clerk's own login lacks the right.
        ((EditText) view.findViewById(R.id.editLoginName)).setText("clerk");
        ((EditText) view.findViewById(R.id.editPassword)).setText("clerk123");
        view.findViewById(R.id.cont).performClick();
        TestApp.waitFor(() -> activity.getString(R.string.dialog_test_user_no_right).equals(ShadowToast.getTextOfLatestToast()));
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
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.salesReportFragment);
        assertEquals("admin", TestApp.fragment(activity).requireArguments().getString("role"));
    }

    /** A user the office has added to the stand-in's company. */
    private static void addUser(String name, String password, String role) throws ReflectiveOperationException {
        Constructor<Store.User> constructor = Store.User.class.getDeclaredConstructor(String.class, String.class,
                String.class, String.class);
        constructor.setAccessible(true);
        Store.User user = constructor.newInstance(UUID.randomUUID().toString(), name, password, null);
        user.role = role;
        Store store = TestApp.backend().store();
        synchronized (store) {
            store.companies.get(Store.COMPANY_ID).users.put(user.id, user);
        }
    }
}
