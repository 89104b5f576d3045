/*
 * Talks to a cloud card terminal through HTTPS form posts that get JSON replies. authorize obtains
 * a bearer token; makePayment stores a local card transaction, creates the remote payment, and
 * adds the receipt to the watched set. A single ThreadChecker then repeatedly runs
 * checkTransactions, which reads the cloud state of each unfinished transaction, stores it and
 * settles the receipt once the state is final. Caller threads and the checker share the concurrent
 * watched set, the lock-guarded checker field and GpTomSettings. Outcomes reach the UI only
 * through EventBus events.
 */
package com.braredex.client.gptom;

import android.content.Context;
import android.util.Log;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton for the remote (cloud) terminal. The login gives a token kept in
 * GpTomSettings; payments are created on the cloud for the stored TID and polled by one checker
 * thread until they are final. Progress is posted on EventBus as goPay events.
 */
public class GpTomClient {
    /**
     * Every request path is appended directly to this base.
     */
    private static final String API_URL = "https://cloud.gptom.example/api/v1";

    private static final GpTomClient instance = new GpTomClient();

    public static GpTomClient getInstance() {
        return instance;
    }

    /**
     * Receipts with a transaction still being polled.
     */
    private final Set<ReceiptId> watchedReceipts = ConcurrentHashMap.newKeySet();
    /**
     * getChecker creates it lazily and disconnect drops it, both under this object's lock.
     */
    private ThreadChecker checker = null;

    private GpTomClient() {
    }

    public boolean isAuthorized() {
        // Being authorized means only that a token is stored; readResult removes the token on a
        // 401, so any refused call turns this false.
        return GpTomSettings.getInstance().getToken() != null;
    }

    /**
     * Logs in on a worker thread with the stored API key and TID. The token is stored on success
     * and removed on failure; the callback runs on the worker thread either way and reads the
     * outcome from isAuthorized.
     */
    public void authorize(String loginName, String password, Runnable callback) {
        new Thread(() -> {
            try {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("grant_type", "password");
                params.put("username", loginName);
                params.put("password", password);
                // A missing TID is sent as an empty string, so the parameter map never holds null.
                params.put("tid", nonNull(GpTomSettings.getInstance().getTID()));
                JSONObject json = new JSONObject(post("/oauth/token", params, null));
                // If access_token is missing from the reply, getString throws JSONException, and
                // the catch below removes the token.
                GpTomSettings.getInstance().setToken(json.getString("access_token"));
            } catch (Exception e) {
                // readResult has already logged HTTP failures before throwing HttpLoggedException,
                // so only other failures are logged here, which keeps each failure to one log
                // entry.
                if (!(e instanceof HttpLoggedException)) {
                    HttpUtil.logError("GP tom login failed", e, "gptom");
                }
                GpTomSettings.getInstance().removeToken();
            }
            // This runs outside the try, so the callback runs after success and after failure
            // alike; an exception thrown by the callback itself is not caught.
            callback.run();
        }).start();
    }

    /**
     * Forgets the token and stops polling.
     */
    public synchronized void disconnect() {
        GpTomSettings.getInstance().removeToken();
        if (checker != null) {
            // The checker is stopped and then cleared, so the next payment's getChecker starts a
            // fresh thread.
            checker.stop();
            checker = null;
        }
        // Only the in-memory watch list is cleared; stored transaction statuses stay as they are.
        watchedReceipts.clear();
    }

    /**
     * A new payment is allowed only when nothing is running and no payment has succeeded.
     */
    public boolean canWePay(ReceiptId receiptId) {
        // The token check runs first, before the database scan.
        if (!isAuthorized() || !isAllTransactionFinal(receiptId)) {
            return false;
        }
        List<CardTransaction> transactions = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
        // For example, a receipt with one ERROR transaction and one COMPLETED transaction whose
        // record is not accepted has all transactions final and no success, so a new payment is
        // allowed.
        return getSuccessPayment(transactions) == null;
    }

