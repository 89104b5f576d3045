/*
 * Wraps the payment service's HTTP API for an Android client: OAuth device-flow sign-in, token
 * refresh and revocation, store and terminal lookup, and creating, cancelling and following
 * payment requests. Every call is synchronous on OkHttp and blocks its thread, and client
 * credentials are read from the server configuration on each request. Data flows through the
 * methods in order: the device code from requestDeviceCode feeds pollForToken, the resulting
 * access token authorises the API calls, and the id returned by createPaymentRequest drives
 * cancelling and subscribing. Failures are logged through HttpUtil.logError, and most methods
 * rethrow them as IOException carrying only the original message.
 */
package com.braredex.client.teya.connector;

import com.braredex.client.conf.ServerConfiguration;
import com.braredex.client.gptom.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state apart from the two HTTP clients. Each public method builds its own request and
 * closes its response before returning.
 */
public class TeyaConnector {

    /**
     * Callback for subscribeToTransactionUpdates. It is invoked synchronously on the subscribing
     * thread, once for each complete event read from the stream.
     */
    public interface TransactionUpdateListener {
        void onProgressUpdate(ProgressStatus progressStatus, String remoteUpdatedAt);
        void onFullUpdate(TeyaPaymentResult result);
    }

    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final TeyaConnector instance = new TeyaConnector();
    private static final String BASE_URL = "https://id.teya.com/oauth/v2";
    private static final String API_BASE_URL = "https://api.teya.com/poslink/v1";
    private static final String API_BASE_URL_V2 = "https://api.teya.com/poslink/v2";
    private static final String API_BASE_URL_V3 = "https://api.teya.com/poslink/v3";
    /**
     * Content type for the JSON bodies of the create and cancel payment calls.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Client for all ordinary request-response calls, allowing 30 seconds to connect and 30
     * seconds between reads.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    // Separate client for streaming SSE subscriptions — no read timeout
    private final OkHttpClient streamingHttpClient = okHttpClient.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    public static TeyaConnector getInstance() {
        return instance;
    }

    /**
     * Looked up on every call rather than cached in this object.
     */
    private String getClientId() {
        return ServerConfiguration.getInstance().getServerConf().getTeyaClientId();
    }

    private String getClientSecret() {
        return ServerConfiguration.getInstance().getServerConf().getTeyaClientSecret();
    }

    // --- OAuth Device Flow ---

