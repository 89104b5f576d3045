/*
 * Checks the drawer's bill list against the stub backend. Bills are created over REST by
 * createBillOnServer, as another device would create them, or are changed directly in the Store
 * under its lock; the test then waits until the tiles read by tileNames match. Covered are colour
 * filtering, text search, refresh after server changes without any tap, and creating a permanent
 * bill from the list's menu.
 */
package com.braredex.client.bill.fragment;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.connector.ServerLink;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import stubs.backend.Store;

/** The bill list of the drawer: the open bills as tiles, searched, filtered by colour and kept current. */
@RunWith(AppTestRunner.class)
public class BillListSimpleFragmentTest {

    private MainActivity activity;

    @Test
    public void searchesAndFiltersBillsByColour() {
        activity = TestApp.startLoggedIn();
        createBillOnServer("Terasa");
        String window = createBillOnServer("Okno");
        Store store = TestApp.backend().store();
        synchronized (store) {
            // The colour is set directly in the store under its lock, so only "Okno" has colour 3.
            store.companies.get(Store.COMPANY_ID).bills.get(window).color = 3;
        }
        TestApp.drawer(activity, R.id.menu_bills);
        assertEquals(R.id.billListSimpleFragment, TestApp.destination(activity));
        TestApp.waitFor(() -> tileNames().size() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonFilterLayout).getVisibility());

        TestApp.click(activity, R.id.buttonFilter3);
        TestApp.waitFor(() -> tileNames().equals(List.of("Okno")));
        // Tapping the same filter again clears it, and both bills return.
        TestApp.click(activity, R.id.buttonFilter3);
        TestApp.waitFor(() -> tileNames().size() == 2);

        TestApp.menu(activity, R.id.menu_main_find);
        TestApp.type(activity, R.id.findText, "ter");
        // The list is checked only after the clock moves 600 ms; the lower-case "ter" is expected
        // to match "Terasa".
        TestApp.advance(600);
        assertEquals(List.of("Terasa"), tileNames());
    }

    @Test
    public void refreshesWhenBillsChangeOnServer() {
        activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_bills);
        // The empty list first shows its empty view; the bill created afterwards must appear
        // without any user action.
        TestApp.waitFor(() -> activity.findViewById(R.id.billListEmpty).getVisibility() == View.VISIBLE);
        createBillOnServer("Bar");
        TestApp.waitFor(() -> {
            // Each poll moves the clock 100 ms, so delayed or periodic refresh work gets a chance
            // to run.
            TestApp.advance(100);
            return tileNames().equals(List.of("Bar"));
        });
    }

    @Test
    public void createsPermanentBill() {
        activity = TestApp.startLoggedIn();
        TestApp.drawer(activity, R.id.menu_bills);
        TestApp.menu(activity, R.id.menu_create_permanent_bill);
        EditText name = TestApp.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A name with non-ASCII letters checks that the name reaches the server unchanged.
        name.setText("Stůl u okna");
        TestApp.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> tileNames().equals(List.of("Stůl u okna")));
        Store store = TestApp.backend().store();
        synchronized (store) {
            // Only one bill exists in the store here, so the first value is the new one.
            Store.Bill bill = store.companies.get(Store.COMPANY_ID).bills.values().iterator().next();
            assertEquals("permanent", bill.type);
            assertEquals("Stůl u okna", bill.name);
        }
    }

    /** Creates an empty bill as another device of the company would (REST call with this device's key); its id. */
    private static String createBillOnServer(String name) {
        try {
            // The URL, the SSL socket factory (when the connection is HTTPS and one is set) and
            // the API key all come from the running app, so the request reaches the same stub
            // backend the app uses.
            ServerLink serverLink = PosApplication.get().getServerLinkProvider().getServerLink();
            HttpURLConnection connection = (HttpURLConnection) new URL(serverLink.getApiServer() + "/bill/create-bill")
                    .openConnection();
            if (connection instanceof HttpsURLConnection && serverLink.getSslSocketFactory() != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(serverLink.getSslSocketFactory());
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Api-Key", PosApplication.get().getSettingsStorage().getApiKey());
            JsonObject body = new JsonObject();
            body.addProperty("name", name);
            body.add("items", new JsonArray());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 fails the test before the body is read; the billId from
            // the response JSON is returned.
            assertEquals(200, connection.getResponseCode());
            String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(answer).getAsJsonObject().get("billId").getAsString();
        } catch (IOException e) {
            // I/O errors are rethrown as an AssertionError that keeps the cause, so the test fails
            // instead of declaring IOException.
            throw new AssertionError(e);
        }
    }

    private List<String> tileNames() {
        List<String> names = new ArrayList<>();
        ViewGroup grid = activity.findViewById(R.id.variableGridMain);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Each tile's name is its bill_name text, collected row by row.
                names.add(((TextView) row.getChildAt(j).findViewById(R.id.bill_name)).getText().toString());
            }
        }
        return names;
    }
}