    /**
     * True when no cloud transaction of the receipt is still running.
     */
    public boolean isAllTransactionFinal(ReceiptId receiptId) {
        for (CardTransaction transaction : PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId)) {
            // Only gpTom-source rows can block here, while getSuccessPayment counts an accepted
            // record from any source.
            if (transaction.getSource() == TransactionSource.gpTom && !isFinal(transaction.getStatus())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first completed transaction whose stored record was accepted, or null. Serves both the
     * cloud and the app switch transactions, which store the same record.
     */
    public static CardTransaction getSuccessPayment(List<CardTransaction> transactions) {
        for (CardTransaction transaction : transactions) {
            // A COMPLETED row whose data is still the "{}" placeholder is still handed to
            // fromJson; a JSONException or IllegalArgumentException from it counts as no success.
            if (GpTomTransactionStatus.COMPLETED.toDbValue().equals(transaction.getStatus()) && transaction.getJsonData() != null) {
                try {
                    GpTomTransactionRecord record = GpTomTransactionRecord.fromJson(new JSONObject(transaction.getJsonData()));
                    if (record.getResult() == GpTomTransactionResult.ACCEPTED) {
                        return transaction;
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    // unreadable record, not a success
                }
            }
        }
        return null;
    }

    /**
     * Creates the payment on a worker thread and hands it to the checker. The amount may be higher
     * than the receipt total (the user can raise it).
     */
    public void makePayment(Context context, ReceiptId receiptId, BigDecimal amount) {
        new Thread(() -> {
            // This is checked on its own first so the user gets the login message; canWePay
            // repeats the check.
            if (!isAuthorized()) {
                error("GP tom is disconnected, please log in again");
                return;
            }
            if (!canWePay(receiptId)) {
                error("Transaction is already in progress or paid");
                return;
            }
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
            CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
            // This random id goes to the cloud as clientTransactionId and ties the remote payment
            // to the local row.
            TransactionId transactionId = TransactionId.fromUUID(UUID.randomUUID());
            try {
                // If the insert fails, the method returns before any network call, so nothing is
                // created remotely.
                cardTransactionStorage.createTransaction(transactionId, receiptId, TransactionSource.gpTom);
            } catch (DbInsertException e) {
                error("Cannot store the card transaction");
                return;
            }
            // CREATED is stored and announced before the request, so the UI shows the payment
            // while the call runs.
            cardTransactionStorage.updateTransaction(transactionId, "", GpTomTransactionStatus.CREATED.toDbValue());
            EventBus.getDefault().post(new Event(EventType.goPayTransactionChanged));

            try {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("tid", nonNull(GpTomSettings.getInstance().getTID()));
                // Rounding is HALF_UP to two places, so 12.345 becomes "12.35" and 7 becomes
                // "7.00".
                params.put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
                params.put("currencyCode", receipt.getCurrency().getCurrencyCode());
                params.put("tipCollect", String.valueOf(GpTomSettings.getInstance().isTip()));
                params.put("originReferenceNum", nonNull(receipt.getReceiptNumber()));
                params.put("clientTransactionId", transactionId.toString());
                JSONObject json = new JSONObject(post("/transactions", params, GpTomSettings.getInstance().getToken()));
                // Stores "{}" as the placeholder record and the cloud's transactionId as the
                // transaction code, which checkTransaction later puts in the URL; a missing
                // transactionId throws and lands in the catch.
                cardTransactionStorage.updateTransactionJson(transactionId, "{}", json.getString("transactionId"));
                // If the reply has no state, optInt falls back to 1, and
                // GpTomTransactionStatus.fromInteger decides what 1 means.
                cardTransactionStorage.updateTransaction(transactionId, "", GpTomTransactionStatus.fromInteger(json.optInt("state", 1)).toDbValue());
            } catch (Exception e) {
                if (!(e instanceof HttpLoggedException)) {
                    HttpUtil.logError("Cannot create GP tom transaction", e, "gptom");
                }
                // Any failure here, including a 401, marks the row ERROR and ready, so
                // isAllTransactionFinal stops treating it as running, and CardTransactionSender is
                // queued to send it.
                cardTransactionStorage.updateTransaction(transactionId, e.getMessage() != null ? e.getMessage() : "", GpTomTransactionStatus.ERROR.toDbValue());
                cardTransactionStorage.updateSetReady(transactionId);
                CardTransactionSender.enqueueWork(context);
                Util.afterFailCardTransaction(receiptId);
                // isAuthorized is read after the failure, and a 401 has already removed the token
                // by then, so a refused token gives the login message.
                error(isAuthorized() ? "Cannot create the transaction" : "GP tom is disconnected, please log in again");
                return;
            }
            EventBus.getDefault().post(new Event(EventType.goPayTransactionChanged));
            // The receipt is watched only after the remote payment exists; ping wakes a checker
            // that went to sleep because nothing was left to poll.
            watchedReceipts.add(receiptId);
            getChecker(context).ping();
        }).start();
    }

    /**
     * Synchronized, so two payments finishing at the same moment still start only one checker
     * thread.
     */
    private synchronized ThreadChecker getChecker(Context context) {
        if (checker == null) {
            checker = new ThreadChecker(() -> checkTransactions(context));
            checker.start();
        }
        return checker;
    }

    /**
     * One polling round over the watched receipts. Returns true when nothing is left to poll, so
     * the checker sleeps until the next payment pings it.
     */
    private boolean checkTransactions(Context context) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        // Iteration over the concurrent key set is weakly consistent: a receipt added during a
        // round may be seen in this round or in the next one, and removing the current receipt is
        // allowed.
        for (ReceiptId receiptId : watchedReceipts) {
            for (CardTransaction transaction : cardTransactionStorage.getTransactions(receiptId)) {
                if (transaction.getSource() != TransactionSource.gpTom || isFinal(transaction.getStatus())) {
                    continue;
                }
                try {
                    checkTransaction(context, transaction);
                } catch (Exception e) {
                    Log.e("gptom", "Cannot check transaction " + transaction.getForeignTransactionId(), e);
                    // readResult clears the token on a 401, so this separates a refused token from
                    // network or parse errors; those leave the row unchanged to be retried next
                    // round.
                    if (!isAuthorized()) {
                        // The token was refused: the transaction cannot be followed any more.
                        cardTransactionStorage.updateTransaction(transaction.getForeignTransactionId(), "", GpTomTransactionStatus.ERROR.toDbValue());
                        cardTransactionStorage.updateSetReady(transaction.getForeignTransactionId());
                        Util.afterFailCardTransaction(receiptId);
                        error("GP tom is disconnected, please log in again");
                    }
                }
            }
            // Recomputed from storage after the row loop, so a receipt leaves the watch set once
            // every gpTom row is final, including rows just set to ERROR above.
            if (isAllTransactionFinal(receiptId)) {
                watchedReceipts.remove(receiptId);
            }
        }
        return watchedReceipts.isEmpty();
    }

    /**
     * Stores the new state; a final one also stores the record, marks the transaction ready and
     * updates the receipt.
     */
    private void checkTransaction(Context context, CardTransaction transaction) throws IOException, JSONException, HttpLoggedException {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        TransactionId transactionId = transaction.getForeignTransactionId();
        // The code is the cloud transactionId stored at creation, URL-encoded because it becomes a
        // path segment.
        JSONObject json = new JSONObject(get("/transactions/" + URLEncoder.encode(transaction.getTransactionCode(), "UTF-8"), GpTomSettings.getInstance().getToken()));
        // A reply without state passes null to fromInteger, which decides the result.
        GpTomTransactionStatus status = GpTomTransactionStatus.fromInteger(json.has("state") ? json.getInt("state") : null);
        // An unchanged state writes nothing and posts nothing, so repeated polls of a waiting
        // payment create no UI events.
        if (status.toDbValue().equals(transaction.getStatus())) {
            return;
        }
        cardTransactionStorage.updateTransaction(transactionId, "", status.toDbValue());
        if (!status.isFinal()) {
            EventBus.getDefault().post(new Event(EventType.goPayTransactionChanged));
            return;
        }

        GpTomTransactionRecord record = null;
        JSONObject result = json.optJSONObject("result");
        // A record is kept only for COMPLETED with a result object; any other final state leaves
        // record null and takes the failure branch below.
        if (status == GpTomTransactionStatus.COMPLETED && result != null) {
            record = GpTomTransactionRecord.fromJson(result);
            // Replaces the "{}" placeholder and keeps the same transaction code.
            cardTransactionStorage.updateTransactionJson(transactionId, record.toJson().toString(), transaction.getTransactionCode());
        }
        // Accepted and failed payments are both marked ready and queued for upload.
        cardTransactionStorage.updateSetReady(transactionId);
        CardTransactionSender.enqueueWork(context);

        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(transaction.getReceiptId());
        // Only an accepted record counts as paid; a COMPLETED state with any other result, or any
        // other final state, takes the failure branch.
        if (record != null && record.getResult() == GpTomTransactionResult.ACCEPTED) {
            // The payment and receipt updates run before ReceiptSender is queued and before
            // goPayPaymentDone is posted, so listeners of that event see the stored outcome.
            Util.afterSuccessfulCardTransactionUpdatePayment(context, receipt);
            Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), false);
            ReceiptSender.enqueueWork(context);
            EventBus.getDefault().post(new Event(EventType.goPayPaymentDone));
        } else {
            Util.afterFailCardTransaction(receipt.getReceiptId());
            EventBus.getDefault().post(new Event(EventType.goPayTransactionChanged));
        }
    }

