/*
 * Connects the point-of-sale app to a cloud card-payment API: a device-code login, access tokens
 * cached and refreshed on demand, store and terminal lookup, and a background loop that creates a
 * payment request for a receipt, follows its status updates and records the outcome. Tokens and
 * settings live in per-company SharedPreferences that getSP resolves again on every call. Network
 * calls run on new threads, and results reach callers through the callback interfaces posted to
 * the main looper. Each card transaction is stored as NEW, then updated with every status and
 * serialized result, and closed through finalizeTransaction, which marks it ready and runs success
 * or failure handling for its receipt.
 */
package com.braredex.client.teya;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.foreground.BackgroundThreadForegroundService;
import com.braredex.client.gptom.HttpUtil;
import com.braredex.client.kiosk.KioskConnector;
import com.braredex.client.kiosk.RemoteOrderPaymentId;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;
import com.braredex.client.teya.connector.DeviceCodeResponse;
import com.braredex.client.teya.connector.Money;
import com.braredex.client.teya.connector.NewPaymentRequest;
import com.braredex.client.teya.connector.ProgressStatus;
import com.braredex.client.teya.connector.RefreshTokenException;
import com.braredex.client.teya.connector.Store;
import com.braredex.client.teya.connector.Terminal;
import com.braredex.client.teya.connector.TeyaConnector;
import com.braredex.client.teya.connector.TeyaPaymentResult;
import com.braredex.client.teya.connector.TeyaPaymentStatus;
import com.braredex.client.teya.connector.TeyaRequestRejectedException;
import com.braredex.client.teya.connector.TokenPollResult;
import com.braredex.client.teya.connector.TokenResponse;
import com.braredex.client.teya.connector.TransactionType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;

public class TeyaClient {

    /**
     * The current company ID is appended to this prefix in getSP, so each company keeps its own
     * tokens, store, terminal and flags.
     */
    private static final String PREFS_NAME_BY_COMPANY = "TeyaStorage_";
    private static final String CLOUD_ENABLED = "cloudEnabled";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String ACCESS_TOKEN_EXPIRES_IN = "accessTokenExpiresIn";
    private static final String ACCESS_TOKEN_CREATED_AT = "accessTokenCreatedAt";
    private static final String STORE_ID = "storeId";
    private static final String TIP = "tip";
    private static final String TERMINAL_ID = "terminalId";
    private static final String TERMINAL_SERIAL_NUMBER = "terminalSerialNumber";

    /**
     * Eager singleton with no instance fields; all state sits in SharedPreferences, so the
     * instance mainly gives getAccessToken a shared lock.
     */
    private static final TeyaClient instance = new TeyaClient();

    private TeyaClient() {
    }

    public static TeyaClient getInstance() {
        return instance;
    }

    /**
     * Receives the device-code details that the user needs in order to approve the login; it is
     * run on the main thread.
     */
    public interface AfterConnectionInfoCreated {
        void onAfterConnectionInfoCreated(DeviceCodeResponse info);
    }

    public interface AfterSuccess {
        void onSuccess(TokenResponse token);
    }

    public interface OnError {
        void onError(String error);
    }

    /**
     * Asks for a device code, posts it to the caller, then polls for a token at the server-given
     * interval until it succeeds, hits a final error or passes the expiry time. Example: expiresIn
     * 600 and interval 5 mean a poll about every 5 s until 600 s have passed. The token goes to
     * afterSuccess and is not stored here.
     */
    public void startAuthorizationFlow(AfterConnectionInfoCreated afterConnectionInfoCreated, AfterSuccess afterSuccess, OnError onError) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                DeviceCodeResponse deviceCodeResponse = TeyaConnector.getInstance().requestDeviceCode();
                handler.post(() -> afterConnectionInfoCreated.onAfterConnectionInfoCreated(deviceCodeResponse));

                long startedMs = System.currentTimeMillis();
                // Seconds are turned into milliseconds, and the 1000L literal makes the product a
                // long.
                long timeoutMs = deviceCodeResponse.getExpiresIn() * 1000L;

