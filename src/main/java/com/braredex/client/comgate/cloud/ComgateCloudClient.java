/*
 * Runs a card payment for a receipt through the payment gateway's cloud terminal API and records
 * its progress in local card transaction storage. goComgate only hands the receipt to a foreground
 * service, while processCardPayment does the blocking work. That work reuses or re-checks an
 * earlier transaction for the receipt, otherwise creates a new one, starts the terminal payment
 * and polls it until a final state or a time limit. Each reported outcome goes through finished,
 * which marks failures on the receipt and posts a comgatePaymentDone event whose payload is the
 * error text or null. Credentials and the enabled flag live in per-company shared preferences read
 * by the static accessors.
 */
package com.braredex.client.comgate.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.foreground.BackgroundThreadForegroundService;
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
import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.threeten.bp.Instant;

public class ComgateCloudClient {
    /**
     * Eagerly created single instance; the class has no mutable fields, so all payment state lives
     * in the database and in preferences.
     */
    private static final ComgateCloudClient instance = new ComgateCloudClient();
    /**
     * Joined with the company id in getSP to name the preferences file.
     */
    private static final String PREFS_NAME_BY_COMPANY = "COMGATEStorage_";
    private static final String COMGATE_CLOUD_ENABLED = "COMGATE_CLOUD_ENABLED";
    private static final String COMGATE_MERCHANT = "COMGATE_MERCHANT";
    private static final String COMGATE_SECRET = "COMGATE_SECRET";

    private ComgateCloudClient() {
    }

    public static ComgateCloudClient getInstance() {
        return instance;
    }

    /**
     * Starts the foreground service with the comgateCloud type and the receipt id and returns at
     * once; the result reaches the UI only through the comgatePaymentDone event posted by
     * finished.
     */
    public void goComgate(Context context, ReceiptId receiptId) {
        BackgroundThreadForegroundService.startService(context, BackgroundThreadForegroundService.Type.comgateCloud, receiptId);
    }

    /**
     * A failure is recognised either by a non-null error or, when error is null, by the stored
     * transaction having ended in a final state other than PAID. In both cases the receipt is
     * marked as failed before the event goes out, so a listener that reads storage sees the
     * updated state.
     */
    private void finished(String error, ReceiptId receiptId) {
        if (error != null || isFinalError(receiptId)) {
            Util.afterFailCardTransaction(receiptId);
        }
        EventBus.getDefault().post(new Event(EventType.comgatePaymentDone, error));
    }