    public DeviceCodeResponse requestDeviceCode() throws IOException {
        // Posts the client credentials as a form to start the OAuth device authorization grant.
        // The body is read before the status check because OkHttp lets it be consumed only once,
        // and the same text serves as the error message. user_code, both verification URLs,
        // device_code, interval and expires_in are required, so a missing one raises
        // JSONException, while qr_code becomes null when absent. Any failure is logged and
        // rethrown as a new IOException holding only the message, so the original cause is
        // dropped.
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("client_id", getClientId())
                    .add("client_secret", getClientSecret())
                    .build();

            Request request = new Request.Builder()
                    .url(BASE_URL + "/device")
                    .post(formBody)
                    .build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                String body = readBody(response);
                if (response.code() != 200) {
                    throw new IOException(body);
                }
                JSONObject json = new JSONObject(body);
                return new DeviceCodeResponse(
                        json.getString("user_code"),
                        json.getString("verification_url"),
                        json.getString("verification_url_complete"),
                        json.getString("device_code"),
                        json.optString("qr_code", null),
                        json.getInt("interval"),
                        json.getInt("expires_in"));
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("Teya device code error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Makes one poll of the token endpoint using the device-code grant. The method neither waits
     * nor loops, so pacing by the interval in DeviceCodeResponse is left to the caller.
     */
    public TokenPollResult pollForToken(String deviceCode) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            params.put("device_code", deviceCode);
            params.put("client_id", getClientId());
            params.put("client_secret", getClientSecret());

            JSONObject json = callTokenEndpoint(params);
            if (json == null) return null;

            // Under OAuth, a sign-in that is still pending or being slowed comes back with an
            // error field, and callTokenEndpoint passes that reply through. Here it becomes a
            // TokenPollResult error instead of an exception, with a null description when
            // error_description is absent.
            if (json.has("error")) {
                return TokenPollResult.error(
                        TeyaPollError.fromApi(json.getString("error")),
                        json.optString("error_description", null));
            }

            return TokenPollResult.success(parseTokenResponse(json));
        } catch (JSONException e) {
            HttpUtil.logError("Teya poll token error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Exchanges a refresh token for new tokens. The refresh_token in the result is null if the
     * reply omits it.
     */
    public TokenResponse refreshToken(String refreshToken) throws IOException, RefreshTokenException {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", refreshToken);
            params.put("client_id", getClientId());
            params.put("client_secret", getClientSecret());

            JSONObject json = callTokenEndpoint(params);
            // An OAuth error reply becomes RefreshTokenException, which the JSONException handler
            // below does not catch, so callers can tell it apart from transport failures. The
            // message prefers error_description and falls back to the error code, so
            // {"error":"invalid_grant"} yields the message invalid_grant.
            if (json.has("error")) {
                String description = json.optString("error_description", json.getString("error"));
                throw new RefreshTokenException(description);
            }

            return parseTokenResponse(json);
        } catch (JSONException e) {
            HttpUtil.logError("Teya refresh token error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Revokes a token, hinting to the server that it is a refresh token. Any status other than 200
     * raises an error carrying the response body, and on success the body is not read. Unlike most
     * methods here, this one logs an IOException and rethrows it unchanged.
     */
    public void revokeToken(String token) throws IOException {
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("client_id", getClientId())
                    .add("client_secret", getClientSecret())
                    .add("token", token)
                    .add("token_type_hint", "refresh_token")
                    .build();

            Request request = new Request.Builder()
                    .url(BASE_URL + "/oauth-revoke")
                    .post(formBody)
                    .build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.code() != 200) {
                    throw new IOException(readBody(response));
                }
            }
        } catch (IOException e) {
            HttpUtil.logError("Teya revoke token error " + e.getMessage(), e, "Teya");
            throw e;
        }
    }

    // --- Store & Terminal Retrieval ---

    public List<Store> retrieveStores(String accessToken) throws IOException {
        // Lists the stores visible to the access token through the v1 API. An empty stores array
        // gives an empty list. A missing id or name in any entry fails the whole call instead of
        // skipping that store.
        try {
            Request request = new Request.Builder()
                    .url(API_BASE_URL + "/stores")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json")
                    .get()
                    .build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                String body = readBody(response);
                if (response.code() != 200) {
                    throw new IOException(body);
                }

                JSONObject json = new JSONObject(body);
                JSONArray storesArray = json.getJSONArray("stores");
                List<Store> stores = new ArrayList<>();
                for (int i = 0; i < storesArray.length(); i++) {
                    JSONObject s = storesArray.getJSONObject(i);
                    // address is optional: when it is absent the Store gets a null address, and
                    // each field missing inside an address becomes null.
                    JSONObject addr = s.optJSONObject("address");
                    Address address = null;
                    if (addr != null) {
                        address = new Address(
                                addr.optString("street_address_line_1", null),
                                addr.optString("street_address_line_2", null),
                                addr.optString("city", null),
                                addr.optString("zipcode", null),
                                addr.optString("country", null));
                    }
                    stores.add(new Store(s.getString("id"), s.getString("name"), address));
                }
                return stores;
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("Teya retrieve stores error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Lists the terminals of one store, with storeId placed in the URL path. terminal_id is
     * required for each entry, while terminal_name and serial_number become null when absent.
     * Status handling and error wrapping are the same as in retrieveStores.
     */
    public List<Terminal> retrieveTerminals(String accessToken, String storeId) throws IOException {
        try {
            Request request = new Request.Builder()
                    .url(API_BASE_URL + "/stores/" + storeId + "/terminals")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json")
                    .get()
                    .build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                String body = readBody(response);
                if (response.code() != 200) {
                    throw new IOException(body);
                }

                JSONObject json = new JSONObject(body);
                JSONArray terminalsArray = json.getJSONArray("terminals");
                List<Terminal> terminals = new ArrayList<>();
                for (int i = 0; i < terminalsArray.length(); i++) {
                    JSONObject t = terminalsArray.getJSONObject(i);
                    terminals.add(new Terminal(
                            t.getString("terminal_id"),
                            t.optString("terminal_name", null),
                            t.optString("serial_number", null)));
                }
                return terminals;
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("Teya retrieve terminals error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    // --- Payment v3 API ---

    /**
     * POST /v3/payment-requests.
     * Returns the payment-request snapshot on 201 Created. The given idempotency key is sent
     * with the request; when it is null a random one is generated.
     */
    public TeyaPaymentResult createPaymentRequest(String accessToken, NewPaymentRequest request,
                                                  String idempotencyKey) throws IOException {
        // Both fields are mandatory; reject without sending the request.
        if (isBlank(request.getStoreId()) || isBlank(request.getTerminalId())) {
            // isBlank treats null, empty and whitespace-only strings as blank. The HTTP code is 0
            // because no request was made, and because this throw sits before the try it is not
            // logged.
            throw new TeyaRequestRejectedException(0, "Teya store or terminal is not selected");
        }
        try {
            JSONObject body = new JSONObject();
            body.put("store_id", request.getStoreId());
            body.put("terminal_id", request.getTerminalId());

            JSONObject amount = new JSONObject();
            // requestedAmount and transactionType are dereferenced unconditionally, so both must
            // be non-null. A null tip omits the key, while a tip of 0 sends 0.
            amount.put("amount", request.getRequestedAmount().getAmount());
            amount.put("currency", request.getRequestedAmount().getCurrency());
            if (request.getRequestedAmount().getTip() != null) {
                amount.put("tip", request.getRequestedAmount().getTip());
            }
            body.put("requested_amount", amount);

            // Sent as the enum constant's name; the reply is mapped back through
            // TransactionType.fromApi.
            body.put("transaction_type", request.getTransactionType().name());
            // Optional fields that are null are left out of the body entirely rather than sent as
            // JSON null.
            if (request.getMerchantReference() != null) {
                body.put("merchant_reference", request.getMerchantReference());
            }
            if (request.getEposInstanceId() != null) {
                body.put("epos_instance_id", request.getEposInstanceId());
            }
            if (request.getBasketTransactionId() != null) {
                body.put("basket_transaction_id", request.getBasketTransactionId());
            }
            // payment_type is written only together with tab_id, so a payment type given without a
            // tab id is never sent.
            if (request.getTabId() != null) {
                body.put("tab_id", request.getTabId());
                body.put("payment_type", request.getPaymentType().name());
            }

            // A null key gets a fresh random UUID on each call, so two calls that both pass null
            // never share a key.
            Request httpRequest = new Request.Builder()
                    .url(API_BASE_URL_V3 + "/payment-requests")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Idempotency-Key", idempotencyKey != null ? idempotencyKey : UUID.randomUUID().toString())
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();

            try (Response response = okHttpClient.newCall(httpRequest).execute()) {
                String responseBody = readBody(response);
                // Only 201 counts as success. Statuses that
                // TeyaRequestRejectedException.isNonRetryable accepts raise that exception with
                // the HTTP code, and every other status raises a plain IOException carrying the
                // body.
                if (response.code() != 201) {
                    if (TeyaRequestRejectedException.isNonRetryable(response.code())) {
                        throw new TeyaRequestRejectedException(response.code(), responseBody);
                    }
                    throw new IOException(responseBody);
                }

                JSONObject json = new JSONObject(responseBody);
                JSONObject amountJson = json.getJSONObject("requested_amount");
                // A tip missing from the reply becomes 0 rather than null. For example, a request
                // sent with a null tip returns Money with tip 0.
                Money money = new Money(amountJson.getLong("amount"), amountJson.getString("currency"),
                        amountJson.optLong("tip", 0));
                // payment_request_id, requested_amount, status, transaction_type, created_at and
                // updated_at are required. The remaining keys become null when absent and are
                // passed to the fromApi mappers as they are.
                return new TeyaPaymentResult(
                        json.getString("payment_request_id"),
                        money,
                        TeyaPaymentStatus.fromApi(json.getString("status")),
                        TransactionType.fromApi(json.getString("transaction_type")),
                        json.getString("created_at"),
                        json.getString("updated_at"),
                        json.optString("merchant_reference", null),
                        json.optString("terminal_id", null),
                        json.optString("store_id", null),
                        json.optString("epos_instance_id", null),
                        json.optString("tab_id", null),
                        PaymentType.fromApi(json.optString("payment_type", null)),
                        PaymentMethod.fromApi(json.optString("payment_method", null)));
            }
        } catch (TeyaRequestRejectedException e) {
            // This handler comes before the general one so that a rejection from the HTTP reply
            // reaches the caller unchanged with its HTTP code, instead of being rewrapped as a
            // plain IOException.
            HttpUtil.logError("Teya create payment request rejected " + e.getHttpCode() + " " + e.getMessage(), e,
                    "Teya");
            throw e;
        } catch (IOException | JSONException e) {
            HttpUtil.logError("Teya create payment request error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns true for null, "" and whitespace such as "  ", since trimming "  " leaves an empty
     * string.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Requests cancellation through the v2 API by patching the status to CANCELLING. It returns
     * the status carried in the 200 reply, mapped through TeyaPaymentStatus.fromApi, rather than
     * assuming that cancellation has finished.
     */
    public TeyaPaymentStatus cancelPaymentRequest(String accessToken, String paymentRequestId) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("status", "CANCELLING");

            Request request = new Request.Builder()
                    .url(API_BASE_URL_V2 + "/payment-requests/" + paymentRequestId)
                    .header("Authorization", "Bearer " + accessToken)
                    .patch(RequestBody.create(body.toString(), JSON))
                    .build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                String responseBody = readBody(response);
                if (response.code() != 200) {
                    throw new IOException(responseBody);
                }

                JSONObject json = new JSONObject(responseBody);
                return TeyaPaymentStatus.fromApi(json.getString("status"));
            }
        } catch (IOException | JSONException e) {
            HttpUtil.logError("Teya cancel payment request error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Subscribes to real-time transaction updates via SSE (GET /v2/payment-requests/{id}).
     * A "diff" event is reported as a progress update; any other event is parsed as a full
     * snapshot. Blocks the calling thread until the stream ends — call this from a background thread.
     */
    public void subscribeToTransactionUpdates(String accessToken, String paymentRequestId,
                                              TransactionUpdateListener listener) throws IOException {
        // Uses streamingHttpClient so that a quiet gap between events does not trip the 30-second
        // read timeout of the ordinary client.
        Request request = new Request.Builder()
                .url(API_BASE_URL_V2 + "/payment-requests/" + paymentRequestId)
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "text/event-stream")
                .get()
                .build();

        try (Response response = streamingHttpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A status other than 200, or a missing body, ends the call with an IOException whose
            // message is the body text, or empty when there is no body.
            if (response.code() != 200 || body == null) {
                throw new IOException(body != null ? body.string() : "");
            }

            InputStream in = body.byteStream();
            // Returns when the server closes the stream, and closing the Response in
            // try-with-resources also releases it. An event whose data fails to parse ends the
            // subscription early, because the parse error arrives here as an IOException.
            readTransactionUpdateStream(in, listener);
        } catch (IOException e) {
            HttpUtil.logError("Teya transaction updates error " + e.getMessage(), e, "Teya");
            throw e;
        }
    }

    /**
     * A minimal Server-Sent Events reader. Lines are grouped into events separated by blank lines,
     * only the event: and data: fields are used, and other lines such as id:, retry: or ":"
     * comments are ignored.
     */
    private void readTransactionUpdateStream(InputStream in, TransactionUpdateListener listener) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String eventName = null;
        StringBuilder dataBuffer = new StringBuilder();
        String line;
        // The loop ends at the end of the stream, and data still buffered without a closing blank
        // line at that point is not dispatched.
        while ((line = reader.readLine()) != null) {
            // A blank line completes an event. An event with no data lines is dropped, and the
            // name is reset either way so it cannot carry over to the next event.
            if (line.isEmpty()) {
                if (dataBuffer.length() > 0) {
                    dispatchTransactionUpdate(eventName, dataBuffer.toString(), listener);
                }
                eventName = null;
                dataBuffer.setLength(0);
            } else if (line.startsWith("event:")) {
                // trim removes the space after the colon and any trailing whitespace, so "event:
                // diff" gives diff.
                eventName = line.substring("event:".length()).trim();
            } else if (line.startsWith("data:")) {
                // Several data: lines in one event are joined with newlines, as SSE specifies, and
                // then parsed as a single JSON document.
                if (dataBuffer.length() > 0) {
                    dataBuffer.append('\n');
                }
                dataBuffer.append(line.substring("data:".length()).trim());
            }
        }
    }

    /**
     * Each event's data must be one JSON object. Malformed data is logged and rethrown as
     * IOException, which stops the read loop.
     */
    private void dispatchTransactionUpdate(String eventName, String data, TransactionUpdateListener listener)
            throws IOException {
        try {
            JSONObject json = new JSONObject(data);
            // Only the exact name diff selects a progress update. An unnamed event, whose
            // eventName is null, is treated as a full snapshot.
            if ("diff".equals(eventName)) {
                // A diff without progress_status passes null as the status, and an unrecognised
                // value becomes ProgressStatus.UNKNOWN.
                listener.onProgressUpdate(
                        json.has("progress_status") ? ProgressStatus.fromApi(json.getString("progress_status")) : null,
                        json.optString("updated_at", null));
            } else {
                listener.onFullUpdate(parseTransactionSnapshot(json));
            }
        } catch (JSONException e) {
            HttpUtil.logError("Teya transaction update parse error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Builds a full result from a stream snapshot. It reads the same fields as the
     * createPaymentRequest reply plus status_reason, gateway_payment_id and progress_status, each
     * null when absent, and the tip again defaults to 0.
     */
    private TeyaPaymentResult parseTransactionSnapshot(JSONObject json) throws JSONException {
        JSONObject amountJson = json.getJSONObject("requested_amount");
        Money money = new Money(amountJson.getLong("amount"), amountJson.getString("currency"),
                amountJson.optLong("tip", 0));
        return new TeyaPaymentResult(
                json.getString("payment_request_id"),
                money,
                TeyaPaymentStatus.fromApi(json.getString("status")),
                TransactionType.fromApi(json.getString("transaction_type")),
                json.getString("created_at"),
                json.getString("updated_at"),
                json.optString("merchant_reference", null),
                json.optString("terminal_id", null),
                json.optString("store_id", null),
                json.optString("epos_instance_id", null),
                json.optString("tab_id", null),
                PaymentType.fromApi(json.optString("payment_type", null)),
                PaymentMethod.fromApi(json.optString("payment_method", null)),
                json.optString("status_reason", null),
                json.optString("gateway_payment_id", null),
                json.has("progress_status") ? ProgressStatus.fromApi(json.getString("progress_status")) : null);
    }

    // --- Private helpers ---

    private JSONObject callTokenEndpoint(Map<String, String> params) throws IOException {
        try {
            // Posts the given parameters as a form to the token endpoint and returns the parsed
            // JSON, so every token operation shares one request path.
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }

            Request request = new Request.Builder()
                    .url(BASE_URL + "/oauth-token")
                    .post(formBuilder.build())
                    .build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                String body = readBody(response);
                // OAuth reports token errors, such as a pending device authorization or an invalid
                // refresh token, as HTTP 400 with an error field. Letting 400 through lets callers
                // inspect that field, and any other non-200 status becomes an IOException carrying
                // the body.
                if (response.code() != 200 && response.code() != 400) {
                    throw new IOException(body);
                }
                return new JSONObject(body);
            }
        } catch (JSONException e) {
            HttpUtil.logError("Teya token endpoint error " + e.getMessage(), e, "Teya");
            throw new IOException(e.getMessage());
        }
    }

    /**
     * access_token and expires_in are required, and a missing one raises JSONException.
     * refresh_token, scope and token_type become null when absent.
     */
    private TokenResponse parseTokenResponse(JSONObject json) throws JSONException {
        return new TokenResponse(
                json.getString("access_token"),
                json.optString("refresh_token", null),
                json.getInt("expires_in"),
                json.optString("scope", null),
                json.optString("token_type", null));
    }

    /**
     * Reads the whole body as a string, which consumes it, so each response can be read only once.
     * With no body it returns an empty string.
     */
    private String readBody(Response response) throws IOException {
        ResponseBody responseBody = response.body();
        return responseBody != null ? responseBody.string() : "";
    }
}
