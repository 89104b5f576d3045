/*
 * Talks to the API server's soft-pay endpoints over HTTP. Every method builds a JSON body that
 * carries the business registration number, POSTs it with the API key in the X-Api-Key header, and
 * reads the reply. createTransactionRequest returns the requestId that startTransaction,
 * abortTransaction and getTransactionInfo then take. testReference checks a registration number
 * and reports problems as a returned string. The other methods log failures through
 * HttpUtil.logError and rethrow them as IOException. The only shared state is the two timeout
 * constants, and the server address is read fresh from PosApplication on each call.
 */
package com.braredex.client.softpay;

import com.braredex.client.PosApplication;
import com.braredex.client.gptom.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftPayConnector {

    /**
     * Outcome of startTransaction. When success is true, error is null. When success is false,
     * error holds the server's errorCode and errorMessage joined by one space.
     */
    public static class StartTransactionResult {
        boolean success;
        String error;

        public StartTransactionResult(boolean success, String error) {
            this.success = success;
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Applied to every connection. A connect that takes longer than 15 s, or a read that waits
     * longer than 30 s, throws SocketTimeoutException, which is an IOException and so lands in
     * each method's catch block.
     */
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    /**
     * Asks the server for a new request id. The "refund" key is added only when refund is true, so
     * a sale sends just the registration number. Any non-200 status, or a 200 reply without
     * "requestId", ends in an IOException whose message is the error text. The cause is logged but
     * not attached to the rethrown exception.
     */
    public static String createTransactionRequest(String apiKey, String businessRegistrationNumber, boolean refund) throws IOException {
        try {
            JSONObject request = new JSONObject();
            request.put("businessRegistrationNumber", businessRegistrationNumber);
            if (refund) {
                request.put("refund", true);
            }
            // The body is encoded before the connection is opened because its exact byte length is
            // needed for setFixedLengthStreamingMode. Writing a different number of bytes would
            // fail the request.
            byte[] postData = request.toString().getBytes(StandardCharsets.UTF_8);
            // The endpoint path is appended directly to the configured API server base. Reading
            // the base here means a changed server link applies from the next request on.
            String urlAsStr = PosApplication.get().getServerLinkProvider().getServerLink().getApiServer();
            URL url = new URL(urlAsStr + "/int/soft-pay/create-transaction");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Fixed-length streaming must be set before connect(). It sends a Content-Length
            // header instead of buffering or chunking the body.
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Api-Key", apiKey);
            conn.connect();
            // Try-with-resources closes the stream after the body is written, which completes the
            // request before getResponseCode() reads the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }
            // Only an exact 200 is accepted. Every other status, including other 2xx codes, goes
            // through HttpUtil.processError and becomes an IOException.
            if (conn.getResponseCode() == 200) {
                String result = HttpUtil.readResultFromStream(conn.getInputStream());
                JSONObject resultJson = new JSONObject(result);
                if (resultJson.has("requestId")) {
                    return resultJson.getString("requestId");
                } else {
                    throw new IOException("No requestId in data " + result);
                }
            } else {
                String error = HttpUtil.processError(conn);
                throw new IOException(error);
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("SoftPay transaction error " +
                    e.getMessage(), e, "SoftPay");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * @param apiKey                  API key
     * @param requestId               Request id
     * @param businessRegNumber       Business Registration Number
     * @param appId                   AppId
     * @param amount                  Amount To Pay
     * @param currencyCode            Currency code
     * @param posReferenceNumber      POS reference number
     * @throws IOException On error
     * @return result
     */
    public static StartTransactionResult startTransaction(String apiKey, String requestId, String businessRegNumber, String appId, BigDecimal amount, String currencyCode, String posReferenceNumber) throws IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("requestId", requestId);
            json.put("businessRegistrationNumber", businessRegNumber);
            json.put("appId", appId);
            // The amount is sent as a plain decimal string with its scale kept. For example, 12.50
            // goes as "12.50", and 1E+1 goes as "10" rather than in exponent notation.
            json.put("amount", amount.toPlainString());
            json.put("currency", currencyCode);
            json.put("posReferenceNumber", posReferenceNumber);
            byte[] postData = json.toString().getBytes(StandardCharsets.UTF_8);
            String urlAsStr = PosApplication.get().getServerLinkProvider().getServerLink().getApiServer();
            URL url = new URL(urlAsStr + "/int/soft-pay/start-transaction");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Api-Key", apiKey);
            conn.connect();
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }
            if (conn.getResponseCode() == 200) {
                String result = HttpUtil.readResultFromStream(conn.getInputStream());
                JSONObject resultObj = new JSONObject(result);
                // getBoolean throws JSONException when "success" is missing, so such a reply ends
                // in the IOException below rather than a result.
                boolean success = resultObj.getBoolean("success");
                if  (!success) {
                    // isNull is true both for an absent key and for JSON null, and either case
                    // becomes "". For example, errorCode "E1" with a null errorMessage gives the
                    // error text "E1 ".
                    final String errorCode = resultObj.isNull("errorCode") ? "" : resultObj.optString("errorCode");
                    final String errorMessage = resultObj.isNull("errorMessage") ? "" : resultObj.optString("errorMessage");
                    return new StartTransactionResult(false, errorCode + " " + errorMessage);
                }
                return new StartTransactionResult(true, null);
            } else {
                String error = HttpUtil.processError(conn);
                throw new IOException(error);
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("SoftPay transaction error " +
                    e.getMessage(), e, "SoftPay");
            // The rethrown IOException carries no message, so the details are only in the log
            // entry above.
            throw new IOException();
        }
    }

    /**
     * Asks the server to abort the given request. Success is signalled only by returning without
     * an exception; the body of a 200 reply is not read. Unlike the other methods, the original
     * exception is chained as the cause.
     */
    public static void abortTransaction(String apiKey, String requestId, String businessRegistrationNumber) throws IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("businessRegistrationNumber", businessRegistrationNumber);
            json.put("requestId", requestId);
            byte[] postData = json.toString().getBytes(StandardCharsets.UTF_8);
            String urlAsStr = PosApplication.get().getServerLinkProvider().getServerLink().getApiServer();
            URL url = new URL(urlAsStr + "/int/soft-pay/abort-transaction");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Api-Key", apiKey);
            conn.connect();
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }
            if (conn.getResponseCode() != 200) {
                String error = HttpUtil.processError(conn);
                throw new IOException(error);
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("SoftPay abort error " +
                    e.getMessage(), e, "SoftPay");
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Fetches the current state and card details of a request and maps the reply onto a
     * SoftPayTransaction. "state" is required. Missing text fields come back from optString as ""
     * rather than null.
     */
    public static SoftPayTransaction getTransactionInfo(String apiKey, String requestId, String businessRegistrationNumber) throws IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("businessRegistrationNumber", businessRegistrationNumber);
            json.put("requestId", requestId);
            byte[] postData = json.toString().getBytes(StandardCharsets.UTF_8);
            String urlAsStr = PosApplication.get().getServerLinkProvider().getServerLink().getApiServer();
            URL url = new URL(urlAsStr + "/int/soft-pay/get-transaction");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Api-Key", apiKey);
            conn.connect();
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }
            if (conn.getResponseCode() == 200) {
                String result = HttpUtil.readResultFromStream(conn.getInputStream());
                JSONObject resultJson = new JSONObject(result);
                String state = resultJson.getString("state");
                // fromApi upper-cases the value, so "completed" maps to COMPLETED. A name that
                // matches no constant throws IllegalArgumentException, which is not one of the
                // exception types caught below.
                SoftPayTransactionState transactionState = SoftPayTransactionState.fromApi(state);
                String transactionId = resultJson.optString("transactionId");
                String dateTime = resultJson.optString("dateTime");
                String type = resultJson.optString("type");
                // An amount is null when its key is absent or JSON null; otherwise its string is
                // parsed, e.g. "12.50" gives 12.50. Text that BigDecimal cannot parse throws
                // NumberFormatException, which is outside the catch clause.
                BigDecimal amountValue = resultJson.isNull("amountValue") ? null : new BigDecimal(resultJson.getString("amountValue"));
                BigDecimal amountSurcharge = resultJson.isNull("amountSurcharge") ? null : new BigDecimal(resultJson.getString("amountSurcharge"));
                BigDecimal amountTips = resultJson.isNull("amountTips") ? null : new BigDecimal(resultJson.getString("amountTips"));
                String employeeReference = resultJson.optString("employeeReference");
                String currencyCode = resultJson.optString("currencyCode");
                String partialPan = resultJson.optString("partialPan");
                String posReferenceNumber = resultJson.optString("posReferenceNumber");
                String aid = resultJson.optString("aid");
                String cardScheme = resultJson.optString("cardScheme");
                String acquirerName = resultJson.optString("acquirerName");
                String responseCode = resultJson.optString("responseCode");
                String responseMessage = resultJson.optString("responseMessage");
                return new SoftPayTransaction(transactionState, transactionId, dateTime, type,
                        amountValue, amountSurcharge, amountTips, employeeReference, currencyCode,
                        partialPan, posReferenceNumber, aid, cardScheme, acquirerName, 
                        responseCode, responseMessage);
            } else {
                String error = HttpUtil.processError(conn);
                throw new IOException(error);
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("SoftPay transaction error " +
                    e.getMessage(), e, "SoftPay");
            throw new IOException();
        }
    }

    /**
     * Checks a registration number with the server without throwing. A null return means the
     * number was accepted; any non-null return is the text to show. A 400 reply yields the
     * server's "message" if present, and every other failure yields "Unknow error" or the
     * exception message.
     */
    public static String testReference(String apiKey, String businessRegistrationNumber) {
        // Declared outside the try block so the catch block can include the URL in the log. It
        // stays null if the failure happened before the URL was built.
        URL url = null;
        try {
            JSONObject json = new JSONObject();
            json.put("businessRegistrationNumber", businessRegistrationNumber);
            byte[] postData = json.toString().getBytes(StandardCharsets.UTF_8);
            String urlAsStr = PosApplication.get().getServerLinkProvider().getServerLink().getApiServer();
            url = new URL(urlAsStr + "/int/soft-pay/test-reference");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Api-Key", apiKey);
            conn.connect();
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }
            if (conn.getResponseCode() == 200) {
                return null;
            } else if (conn.getResponseCode() == 400) {
                // For a 400 status the body is read from getErrorStream, because
                // HttpURLConnection's getInputStream throws for error statuses.
                String result = HttpUtil.readResultFromStream(conn.getErrorStream());
                JSONObject resultJson = new JSONObject(result);
                if (resultJson.has("message")) {
                    return resultJson.getString("message");
                }
                return "Unknow error";
            } else {
                return "Unknow error";
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("SoftPay transaction error " +
                    e.getMessage() + " " + url, e, "SoftPay");
            return e.getMessage() != null ? e.getMessage() : "Unknow error";
        }
    }
}
