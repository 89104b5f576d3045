/*
 * Runs a card payment through a cloud payment API for a stored receipt and keeps a local
 * card-transaction record in step with the remote state. processCardPayment first settles leftover
 * transactions of recent receipts. It then either reuses a finished transaction or creates, starts
 * and polls a new one until it reaches a final state or times out. In the failure paths it aborts
 * the transaction and checks once more. finalizeTransaction stores the final transaction and
 * applies the success or failure handling to the receipt. Outcomes are broadcast on the EventBus,
 * and the connection settings are kept in shared preferences that are separate for each company.
 */
package com.braredex.client.softpay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.foreground.BackgroundThreadForegroundService;
import com.braredex.client.kiosk.KioskConnector;
import com.braredex.client.kiosk.RemoteOrderPaymentId;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.threeten.bp.Instant;

public class SoftPayClient {


    /**
     * Created eagerly; the private constructor makes getInstance the only way to obtain the
     * object.
     */
    private static final SoftPayClient instance = new SoftPayClient();
    /**
     * Prefix for the preferences file; the company id is appended in getSP.
     */
    private static final String PREFS_NAME_BY_COMPANY = "SoftPayStorage_";
    private static final String SOFTPAY_CLOUD_ENABLED = "SOFTPAY_CLOUD_ENABLED";
    private static final String SOFTPAY_BUSINESS_REGISTRATION_NUMBER = "SOFTPAY_BUSINESS_REGISTRATION_NUMBER";
    private static final String SOFTPAY_APP_ID = "SOFTPAY_APP_ID";

    private SoftPayClient() {}

    public static SoftPayClient getInstance() {
        return instance;
    }

    public void goSoftPay(Context context, ReceiptId receiptId, RemoteOrderPaymentId remoteOrderPaymentId) {
        // Only hands the receipt and the optional remote-order payment to the foreground service
        // with the softPayCloud type; no payment work happens on the calling thread.
        BackgroundThreadForegroundService.startService(context, BackgroundThreadForegroundService.Type.softPayCloud, receiptId, null, remoteOrderPaymentId);
    }

    /**
     * A non-null message marks the payment as failed and also runs the receipt failure handling. A
     * null message means the payment flow ended, and a declined transaction is also reported with
     * null because finalizeTransaction has already handled it.
     */
    private void finished(String errorMessage, ReceiptId receiptId) {
        if (errorMessage != null) {
            Util.afterFailCardTransaction(receiptId);
        }
        EventBus.getDefault().post(new Event(EventType.softPayPaymentDone, errorMessage));
    }

    /**
     * Publishes the remote transaction id as soon as the start call succeeds, before any polling.
     */
    private void started(String foreignTransactionId) {
        EventBus.getDefault().post(new Event(EventType.softPayPaymentStarted, foreignTransactionId));
    }