    /**
     * An unreadable status counts as final, so it never blocks a new payment.
     */
    private static boolean isFinal(String status) {
        try {
            // A null or unknown stored status throws here; the catch turns that into true.
            return GpTomTransactionStatus.fromGpTomApiValue(status).isFinal();
        } catch (IllegalArgumentException | NullPointerException e) {
            return true;
        }
    }

    private void error(String message) {
        EventBus.getDefault().post(new Event(EventType.goPayTransactionError, message));
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    private String post(String path, Map<String, String> params, String token) throws IOException, HttpLoggedException {
        // The body is built before the connection so its exact byte count is known for
        // fixed-length streaming.
        byte[] body = HttpUtil.prepareParams(params);
        HttpURLConnection conn = openConnection(path, token);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Try-with-resources closes the output stream before readResult asks for the response.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        return readResult(conn, path);
    }

    private String get(String path, String token) throws IOException, HttpLoggedException {
        HttpURLConnection conn = openConnection(path, token);
        conn.setRequestMethod("GET");
        return readResult(conn, path);
    }

    private HttpURLConnection openConnection(String path, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(API_URL + path).openConnection();
        // Timeouts are in milliseconds: 15 s to connect and 30 s to read.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/json");
        // The API key header goes on every request, the login included; the bearer header is added
        // only when a token is passed, and authorize passes null.
        String apiKey = GpTomSettings.getInstance().getApiKey();
        if (apiKey != null) {
            conn.setRequestProperty("X-API-KEY", apiKey);
        }
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    /**
     * A refused token (401) is removed, so isAuthorized turns false. Every error is logged before
     * HttpLoggedException is thrown.
     */
    private String readResult(HttpURLConnection conn, String path) throws IOException, HttpLoggedException {
        try {
            int code = conn.getResponseCode();
            // Only 200 and 201 count as success; any other code, including other 2xx codes, is
            // treated as an error.
            if (code == 200 || code == 201) {
                return HttpUtil.readResultFromStream(conn.getInputStream());
            }
            if (code == 401) {
                GpTomSettings.getInstance().removeToken();
            }
            HttpUtil.logError("GP tom " + path + " " + code + " " + HttpUtil.processError(conn), null, "gptom");
            throw new HttpLoggedException();
        } finally {
            // Runs after the body is read or the error is logged, including when an exception is
            // thrown.
            conn.disconnect();
        }
    }
}