                while (true) {
                    try {
                        Thread.sleep(deviceCodeResponse.getInterval() * 1000L);
                    } catch (InterruptedException e) {
                        // An interrupted wait ends the flow without calling any callback.
                        return;
                    }
                    // The expiry is checked after each sleep and before each poll, so no poll is
                    // sent once the code has expired.
                    if (System.currentTimeMillis() - startedMs > timeoutMs) {
                        handler.post(() -> onError.onError("QR code is no longer valid"));
                        return;
                    }
                    TokenPollResult poll = TeyaConnector.getInstance().pollForToken(deviceCodeResponse.getDeviceCode());
                    if (poll.isSuccess()) {
                        handler.post(() -> afterSuccess.onSuccess(poll.getToken()));
                        return;
                    } else if (poll.getError().isFinalState()) {
                        handler.post(() -> onError.onError(poll.getErrorDescription()));
                        return;
                    }
                }
            } catch (IOException e) {
                // An IOException from the device-code request or from any poll ends the flow
                // through onError.
                handler.post(() -> onError.onError(e.getMessage()));
            }
        }).start();
    }

    /**
     * Forgets the connection: the cached access token is cleared at once on the calling thread,
     * then a background thread revokes the refresh token and wipes the enabled flag, refresh
     * token, store and terminal. afterSuccess is posted even when the revoke fails.
     */
    public void disconnect(Runnable afterSuccess) {
        // Read before the background thread sets the refresh token to null, so the revoke call
        // still has it.
        String refreshToken = getRefreshToken();
        Handler handler = new Handler(Looper.getMainLooper());
        clearAccessToken();
        new Thread(() -> {
            if (refreshToken != null) {
                try {
                    TeyaConnector.getInstance().revokeToken(refreshToken);
                } catch (IOException e) {
                    // ignore
                }
            }
            setEnabled(false);
            setRefreshToken(null);
            setStoreId(null);
            setTerminal(null, null);
            handler.post(afterSuccess);
        }).start();
    }

    /**
     * Returns the cached access token while it is still fresh, or else trades the stored refresh
     * token for a new pair and caches it. The method is synchronized on the singleton, so the
     * payment loop and the order-cancel watcher cannot refresh at the same time and race on the
     * rotated refresh token.
     */
    private synchronized String getAccessToken() throws IOException, RefreshTokenException {
        String accessToken = getSP().getString(ACCESS_TOKEN, null);
        long expiresIn = getSP().getLong(ACCESS_TOKEN_EXPIRES_IN, 0);
        long createdAt = getSP().getLong(ACCESS_TOKEN_CREATED_AT, 0);
        // A token is reused until 300 s before it expires. Example: expiresIn 3600 and createdAt T
        // give reuse up to T + 3300 s. With keys missing, both values default to 0, the test fails
        // and a refresh follows.
        if (accessToken != null && createdAt + (expiresIn - 300) * 1000L >= System.currentTimeMillis()) { // 5 min gap
            return accessToken;
        }
        TokenResponse tokenResponse = TeyaConnector.getInstance().refreshToken(getRefreshToken());
        // The new refresh token is saved first; apply updates the in-memory values at once and
        // writes to disk later.
        setRefreshToken(tokenResponse.getRefreshToken());
        setAccessToken(tokenResponse.getAccessToken(), tokenResponse.getExpiresIn(), System.currentTimeMillis());
        return tokenResponse.getAccessToken();
    }

    /**
     * expiresIn is in seconds and createdAt in epoch milliseconds; getAccessToken combines the
     * two.
     */
    private static void setAccessToken(String accessToken, int expiresIn, long createdAt) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(ACCESS_TOKEN, accessToken);
        editor.putLong(ACCESS_TOKEN_EXPIRES_IN, expiresIn);
        editor.putLong(ACCESS_TOKEN_CREATED_AT, createdAt);
        editor.apply();
    }

    /**
     * With these keys removed, the next getAccessToken call must refresh.
     */
    private static void clearAccessToken() {
        SharedPreferences.Editor editor = getSP().edit();
        editor.remove(ACCESS_TOKEN);
        editor.remove(ACCESS_TOKEN_EXPIRES_IN);
        editor.remove(ACCESS_TOKEN_CREATED_AT);
        editor.apply();
    }

    public interface AfterStoresLoaded {
        void onStoresLoaded(List<Store> stores);
    }

    /**
     * Loads the stores on a new thread; a refresh failure is reported as a disconnected state and
     * not as a plain network error.
     */
    public void loadStores(AfterStoresLoaded afterStoresLoaded, OnError onError) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<Store> stores = TeyaConnector.getInstance().retrieveStores(getAccessToken());
                handler.post(() -> afterStoresLoaded.onStoresLoaded(stores));
            } catch (IOException e) {
                handler.post(() -> onError.onError(e.getMessage()));
            } catch (RefreshTokenException e) {
                handler.post(() -> onError.onError("Teya is disconnected. Please connect it. " + e.getMessage()));
            }
        }).start();
    }

    public interface AfterTerminalsLoaded {
        void onTerminalsLoaded(List<Terminal> terminals);
    }

    /**
     * Loads the terminals of the given store the same way; choosing one is left to the caller
     * through setTerminal.
     */
    public void loadTerminals(String storeId, AfterTerminalsLoaded afterTerminalsLoaded, OnError onError) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<Terminal> terminals = TeyaConnector.getInstance().retrieveTerminals(getAccessToken(), storeId);
                handler.post(() -> afterTerminalsLoaded.onTerminalsLoaded(terminals));
            } catch (IOException e) {
                handler.post(() -> onError.onError(e.getMessage()));
            } catch (RefreshTokenException e) {
                handler.post(() -> onError.onError("Teya is disconnected. Please connect it. " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Cancels the remote payment request behind the receipt's first unfinished transaction. Only
     * the remote request is cancelled here; local status is not changed. Failures are shown as
     * toasts.
     */
    public void cancelTransaction(Context context, ReceiptId receiptId) {
        CardTransaction transaction = findPendingTransaction(receiptId);
        if (transaction == null) {
            return;
        }
        if (!TeyaPaymentStatus.fromApi(transaction.getStatus()).isFinal()) {
            // Without stored JSON no payment result was ever saved, so there is no remote request
            // ID to cancel.
            if (transaction.getJsonData() == null || transaction.getJsonData().isEmpty()) {
                // skip
            } else {
                try {
                    TeyaTransaction teyaTransaction = TeyaTransaction.deserialize(transaction.getJsonData());
                    // The network call runs on its own thread, because this method may be called
                    // from the main thread.
                    new Thread(() -> {
                        try {
                            TeyaConnector.getInstance().cancelPaymentRequest(getAccessToken(), teyaTransaction.getPaymentResult().getPaymentRequestId());
                        } catch (IOException e) {
                            alert(context, e.getMessage());
                        } catch (RefreshTokenException e) {
                            alert(context, "Teya is disconnected. Please connect it. " + e.getMessage());
                        }
                    }).start();
                } catch (JSONException e) {
                    // jsonData is in wrong format, skip
                }
            }
        }
    }

    /**
     * Returns the first transaction of the receipt whose status is not final, whatever its source,
     * or null when there is none.
     */
    private CardTransaction findPendingTransaction(ReceiptId receiptId) {
        for (CardTransaction transaction : PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId)) {
            if (!TeyaPaymentStatus.fromApi(transaction.getStatus()).isFinal()) {
                return transaction;
            }
        }
        return null;
    }

    /**
     * Loads the receipt, works out its card total from the items and hands both to the foreground
     * service, which runs the payment away from the UI.
     */
    public void goTeya(Context context, ReceiptId receiptId, RemoteOrderPaymentId remoteOrderPaymentId) {
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        BigDecimal total = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
        BackgroundThreadForegroundService.startService(
                context,
                BackgroundThreadForegroundService.Type.teyaCloud,
                receiptId, total, remoteOrderPaymentId);
    }

    /**
     * Blocking worker in two phases. It first goes over the last five receipts to settle cloud
     * transactions left unfinished, then creates and follows a new payment for receiptId. It
     * sleeps and waits on network calls, so it must not run on the main thread.
     */
    public void startBackgroundTransaction(Context context, ReceiptId receiptId, BigDecimal total, RemoteOrderPaymentId remoteOrderPaymentId) {
        try {
            CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();

            try {
                // Only the first transaction of each receipt is checked. Any exception in this
                // phase is logged and ends the recovery pass, but the new payment still goes
                // ahead.
                for (Receipt recentReceipt : PosApplication.get().getDbStorage().getReceiptStorage().getLastReceipts(5)) {
                    List<CardTransaction> userTransactions = cardTransactionStorage.getTransactions(recentReceipt.getReceiptId());
                    if (!userTransactions.isEmpty()) { // has transaction
                        CardTransaction pendingTransaction = userTransactions.get(0);
                        if (pendingTransaction.getSource() != TransactionSource.teyaCloud) {
                            continue;
                        }
                        if (TeyaPaymentStatus.fromApi(pendingTransaction.getStatus()).isFinal()) {
                            continue;
                        }
                        // A pending transaction older than STALE_TRANSACTION_MINUTES is marked
                        // FAILED and finalized without asking the server.
                        if (pendingTransaction.getCreated().isBefore(LocalDateTime.now().minusMinutes(STALE_TRANSACTION_MINUTES))) {
                            cardTransactionStorage.updateTransaction(pendingTransaction.getForeignTransactionId(), "", TeyaPaymentStatus.FAILED.toApiValue());
                            finalizeTransaction(context, pendingTransaction.getForeignTransactionId(), null, recentReceipt);
                            continue;
                        }
                        if (pendingTransaction.getJsonData() == null || pendingTransaction.getJsonData().isEmpty()) {
                            continue;
                        }
                        // For a newer pending transaction, the request is rebuilt from the stored
                        // requested amount and sent again under the transaction's original ID, and
                        // the returned status replaces the local one.
                        TeyaTransaction teyaTransaction = TeyaTransaction.deserialize(pendingTransaction.getJsonData());
                        long requestedAmount = teyaTransaction.getPaymentResult().getRequestedAmount().getAmount();
                        // Minor units become a two-decimal amount, e.g. 1250 gives 12.50; dividing
                        // by 100 at scale 2 is exact, so the rounding mode never applies.
                        BigDecimal bigDecimalTotal = new BigDecimal(requestedAmount).divide(new BigDecimal("100"), 2, RoundingMode.HALF_DOWN);
                        NewPaymentRequest paymentRequest = createPaymentRequest(recentReceipt, bigDecimalTotal, recentReceipt.getCurrency());
                        TeyaPaymentResult paymentResult;
                        try {
                            paymentResult = TeyaConnector.getInstance().createPaymentRequest(getAccessToken(), paymentRequest, pendingTransaction.getForeignTransactionId().toString());
                        } catch (TeyaRequestRejectedException e) {
                            cardTransactionStorage.updateTransaction(pendingTransaction.getForeignTransactionId(), "", TeyaPaymentStatus.FAILED.toApiValue());
                            finalizeTransaction(context, pendingTransaction.getForeignTransactionId(), null, recentReceipt);
                            continue;
                        }
                        // With a null result the transaction stays pending, and a later call will
                        // look at it again.
                        if (paymentResult == null) {
                            continue;
                        }
                        cardTransactionStorage.updateTransaction(pendingTransaction.getForeignTransactionId(), "", paymentResult.getStatus().toApiValue());
                        try {
                            cardTransactionStorage.updateTransactionJson(pendingTransaction.getForeignTransactionId(),
                                    new TeyaTransaction(paymentResult).serialize(),
                                    "");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // Results that are not final are stored but not followed here, as no
                        // subscription is opened during recovery.
                        if (paymentResult.getStatus().isFinal()) {
                            finalizeTransaction(context, pendingTransaction.getForeignTransactionId(), new TeyaTransaction(paymentResult), recentReceipt);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("teya", ex.getMessage(), ex);
            }

            // A null receiptId means the call only runs the recovery pass.
            if (receiptId == null) {
                return;
            }
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
            // A receipt whose payment type is already CARD gets no new transaction.
            if (receipt.getPaymentType() == PaymentType.CARD) {
                return;
            }
            // The random transaction ID is stored as NEW before any network call, so every failure
            // path below has a record to mark FAILED.
            TransactionId transactionId = TransactionId.fromUUID(UUID.randomUUID());
            cardTransactionStorage.createTransaction(transactionId, receiptId, TransactionSource.teyaCloud);
            cardTransactionStorage.updateTransaction(transactionId, "", TeyaPaymentStatus.NEW.toApiValue());
            // Without a selected store and terminal the payment fails at once with a localized
            // message.
            if (isBlank(getStoreId()) || isBlank(getTerminalId())) {
                failTransaction(context, transactionId, receipt, context.getString(R.string.teya_terminal_not_selected));
                return;
            }
            NewPaymentRequest paymentRequest = createPaymentRequest(receipt, total, receipt.getCurrency());
            // Shared by the loop, the update listener and the order-cancel watcher; a final
            // status, a hard error or an interrupt sets it false, and that stops all three.
            AtomicBoolean active = new AtomicBoolean(true);
            // Overall limit of 240 s, checked only between iterations, so a blocking subscription
            // can run past it.
            Instant endAt = Instant.now().plusSeconds(60 * 4);
            String paymentId = null;
            // Pause between iterations: 2000 ms normally and 3000 ms after a network error while
            // creating the request.
            int countdownMs = 2000;
            while (Instant.now().isBefore(endAt) && active.get()) {
                // The request is created only until a payment ID is known; after that each
                // iteration only subscribes.
                if (paymentId == null) {
                    TeyaPaymentResult paymentResult = null;
                    try {
                        paymentResult = TeyaConnector.getInstance().createPaymentRequest(getAccessToken(), paymentRequest, transactionId.toString());
                    } catch (TeyaRequestRejectedException rejectedException) {
                        failTransaction(context, transactionId, receipt, "Teya: " + rejectedException.getMessage());
                        active.set(false);
                        break;
                    } catch (IOException | RefreshTokenException e) {
                        // A network error leaves paymentId null, so the create call is retried on
                        // the next iteration; a token refresh failure ends the payment.
                        if (e instanceof IOException) {
                            countdownMs = 3000;
                        } else {
                            processError(context, transactionId, receipt, e);
                            active.set(false);
                            break;
                        }
                    }
                    if (paymentResult != null) {
                        cardTransactionStorage.updateTransaction(transactionId, "", paymentResult.getStatus().toApiValue());
                        try {
                            cardTransactionStorage.updateTransactionJson(
                                    transactionId,
                                    new TeyaTransaction(paymentResult).serialize(),
                                    ""
                            );
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // A status that is already final when the request is created skips the
                        // subscription.
                        if (paymentResult.getStatus().isFinal()) {
                            finalizeTransaction(context, transactionId, new TeyaTransaction(paymentResult), receipt);
                            finished(null);
                            active.set(false);
                            break;
                        }
                        paymentId = paymentResult.getPaymentRequestId();
                        countdownMs = 2000; // reset countdown
                    }
                }
                // When the subscription returns while the payment is still active, the loop sleeps
                // and subscribes again with the same payment ID.
                if (paymentId != null) {
                    Thread watchKioskCancel = null;
                    if (remoteOrderPaymentId != null) {
                        // paymentId is reassigned in the loop, so the lambda needs an effectively
                        // final copy.
                        String paymentIdCopy = paymentId;
                        AtomicBoolean activeCopy = active;
                        // The watcher runs only for remote orders and is interrupted in the
                        // finally block once the subscription returns.
                        watchKioskCancel = new Thread(() -> watchKioskCancel(remoteOrderPaymentId, paymentIdCopy, activeCopy));
                        watchKioskCancel.start();
                    }
                    try {
                        TeyaConnector.getInstance().subscribeToTransactionUpdates(getAccessToken(), paymentId, new TeyaConnector.TransactionUpdateListener() {
                            @Override
                            public void onFullUpdate(TeyaPaymentResult update) {
                                // Every full update overwrites the stored status and JSON, so
                                // storage always holds the latest result.
                                cardTransactionStorage.updateTransaction(transactionId, "", update.getStatus().toApiValue());
                                TeyaTransaction teyaTransaction = new TeyaTransaction(update);
                                try {
                                    cardTransactionStorage.updateTransactionJson(transactionId, teyaTransaction.serialize(), "");
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                if (update.getStatus().isFinal()) {
                                    finalizeTransaction(context, transactionId, teyaTransaction, receipt);
                                    finished(null);
                                    active.set(false);
                                }
                            }

                            @Override
                            public void onProgressUpdate(ProgressStatus status, String messages) {
                                // Progress steps are only broadcast to the UI and are not stored.
                                EventBus.getDefault().post(new Event(EventType.teyaStatusUpdate, status.toApi()));
                            }
                        });
                    } catch (RefreshTokenException e) {
                        processError(context, transactionId, receipt, e);
                        active.set(false);
                        break;
                    } catch (Exception e) {
                        alert(context, e.getMessage());
                    } finally {
                        if (watchKioskCancel != null) {
                            watchKioskCancel.interrupt();
                        }
                    }
                }

                if (active.get()) {
                    try {
                        Thread.sleep(countdownMs);
                    } catch (InterruptedException e) {
                        active.set(false);
                        break;
                    }
                }
            }

            // Both senders are queued however the loop ended, including on timeout, when the
            // transaction stays unfinished for a later recovery pass.
            ReceiptSender.enqueueWork(context);
            CardTransactionSender.enqueueWork(context);
        } catch (Exception ex) {
            alert(context, ex.getMessage());
        }
    }

    // kill switch for kiosk orders
    private void watchKioskCancel(RemoteOrderPaymentId remoteOrderPaymentId, String paymentId, AtomicBoolean active) {
        // Every 2 s while the payment is active, asks whether the remote order was cancelled; if
        // so, it cancels the payment request once and exits. Errors are logged and polling goes
        // on. An interrupt ends it quietly.
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        while (active.get()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (KioskConnector.isRemoteOrderCancelled(apiKey, remoteOrderPaymentId)) {
                    TeyaConnector.getInstance().cancelPaymentRequest(getAccessToken(), paymentId);
                    break;
                }
            } catch (Exception ex) {
                HttpUtil.logError("Cannot cancel Teya transaction", ex, "teya");
            }
        }
    }

    /**
     * Age in minutes after which the recovery pass gives up on a pending transaction.
     */
    private static final int STALE_TRANSACTION_MINUTES = 10;

    /**
     * Builds a full SALE request for the saved store and terminal, with the two receipt codes as
     * reference text.
     */
    private NewPaymentRequest createPaymentRequest(Receipt receipt, BigDecimal total, Currency currency) {
        // The amount becomes minor units, and longValue drops any extra fraction, e.g. 12.345
        // gives 1234; the currency is sent as its ISO code.
        Money amount = new Money(total.multiply(new BigDecimal("100")).longValue(), currency.getCurrencyCode(), null);
        return new NewPaymentRequest(
                getStoreId(),
                getTerminalId(),
                amount,
                TransactionType.SALE,
                receipt.getCode1() + "_" + receipt.getCode2(),
                receipt.getCode1(),
                null, null,
                com.braredex.client.teya.connector.PaymentType.FULL
        );
    }

    /**
     * Turns a token refresh failure into the localized disconnected message and fails the
     * transaction.
     */
    private void processError(Context context, TransactionId transactionId, Receipt receipt, Exception e) {
        failTransaction(context, transactionId, receipt, context.getString(R.string.teya_disconnected_reconnect, e.getMessage()));
    }

    /**
     * Order matters: the status is set to FAILED, then finalizeTransaction runs the failure path
     * because the transaction is null, then the UI is told, with the message.
     */
    private void failTransaction(Context context, TransactionId transactionId, Receipt receipt, String message) {
        PosApplication.get().getDbStorage().getCardTransactionStorage().updateTransaction(transactionId, "", TeyaPaymentStatus.FAILED.toApiValue());
        finalizeTransaction(context, transactionId, null, receipt);
        finished(message);
    }

    private static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Tells listeners the payment flow ended; a null message means no error text, as after a final
     * status.
     */
    private void finished(String message) {
        EventBus.getDefault().post(new Event(EventType.teyaPaymentDone, message));
    }

    /**
     * Marks the transaction ready, then runs success handling only for a SUCCESSFUL result. A null
     * transaction or any other final status, such as a cancellation, takes the failure path.
     */
    private void finalizeTransaction(Context context, TransactionId transactionId, TeyaTransaction transaction, Receipt receipt) {
        PosApplication.get().getDbStorage().getCardTransactionStorage().updateSetReady(transactionId);
        if (transaction != null && transaction.getPaymentResult().getStatus() == TeyaPaymentStatus.SUCCESSFUL) {
            Util.afterSuccessfulCardTransactionUpdatePayment(context, receipt);
            Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), false);
            // Add receipt to the queue and send it to the server
            ReceiptSender.enqueueWork(context);
            CardTransactionSender.enqueueWork(context);
        } else {
            Util.afterFailCardTransaction(receipt.getReceiptId());
        }
    }

    /**
     * Posts to the main looper because toasts must be shown there; a null message, such as from an
     * exception without one, shows nothing.
     */
    private void alert(Context context, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getStoreId() {
        return getSP().getString(STORE_ID, null);
    }

    public static void setStoreId(String storeId) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(STORE_ID, storeId);
        editor.apply();
    }

    /**
     * Tip flag, stored here but not read elsewhere in this class.
     */
    public static boolean isTip() {
        return getSP().getBoolean(TIP, false);
    }

    public static void setTip(boolean tip) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putBoolean(TIP, tip);
        editor.apply();
    }

    public static String getTerminalId() {
        return getSP().getString(TERMINAL_ID, null);
    }

    public static String getTerminalSerialNumber() {
        return getSP().getString(TERMINAL_SERIAL_NUMBER, null);
    }

    /**
     * Sets both terminal values together; disconnect passes nulls to clear them.
     */
    public static void setTerminal(String terminalId, String terminalSerialNumber) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(TERMINAL_ID, terminalId);
        editor.putString(TERMINAL_SERIAL_NUMBER, terminalSerialNumber);
        editor.apply();
    }

    /**
     * Nothing in this class sets the flag to true; disconnect turns it off.
     */
    public static boolean isEnabled() {
        return getSP().getBoolean(CLOUD_ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putBoolean(CLOUD_ENABLED, enabled);
        editor.apply();
    }

    public static String getRefreshToken() {
        return getSP().getString(REFRESH_TOKEN, null);
    }

    public static void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(REFRESH_TOKEN, refreshToken);
        editor.apply();
    }

    /**
     * Resolved on every call, so a change of company switches to other tokens and settings right
     * away.
     */
    private static SharedPreferences getSP() {
        String companyId = PosApplication.get().getSettingsStorage().getCompanyId().getId().toString();
        return PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME_BY_COMPANY + companyId, Context.MODE_PRIVATE);
    }

}
