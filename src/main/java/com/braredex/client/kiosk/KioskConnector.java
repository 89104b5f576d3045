/*
 * Asks the server whether a remote kiosk payment was cancelled, by posting its payment id as JSON
 * and reading a boolean from the reply. The call blocks the calling thread for up to the connect
 * and read timeouts.
 */
package com.braredex.client.kiosk;

import com.braredex.client.PosApplication;
import com.braredex.client.gptom.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class KioskConnector {

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    public static boolean isRemoteOrderCancelled(String apiKey, RemoteOrderPaymentId remoteOrderPaymentId) throws IOException {
        // Declared outside the try so the error log can include the URL; it is still null when the
        // failure happens before the URL is built.
        URL apiUrl = null;
        try {
            JSONObject json = new JSONObject();
            json.put("paymentId", remoteOrderPaymentId.getId().toString());
            String jsonString = json.toString();

            // The body is encoded once so its exact byte count can be given to fixed-length
            // streaming mode, which requires the written length to match.
            byte[] jsonBytes = jsonString.getBytes(StandardCharsets.UTF_8);
            String apiServer = PosApplication.get()
                    .getServerLinkProvider()
                    .getServerLink()
                    .getApiServer();

            apiUrl = new URL(apiServer + "/kiosk-payment/is-cancelled");

            HttpURLConnection conn = (HttpURLConnection) apiUrl.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(jsonBytes.length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Api-Key", apiKey);

            conn.connect();

            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBytes);
            }

            if (conn.getResponseCode() == 200) {
                String resultString = HttpUtil.readResultFromStream(conn.getInputStream());
                JSONObject json1 = new JSONObject(resultString);
                return json1.getBoolean("cancelled");
            } else {
                String errorString = HttpUtil.processError(conn);
                throw new IOException(errorString);
            }
        } catch (IOException | JSONException ex) {
            HttpUtil.logError("Kiosk transaction error " + ex.getMessage() + " " + apiUrl, ex, "SoftPay");
            throw new IOException();
        }
    }
}