    /**
     * Looks only at the first transaction storage returns for the receipt; with none stored the
     * answer is false.
     */
    private boolean isFinalError(ReceiptId receiptId) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        List<CardTransaction> existingTransactions = cardTransactionStorage.getTransactions(receiptId);
        if (!existingTransactions.isEmpty()) {
            CardTransaction existingTransaction = existingTransactions.get(0);
            ComgateCloudTransactionState existingState = ComgateCloudTransactionState.fromApi(existingTransaction.getStatus());
            if (existingState.isFinalState() && existingState != ComgateCloudTransactionState.PAID) {
                return true;
            }
        }
        return false;
    }


    public interface OnTestTerminalFinished {
        void onResult(String result);
    }


    /**
     * Runs the status request on a new thread, since network calls are not allowed on the main
     * thread, and posts exactly one of the two callbacks back to the main looper so they can touch
     * views.
     */
    public void testTerminalStatus(OnTestTerminalFinished result, OnTestTerminalFinished error) {
        Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            String merchant = getComgateMerchant();
            String secret = getComgateSecret();
            final String status;
            try {
                status = ComgateCloudConnector.getTerminalStatus(merchant, secret);
            } catch (IOException e) {
                handler.post(() -> {
                    error.onResult(e.getMessage());
                });
                return;
            }
            handler.post(() -> {
                result.onResult(status);
            });
        });
        thread.start();
    }


        /**
         * Blocking: it makes network calls and sleeps, so it must run off the main thread. Every
         * path calls finished exactly once, except the return on an interrupted sleep.
         */
        public void processCardPayment(Context context, ReceiptId receiptId) {
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

            CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
            List<CardTransaction> existingTransactions = cardTransactionStorage.getTransactions(receiptId);

            // An earlier attempt decides what happens next: a non-final one is re-queried, a PAID
            // one ends at once, and any other final state, such as ERROR, falls through to a fresh
            // transaction, which is how Try again retries.
            if (!existingTransactions.isEmpty()) {
                CardTransaction existingTransaction = existingTransactions.get(0);
                ComgateCloudTransactionState existingState = ComgateCloudTransactionState.fromApi(existingTransaction.getStatus());

                if (!existingState.isFinalState()) {
                    ComgateCloudTransaction comgateCloudTransaction;
                    try {
                        comgateCloudTransaction = ComgateCloudConnector.getTransactionInfo(getComgateMerchant(), getComgateSecret(), existingTransaction.getTransactionCode());
                    } catch (IOException e) {
                        finished("Cannot get transaction info " + e.getMessage(), receiptId);
                        return;
                    }
                    // Stores the fresh remote state under the old transaction's id; if it is still
                    // not final, the code below starts a new transaction rather than waiting on
                    // the old one.
                    cardTransactionStorage.updateTransaction(existingTransaction.getForeignTransactionId(), comgateCloudTransaction.getMessage(), comgateCloudTransaction.getState().toApiValue());

                    if (comgateCloudTransaction.getState().isFinalState()) {
                        finalizeTransaction(context, existingTransaction.getForeignTransactionId(), comgateCloudTransaction, receipt);

                        finished(null, receiptId);

                        return;
                    }
                } else {
                    if (existingState == ComgateCloudTransactionState.PAID) {
                        finished(null, receiptId);
                        return;
                    }
                }
            }

            // A new local id for each attempt; the gateway's own id is attached later through
            // updateTransactionJson.
            TransactionId transactionId = TransactionId.fromUUID(UUID.randomUUID());
            try {
                cardTransactionStorage.createTransaction(transactionId, receiptId, TransactionSource.comgateCloud);
            } catch (DbInsertException e) {
                finished("Storage error", receiptId);
                return;
            }

            BigDecimal amount = receipt.getAmount();
            Currency currency = receipt.getCurrency();

            // The reference is the two receipt codes concatenated without a separator.
            String reference = receipt.getCode1() + receipt.getCode2();

            ComgateCloudConnector.StartTransactionResult result;
            try {
                result = ComgateCloudConnector.startTransaction(getComgateMerchant(), getComgateSecret(), amount, currency.getCurrencyCode(), reference);
                // The row is marked PENDING and given the remote id before success is checked. A
                // rejected start therefore still leaves a row, which is overwritten as ERROR just
                // below.
                cardTransactionStorage.updateTransaction(transactionId, "", ComgateCloudTransactionState.PENDING.toApiValue());
                cardTransactionStorage.updateTransactionJson(transactionId, "{}", result.getTransactionId());

                if (!result.isSuccess()) {
                    cardTransactionStorage.updateTransaction(transactionId, result.getMessage(), ComgateCloudTransactionState.ERROR.toApiValue());
                    finished(result.getMessage(), receiptId);
                    return;
                }
            } catch (IOException e) {
                cardTransactionStorage.updateTransaction(transactionId, e.getMessage(), ComgateCloudTransactionState.ERROR.toApiValue());
                finished(e.getMessage(), receiptId);
                return;
            }

            // Poll the terminal payment until it reaches a final state or the time runs out
            Instant expire = Instant.now().plusSeconds(180);
            // Set when any final state is reached, PAID or not; only then is the timeout branch
            // below skipped.
            boolean isPaid = false;
            // Pause between polls in milliseconds: at 2000 ms the 180-second window allows about
            // 90 polls. After the first failed request it is 6000 ms for the rest of the loop.
            long timeout = 2000;
            // Holds the last successful response; a failed request leaves it unchanged, so that
            // same response is stored again on that round.
            ComgateCloudTransaction comgateCloudTransaction = null;
            while (Instant.now().isBefore(expire)) {
                try {
                    comgateCloudTransaction = ComgateCloudConnector.getTransactionInfo(getComgateMerchant(), getComgateSecret(), result.getTransactionId());
                } catch (IOException e) {
                    timeout = 6000;
                }

                if (comgateCloudTransaction != null && comgateCloudTransaction.isSuccessData()) {
                    cardTransactionStorage.updateTransaction(transactionId, comgateCloudTransaction.getMessage(), comgateCloudTransaction.getState().toApiValue());
                    if (comgateCloudTransaction.getState().isFinalState()) {
                        isPaid = true;

                        finalizeTransaction(context, transactionId, comgateCloudTransaction, receipt);

                        finished(null, receiptId);

                        break;
                    }
                }

                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    return;
                }
            }

            // Time ran out without a final state: the row is marked ERROR with the last gateway
            // message, or N/A when no poll ever succeeded.
            if (!isPaid) {
                String message;
                if (comgateCloudTransaction != null) {
                    message = comgateCloudTransaction.getMessage();
                } else {
                    message = "N/A";
                }
                cardTransactionStorage.updateTransaction(transactionId, message, ComgateCloudTransactionState.ERROR.toApiValue());
                finished(message, receiptId);
                return;
            }

        // Reached only after polling saw a final state; queues the receipt and card transaction
        // senders.
        ReceiptSender.enqueueWork(context);
        CardTransactionSender.enqueueWork(context);
    }

    /**
     * Saves the serialized response and the remote id, then marks the row ready. For PAID only, it
     * also runs the receipt's payment-success steps and queues both senders. A JSONException from
     * serialization is rethrown unchecked, which ends the calling flow before finished runs.
     */
    private void finalizeTransaction(Context context, TransactionId transactionId, ComgateCloudTransaction comgateCloudTransaction, Receipt receipt) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();

        try {
            cardTransactionStorage.updateTransactionJson(transactionId, comgateCloudTransaction.serialize(), comgateCloudTransaction.getTransactionId());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        cardTransactionStorage.updateSetReady(transactionId);

        if (comgateCloudTransaction.getState() == ComgateCloudTransactionState.PAID) {
            Util.afterSuccessfulCardTransactionUpdatePayment(context, receipt);

            Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), false);
            ReceiptSender.enqueueWork(context);
            CardTransactionSender.enqueueWork(context);
        }
    }

    /**
     * False until the settings screen saves a value for the current company.
     */
    public static boolean isEnabled() {
        SharedPreferences sp = getSP();
        return sp.getBoolean(COMGATE_CLOUD_ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        SharedPreferences sp = getSP();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(COMGATE_CLOUD_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Empty string when nothing has been saved for the current company; getComgateSecret behaves
     * the same way.
     */
    public static String getComgateMerchant() {
        SharedPreferences sp = getSP();
        return sp.getString(COMGATE_MERCHANT, "");
    }

    public static String getComgateSecret() {
        SharedPreferences sp = getSP();
        return sp.getString(COMGATE_SECRET, "");
    }
    public static void setComgateMerchant(String token) {
        SharedPreferences sp = getSP();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(COMGATE_MERCHANT, token);
        editor.apply();
    }

    public static void setComgateSecret(String code) {
        SharedPreferences sp = getSP();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(COMGATE_SECRET, code);
        editor.apply();
    }


    /**
     * One preferences file per company id, so switching company switches credentials and the
     * enabled flag.
     */
    private static SharedPreferences getSP() {
        String companyIdStr = PosApplication.get().getSettingsStorage().getCompanyId().getId().toString();
        return PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME_BY_COMPANY + companyIdStr, Context.MODE_PRIVATE);
    }
}
