/*
 * Checks that an item added through the backend's HTTP API by another client reaches the running
 * register through a pushed company refresh. The test logs the register in and waits for its first
 * item list and for the backend's socket. It then calls office() twice: once to get an API key by
 * password login, and once to add an item with that key. Finally it polls the locally stored
 * company until the item count grows and checks that the new item appears exactly once.
 */
package com.braredex.client.connector;

import static org.junit.Assert.assertEquals;

import com.braredex.client.AppTestRunner;
import com.braredex.client.PosApplication;
import com.braredex.client.TestApp;
import com.braredex.client.connector.info.item.Item;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.backend.StubBackend;
import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class CompanyRefreshTest {

    @Test
    public void itemAddedInOfficeReachesRegister() throws IOException {
        TestApp.startLoggedIn();
        TestApp.waitFor(() -> PosApplication.get().getSettingsStorage().getCompany().getItems().size() == 9);
        // The refresh is pushed over this socket, so the item is only added once the socket is
        // open.
        TestApp.waitFor(() -> TestApp.backend().socketOpen());

        // The office (another client of the backend) adds an item; the backend pushes companyRefresh.
        String key = office("/auth/login-with-password", null,
                "{\"userName\":\"" + Store.ADMIN_NAME + "\",\"password\":\"" + Store.ADMIN_PASSWORD + "\"}")
                .get("apiKey").getAsString();
        office("/item/add-item", key, "{\"text\":\"Tonic\",\"mcode\":5,\"price\":\"39\","
                + "\"taxId\":\"5a1e0000-0000-4000-8001-000000000021\",\"mcolor\":2}");

        // A count of 9 before and 10 after, plus exactly one match on the text below, shows the
        // item arrived once and was not duplicated.
        TestApp.waitFor(() -> PosApplication.get().getSettingsStorage().getCompany().getItems().size() == 10);
        List<Item> items = PosApplication.get().getSettingsStorage().getCompany().getItems();
        assertEquals(1, items.stream().filter(i -> i.getText().equals("Tonic")).count());
    }

    /** A POST to the backend as the office web app makes it. */
    private static JsonObject office(String path, String apiKey, String body) throws IOException {
        // The URL is built on the running backend's API port, and the path is appended as given,
        // so callers pass it with a leading slash.
        URL url = new URL("https://api.pos-vendor.example:" + TestApp.backend().apiPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The login call passes null and sends no key header. The add-item call sends the key that
        // login returned.
        if (apiKey != null) {
            connection.setRequestProperty("X-Api-Key", apiKey);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, before getInputStream is reached, since
        // that call throws an IOException for error statuses.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole body as UTF-8 and requires a JSON object. Any other JSON shape makes
            // getAsJsonObject throw IllegalStateException.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