    /**
     * Blocks on network calls and sleeps, so it must run off the main thread. Every path that
     * handles a given receiptId ends with one call to finished, except when an interrupt stops the
     * thread during a sleep.
     */
    public void processCardPayment(Context context, ReceiptId receiptId, RemoteOrderPaymentId remoteOrderPaymentId) {
        final String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        // Settles possibly unfinished transactions left on the five most recent receipts, skipping
        // the one being paid. Their IOExceptions are swallowed so they cannot block this payment.
        final List<Receipt> lastReceipts = PosApplication.get().getDbStorage().getReceiptStorage().getLastReceipts(5);
        for (Receipt receipt : lastReceipts) {
            if (receipt.getReceiptId().equals(receiptId)) continue;
            try {
                checkAndProcessRunningTransaction(context, receipt.getReceiptId());
            } catch (IOException e) {
                // errors for other receipts are ignored
            }
        }

        /* If receiptId is provided, its payment is processed; otherwise only pending transactions are checked */
        if (receiptId != null) {
            try {
                // A COMPLETED earlier transaction ends here as success. A non-final one is
                // reported as still in progress. Other final states, such as a failed earlier
                // attempt, fall through so that a new transaction is started.
                SoftPayTransactionState state = checkAndProcessRunningTransaction(context, receiptId);
                if (state != null) {
                    if (!state.isFinalState()) {
                        // transaction is still running
                        finished("Transaction is in progress", receiptId);
                        return;
                    } else if (state == SoftPayTransactionState.COMPLETED) {
                        finished(null, receiptId);
                        return;
                    }
                }
            } catch (IOException e) {
                finished("Cannot get transaction info " + e.getMessage(), receiptId);
                return;
            }


            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
            // Checks the stored business registration number with the service before any
            // transaction is created; any non-null error stops the payment.
            String error = SoftPayConnector.testReference(apiKey, getBusinessRegistrationNumber());
            if (error != null) {
                finished("Invalid business registration number", receiptId);
                return;
            }

            // A negative card total turns the payment into a refund. The amount is negated further
            // down so that the service always receives a positive value; for example, -12.50 is
            // sent as 12.50 with refund set to true.
            BigDecimal amount = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
            boolean refund = false;
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                refund = true;
            }

            TransactionId transactionId;
            try {
                String transactionIdString = SoftPayConnector.createTransactionRequest(apiKey, getBusinessRegistrationNumber(), refund);
                transactionId = TransactionId.fromString(transactionIdString);
            } catch (IOException e) {
                finished("Cannot create transaction request", receiptId);
                return;
            }

            try {
                // The local record links the new remote id to the receipt with the softPay source.
                // That link is what checkAndProcessRunningTransaction later uses to find it.
                cardTransactionStorage.createTransaction(transactionId, receiptId, TransactionSource.softPay);
            } catch (DbInsertException e) {
                finished("Storage error", receiptId);
                return;
            }
            cardTransactionStorage.updateTransaction(transactionId, "", SoftPayTransactionState.CREATED.toApiValue());

            Currency currency = receipt.getCurrency();
            // The receipt's two codes are concatenated and sent as the caller-side reference for
            // the transaction.
            String foreignTransactionId = receipt.getCode1() + receipt.getCode2();


            amount = refund ? amount.negate() : amount;
            int retry = 0;
            boolean success = false;
            // Up to 4 start attempts, with 2 seconds between attempts after an IOException. A
            // reply that does not succeed is not retried and ends the payment with its error.
            while (retry < 4) {
                try {
                    SoftPayConnector.StartTransactionResult result = SoftPayConnector.startTransaction(apiKey, transactionId.toString(), getBusinessRegistrationNumber(), getAppId(), amount, currency.getCurrencyCode(), foreignTransactionId);
                    if (!result.isSuccess()) {
                        finished(result.getError(), receiptId);
                        return;
                    }
                    success = true;
                    started(transactionId.toString());
                    break;
                } catch (IOException e) {
                    retry++;
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }

            if (!success) {
                // The start state is unknown after repeated network failures, so the transaction
                // is aborted and checked. Any final state found there has already been finalized,
                // so it counts as a handled outcome.
                SoftPayTransactionState state = abortAndCheck(context, apiKey, transactionId, receipt);
                if (state != null) {
                    finished(null, receiptId);
                    return;
                } else {
                    finished("Cannot start transaction", receiptId);
                    return;
                }
            }

            // Polling is capped at 300 seconds from this point. The interval starts at 2000 ms and
            // switches to 6000 ms after the first failed poll, staying there for the rest of the
            // loop.
            Instant timeout = Instant.now().plusSeconds(300);

            int interval = 2000;

            boolean processed = false;
            while (Instant.now().isBefore(timeout)) {
                SoftPayTransaction softPayTransaction = null;
                try {
                    softPayTransaction = SoftPayConnector.getTransactionInfo(apiKey, transactionId.toString(), getBusinessRegistrationNumber());
                } catch (IOException e) {
                    interval = 6000;
                }

                if (softPayTransaction != null) {
                    // Every successful poll records the latest remote state locally, even when
                    // that state is not yet final.
                    cardTransactionStorage.updateTransaction(transactionId, "", softPayTransaction.getState().toApiValue());
                    if (softPayTransaction.getState().isFinalState()) {
                        processed = true;
                        finalizeTransaction(context, transactionId, softPayTransaction, receipt);
                        finished(null, receiptId);
                        break;
                    }
                }
                try {
                    // When the payment belongs to a kiosk remote order that has been cancelled, an
                    // abort is requested. The loop keeps polling until the service reports the
                    // resulting final state.
                    if (remoteOrderPaymentId != null && KioskConnector.isRemoteOrderCancelled(apiKey, remoteOrderPaymentId)) {
                        SoftPayConnector.abortTransaction(apiKey, transactionId.toString(), getBusinessRegistrationNumber());
                    }
                } catch (IOException e) {

                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ex) {
                    return;
                }
            }

            if (!processed) {
                // After the timeout, a final abort and check decides whether the outcome can still
                // be finalized or whether a timeout error is reported.
                SoftPayTransactionState lastState = abortAndCheck(context, apiKey, transactionId, receipt);

                if (lastState != null) {
                    finished(null, receiptId);
                } else {
                    finished("Timeout waiting for transaction", receiptId);
                }
            }

            // Reached after polling, whether it finished or timed out, so that pending receipts
            // and card transactions are queued for sending in both cases.
            ReceiptSender.enqueueWork(context);
            CardTransactionSender.enqueueWork(context);
        }
    }



    /**
     * Stores the full serialized transaction, marks the record ready, and then applies the receipt
     * handling for the final state. A serialization failure is rethrown unchecked, so it escapes
     * processCardPayment.
     */
    private void finalizeTransaction(Context context, TransactionId transactionId, SoftPayTransaction softPayTransaction, Receipt receipt) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();

