package com.braredex.client.cd.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.selector.SelectorFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class CalculatorNotifySenderTest {

    @Test
    public void pickedItemsAreMirroredToCustomerDisplay() {
        MainActivity activity = login(null);
        tap(activity, "Nápoje");
        tap(activity, "Espresso");
        tap(activity, "Espresso");
        TestApp.advance(600);
        TestApp.waitFor(() -> !events().isEmpty());

        List<JsonObject> events = events();
        assertEquals(1, events.size());
        JsonObject data = JsonParser.parseString(events.get(0).get("data").getAsString()).getAsJsonObject();
        String text = data.toString().replace('\u00a0', ' ');
        assertTrue(text, text.contains("2x45,00 Kč Espresso"));
        assertTrue(text, text.contains("90,00 Kč"));
    }

    private static List<JsonObject> events() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            return store.events.stream().filter(e -> "enterCalculator".equals(e.get("eventType").getAsString()))
                    .collect(Collectors.toList());
        }
    }

    private interface CompanyChange {
        void change(Store.Company company);
    }

    /**
     * TestApp.startLoggedIn with a change of the server's start data before the login. A request of this host fails
     * now and then with a network error: the login button is then pressed again, and a company refresh that failed is
     * asked for again as the calculator's info box does.
     */
    private static MainActivity login(CompanyChange change) {
        MainActivity activity = TestApp.start();
        if (change != null) {
            Store store = TestApp.backend().store();
            synchronized (store) {
                change.change(store.companies.get(Store.COMPANY_ID));
            }
        }
        TestApp.navigate(activity, R.id.loginFragment);
        TestApp.type(activity, R.id.editLoginName, "demo");
        TestApp.type(activity, R.id.editPassword, "demo1234");
        for (int attempt = 0; TestApp.destination(activity) != R.id.calculatorFragment; attempt++) {
            assertTrue("login failed", attempt < 3);
            TestApp.click(activity, R.id.loginButton);
            TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment
                    || activity.findViewById(R.id.loginButton).isEnabled());
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                ShadowDialog.getLatestDialog().dismiss();
                TestApp.idle();
            }
        }
        for (int attempt = 0; PosApplication.get().getSettingsStorage().getCompany().getItems().isEmpty(); attempt++) {
            assertTrue("company not loaded", attempt < 3);
            if (attempt > 0) {
                PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
            }
            long end = System.currentTimeMillis() + 8000;
            while (PosApplication.get().getSettingsStorage().getCompany().getItems().isEmpty()
                    && System.currentTimeMillis() < end) {
                TestApp.idle();
                SystemClock.sleep(20);
            }
        }
        TestApp.idle();
        return activity;
    }

    private static void tap(MainActivity activity, String name) {
        for (Fragment f : TestApp.fragment(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof SelectorFragment) {
                RecyclerView grid = f.getView().findViewById(R.id.variableGridMain);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View tile = grid.getChildAt(i);
                    if (name.equals(((TextView) tile.findViewById(R.id.custom_variable_note)).getText().toString())) {
                        tile.performClick();
                        TestApp.idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no tile " + name);
    }
}
