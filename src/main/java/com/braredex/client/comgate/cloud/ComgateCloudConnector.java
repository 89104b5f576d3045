/*
 * Wraps three authenticated HTTPS calls to the payment gateway's terminal API made with
 * HttpURLConnection: start a terminal payment, read a payment's state, and read the terminal's
 * status. Each call sends a Basic authorization header built from the merchant and secret, treats
 * any HTTP code other than 200 as failure, and parses the JSON body with org.json. Failures reach
 * the caller as an IOException carrying only the message. getTransactionInfo and getTerminalStatus
 * log every failure through HttpUtil.logError, while startTransaction logs only JSON errors.
 * Amounts travel as whole minor units, converted on the way out and on the way back.
 */
package com.braredex.client.comgate.cloud;

import android.util.Base64;

import com.braredex.client.gptom.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ComgateCloudConnector {
    /**
     * Result of a start request that got HTTP 200: success is true only when the body's code is 0,
     * and transactionId and message are empty strings when absent.
     */
    public static class StartTransactionResult {
        String transactionId;
        String message;
        boolean success;

        public StartTransactionResult(String transactionId, String message, boolean success) {
            this.transactionId = transactionId;
            this.message = message;
            this.success = success;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * HTTP Basic value: merchant and secret joined by a colon, UTF-8 encoded and Base64'd with
     * NO_WRAP so that no line break ends up inside the header.
     */
    private static String generateAuth(String merchant, String secret) {
        final String auth = merchant + ":" + secret;
        final String auth64 = Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "Basic " + auth64;
    }

    public static StartTransactionResult startTransaction(String merchant, String secret, BigDecimal amount, String currency, String refId) throws IOException {
        try {
            JSONObject input = new JSONObject();
            // The price is sent in minor units and truncated rather than rounded: 12.345 becomes
            // 1234.5 and then "1234". toPlainString avoids exponent notation.
            BigDecimal amount100 = amount.multiply(new BigDecimal("100"));
            String value = amount100.setScale(0, RoundingMode.DOWN).toPlainString();
            input.put("price", value);
            input.put("curr", currency);
            input.put("refId", refId);

            byte[] postData = input.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://payments.comgate.cz/v2.0/terminalPayment.json");
            HttpURLConnection linkConnection = (HttpURLConnection) url.openConnection();
            linkConnection.setRequestMethod("POST");
            linkConnection.setDoOutput(true);
            // Fixed-length streaming needs the exact byte count, so the body is encoded before the
            // connection is set up.
            linkConnection.setFixedLengthStreamingMode(postData.length);
            linkConnection.setRequestProperty("Content-Type", "application/json");
            String authentication = generateAuth(merchant, secret);
            linkConnection.setRequestProperty("Authorization", authentication);
            linkConnection.connect();

            try (OutputStream os = linkConnection.getOutputStream()) {
                os.write(postData);
            }

            // An error status is expected to carry a JSON body with a message, which becomes the
            // IOException text; a non-JSON body lands in the JSONException branch instead.
            if (linkConnection.getResponseCode() != 200) {
                String response = HttpUtil.processError(linkConnection);
                JSONObject o = new JSONObject(response);
                throw new IOException(o.optString("message"));
            }

            String response = HttpUtil.readResultFromStream(linkConnection.getInputStream());
            JSONObject o = new JSONObject(response);
            String message = o.optString("message");
            String transactionId = o.optString("transId");
            // getInt throws when code is missing, so a body without it becomes an IOException.
            int code = o.getInt("code");
            boolean success = (code == 0);
            return new StartTransactionResult(transactionId, message, success);
        } catch (JSONException e) {
            HttpUtil.logError("Comgate transaction error " + e.getMessage(), e, "Comgate");
            throw new IOException(e.getMessage());
        }
    }

    public static ComgateCloudTransaction getTransactionInfo(String merchant, String secret, String transactionId) throws IOException {
        try {
            URL url = new URL("https://payments.comgate.cz/v2.0/terminalPayment/transId/" + transactionId + ".json");
            HttpURLConnection linkConnection = (HttpURLConnection) url.openConnection();
            linkConnection.setRequestMethod("GET");
            String authentication = generateAuth(merchant, secret);
            linkConnection.setRequestProperty("Authorization", authentication);
            linkConnection.connect();

            if (linkConnection.getResponseCode() != 200) {
                throw new IOException(HttpUtil.processError(linkConnection));
            }

            String response = HttpUtil.readResultFromStream(linkConnection.getInputStream());
            JSONObject o = new JSONObject(response);
            String message = o.optString("message");
            int rc = o.getInt("code");
            String statusStr = o.optString("status");
            // A missing status reads as PENDING, so the polling loop keeps waiting instead of
            // failing.
            ComgateCloudTransactionState status = statusStr.isEmpty() ? ComgateCloudTransactionState.PENDING : ComgateCloudTransactionState.fromApi(statusStr);
            String priceStr = o.optString("price");
            // Minor units back to two decimals, truncated: "1234" gives 12.34.
            BigDecimal price = priceStr.isEmpty() ? null : new BigDecimal(priceStr).divide(new BigDecimal("100"), 2, RoundingMode.DOWN);
            String currency = o.optString("curr");

            String feeStr = o.optString("fee");
            BigDecimal fee = null;
            try {
                // fee stays null when price is absent or the fee text does not parse; for example,
                // an empty fee string makes new BigDecimal throw, and the exception is swallowed.
                fee = priceStr.isEmpty() ? null : new BigDecimal(feeStr).divide(new BigDecimal("100"), 2, RoundingMode.DOWN);
            } catch (Exception ignored) {
            }

            String cardValid = o.optString("cardValid");
            String cardNumber = o.optString("cardNumber");

            return new ComgateCloudTransaction(message, rc, status, price, currency, fee, cardValid, cardNumber, transactionId);
        } catch (IOException | JSONException e) {
            HttpUtil.logError("Comgate transaction error " + e.getMessage(), e, "Comgate");
            throw new IOException(e.getMessage());
        }
    }

    public static String getTerminalStatus(String merchant, String secret) throws IOException {
        try {
            URL url = new URL("https://payments.comgate.cz/v2.0/terminal.json");
            HttpURLConnection linkConnection = (HttpURLConnection) url.openConnection();
            linkConnection.setRequestMethod("GET");
            String authentication = generateAuth(merchant, secret);
            linkConnection.setRequestProperty("Authorization", authentication);
            linkConnection.connect();

            if (linkConnection.getResponseCode() != 200) {
                throw new IOException(HttpUtil.processError(linkConnection));
            }

            String response = HttpUtil.readResultFromStream(linkConnection.getInputStream());
            JSONObject o = new JSONObject(response);
            // Empty string when the body has no status field.
            return o.optString("status");
        } catch (IOException | JSONException e) {
            HttpUtil.logError("Comgate transaction error " + e.getMessage(), e, "Comgate");
            throw new IOException(e.getMessage());
        }
    }
}