        // final update
        try {
            cardTransactionStorage.updateTransactionJson(transactionId, softPayTransaction.serialize(), "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        cardTransactionStorage.updateSetReady(transactionId);

        // Only COMPLETED updates the receipt's payment and queues the senders. Every other final
        // state goes through the failure handler.
        if (softPayTransaction.getState() == SoftPayTransactionState.COMPLETED) {
            Util.afterSuccessfulCardTransactionUpdatePayment(context, receipt);
            Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), false);

            ReceiptSender.enqueueWork(context);
            CardTransactionSender.enqueueWork(context);
        } else {
            Util.afterFailCardTransaction(receipt.getReceiptId());
        }
    }



    /**
     * Defaults to disabled when the current company has never saved a value.
     */
    public static boolean isEnabled() {
        SharedPreferences prefs = getSP();
        return prefs.getBoolean(SOFTPAY_CLOUD_ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        SharedPreferences prefs = getSP();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SOFTPAY_CLOUD_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Returns an empty string until a value is set; the same value is sent with every call to the
     * service.
     */
    public static String getBusinessRegistrationNumber() {
        SharedPreferences prefs = getSP();
        return prefs.getString(SOFTPAY_BUSINESS_REGISTRATION_NUMBER, "");
    }

    public static String getAppId() {
        SharedPreferences prefs = getSP();
        return prefs.getString(SOFTPAY_APP_ID, "");
    }

    public static void setBusinessRegistrationNumber(String businessRegistrationNumber) {
        SharedPreferences prefs = getSP();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SOFTPAY_BUSINESS_REGISTRATION_NUMBER, businessRegistrationNumber);
        editor.apply();
    }

    public static void setAppId(String appId) {
        SharedPreferences prefs = getSP();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SOFTPAY_APP_ID, appId);
        editor.apply();
    }

    /**
     * Each company gets its own preferences file, "SoftPayStorage_" followed by its id. Switching
     * company therefore switches which settings are read and written.
     */
    private static SharedPreferences getSP() {
        final String companyIdString = PosApplication.get().getSettingsStorage().getCompanyId().getId().toString();
        return PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME_BY_COMPANY + companyIdString, Context.MODE_PRIVATE);
    }

    /**
     * Opens the payment app's pending-request screen for the given request id through an intent
     * with a custom scheme. A null context does nothing.
     */
    public void switchApp(Context context, String requestId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("io.softpay.action.PENDING",
                Uri.parse("softpay://softpay.io/pending?requestId=" + requestId));
        // A new task is required because the context passed in need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Any failure to start the activity is swallowed, for example when no installed app
            // handles the intent.
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the final state after finalizing it, or null when no final state is seen. A failed
     * abort call is ignored, because the state checks that follow decide the outcome anyway.
     */
    private SoftPayTransactionState abortAndCheck(Context context, String apiKey, TransactionId transactionId, Receipt receipt) {
        try {
            SoftPayConnector.abortTransaction(apiKey, transactionId.toString(), getBusinessRegistrationNumber());
        } catch (IOException e) {
        }

        SoftPayTransaction softPayTransaction;

        int retry = 0;
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        // At most 3 state checks, 2 seconds apart; a failed check simply moves on to the next
        // attempt.
        while(retry < 3) {
            try {
                softPayTransaction = SoftPayConnector.getTransactionInfo(apiKey, transactionId.toString(), getBusinessRegistrationNumber());
                cardTransactionStorage.updateTransaction(transactionId, "", softPayTransaction.getState().toApiValue());
                if (softPayTransaction.getState().isFinalState()) {
                    finalizeTransaction(context, transactionId, softPayTransaction, receipt);
                    return softPayTransaction.getState();
                }
            } catch (IOException e) {

            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the caller can still see it, then gives up
                // with null.
                Thread.currentThread().interrupt();
                break;
            }
            retry++;
        }

        return null;
    }

    /**
     * Looks only at the first stored transaction of the receipt, and only when its source is
     * softPay; otherwise it returns null. An IOException from the state query propagates to the
     * caller.
     */
    private SoftPayTransactionState checkAndProcessRunningTransaction(Context context, ReceiptId receiptId) throws IOException {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

        List<CardTransaction> transactionList = cardTransactionStorage.getTransactions(receiptId);
        if (!transactionList.isEmpty()) {
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

            CardTransaction existingTransaction = transactionList.get(0);
            if (existingTransaction.getSource() == TransactionSource.softPay) {
                SoftPayTransactionState state =  SoftPayTransactionState.fromApi(existingTransaction.getStatus());
                // A final state already stored locally is returned without contacting the service
                // or finalizing again.
                if (state.isFinalState()) {
                    return state;
                }

                SoftPayTransaction softPayTransaction = SoftPayConnector.getTransactionInfo(apiKey, existingTransaction.getForeignTransactionId().getId().toString(), getBusinessRegistrationNumber());

                cardTransactionStorage.updateTransaction(existingTransaction.getForeignTransactionId(), "", softPayTransaction.getState().toApiValue());

                if (softPayTransaction.getState().isFinalState()) {
                    finalizeTransaction(context, existingTransaction.getForeignTransactionId(), softPayTransaction, receipt);
                    return softPayTransaction.getState();
                }

                // A transaction that is still running is aborted and checked. If that yields
                // nothing, the non-final state from the query above is returned, so the caller
                // sees it as in progress.
                SoftPayTransactionState lastState = abortAndCheck(context, apiKey, existingTransaction.getForeignTransactionId(), receipt);

                if (lastState != null) {
                    return lastState;
                }
                return softPayTransaction.getState();
            }
        }
        return null;
    }
}
