/*
 * Reconciles and starts card payments on a terminal reached through NexoConnector. A first pass
 * takes the five latest receipts. For each whose first card transaction came from sunmi and has no
 * final status, it asks the terminal for the outcome, stores it, and completes or fails the
 * receipt. Given a receipt id, a second step records a transaction under a random id, requests the
 * payment, saves the result and queues the senders. Toasts reach the main looper through doInGUI.
 */
package com.braredex.client.sunmi.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptUtil;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;
import com.braredex.client.sunmi.nexo.NexoConnector;
import com.braredex.client.sunmi.nexo.NexoResult;
import com.braredex.client.sunmi.nexo.NexoServiceData;
import com.braredex.client.sunmi.nexo.NexoStatusResult;
import com.braredex.client.sunmi.nexo.NexoTransactionStatus;

import java.util.List;
import java.util.UUID;

public class NexoClient {

    /**
     * Only these two stored statuses are final. The reconciliation pass rechecks any transaction
     * whose status is null or any other string.
     */
    private static final String SUCCESS = "success";
    private static final String FAILED = "failed";

    /**
     * With a null receiptId only the reconciliation pass runs; a given id adds one payment attempt
     * after it.
     */
    public static void doBackgroundWork(Context context, ReceiptId receiptId) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        try {
            // Only the five latest receipts are scanned, so an open transaction on an older
            // receipt is not rechecked here.
            List<Receipt> receipts = receiptStorage.getLastReceipts(5);

            for (Receipt receipt : receipts) {
                List<CardTransaction> transactions = cardTransactionStorage.getTransactions(receipt.getReceiptId());
                if (!transactions.isEmpty()) {
                    CardTransaction cardTransaction = transactions.get(0);

                    if (cardTransaction.getSource() == TransactionSource.sunmi) {
                        // Null is tested first so equals is never called on a missing status.
                        if (cardTransaction.getStatus() == null ||
                                (!cardTransaction.getStatus().equals(SUCCESS) && !cardTransaction.getStatus().equals(FAILED)
                                )) {

                            NexoStatusResult statusResult = NexoConnector.getInstance().checkTransactionStatus(receipt.getCashRegister(),
                                    cardTransaction.getForeignTransactionId());
                            // While the terminal still reports the payment in progress, or the status
                            // query itself failed, the stored status is left untouched so a later run
                            // checks it again.
                            boolean unknown = statusResult.isInProgress() || statusResult.getStatus() == NexoTransactionStatus.ERROR;
                            if (!unknown) {
                                // The stored message joins two texts with a space, and a null part
                                // is written as the text null, giving for example "null timeout".
                                cardTransactionStorage.updateTransaction(cardTransaction.getForeignTransactionId(), statusResult.getAdditionalResponse() + " " + statusResult.getInternalErrorMessage(),
                                        statusResult.isSuccess() ? SUCCESS : FAILED);
                                // A row is marked ready only when JSON data came back, together
                                // with storing that JSON.
                                if (statusResult.getJsonData() != null) {
                                    cardTransactionStorage.updateTransactionJson(cardTransaction.getForeignTransactionId(), statusResult.getJsonData(), "");
                                    cardTransactionStorage.updateSetReady(cardTransaction.getForeignTransactionId());
                                }
                            }

                            if (statusResult.isSuccess()) {

                                ReceiptUtil.setPaymentTypeAndValidate(context, receipt.getReceiptId(), PaymentType.CARD);
                                receiptStorage.sendRefreshReceiptsBroadcast();

                                ReceiptSender.enqueueWork(context);

                                Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), false);
                            } else if (!unknown) {
                                // Reached only for a definite non-success, so an in-progress or
                                // failed query never fails the receipt.
                                Util.afterFailCardTransaction(receipt.getReceiptId());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the reconciliation loop early but is only logged, so the payment
            // step below still runs.
            Log.e("nexo", e.getMessage(), e);
        }

        if (receiptId != null) {

            Receipt receipt = receiptStorage.getReceiptById(receiptId);
            // Every call makes a fresh random id, so a retry for the same receipt passes a
            // different transaction id.
            TransactionId transactionId = TransactionId.fromUUID(UUID.randomUUID());
            NexoServiceData nexoTransactionData = new NexoServiceData(receipt.getCashRegister(), transactionId,
                    receipt.getReceiptIdForCardPayment(),
                    receipt.getDateTime(), ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems()), receipt.getCurrency());
            // Guards run in order: terminal reachable, receipt not already paid by card, row
            // stored. Each failure shows a toast and returns before any payment request.
            if (!NexoConnector.getInstance().testNexo()) {
                doInGUI(() -> Toast.makeText(context, context.getResources().getString(R.string.no_nexo), Toast.LENGTH_LONG).show());
                return;
            }
            if (receipt.getPaymentType() == PaymentType.CARD) {
                doInGUI(() -> Toast.makeText(context, R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show());
                return;
            }

            try {
                // The row is created before makePayment, so a payment whose result is never saved
                // still leaves a sunmi record for a later reconciliation pass.
                cardTransactionStorage.createTransaction(nexoTransactionData.getTransactionId(), receiptId, TransactionSource.sunmi);
            } catch (DbInsertException e) {
                doInGUI(() -> Toast.makeText(context, "Cannot store the card transaction", Toast.LENGTH_LONG).show());
                return;
            }

            NexoResult result = NexoConnector.getInstance().makePayment(nexoTransactionData);
            // Unlike the pass above, every non-success is stored here as failed, so this
            // transaction counts as final and is not rechecked.
            cardTransactionStorage.updateTransaction(nexoTransactionData.getTransactionId(), result.getAdditionalResponse() + " " + result.getInternalErrorMessage(),
                    result.isSuccess() ? SUCCESS : FAILED);

            if (result.getJsonData() != null) {
                cardTransactionStorage.updateTransactionJson(nexoTransactionData.getTransactionId(), result.getJsonData(), "");
                cardTransactionStorage.updateSetReady(nexoTransactionData.getTransactionId());
            }

            // The card-transaction sender is queued for every outcome; the receipt sender only
            // after success.
            CardTransactionSender.enqueueWork(context);

            if (result.isSuccess()) {
                ReceiptUtil.setPaymentTypeAndValidate(context, receiptId, PaymentType.CARD);
                receiptStorage.sendRefreshReceiptsBroadcast();

                ReceiptSender.enqueueWork(context);

                Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), false);
            } else {
                Util.afterFailCardTransaction(receiptId);
                doInGUI(() -> Toast.makeText(context, R.string.transaction_cancelled, Toast.LENGTH_SHORT).show());
            }

        }
    }

    /**
     * Each call makes a handler on the main looper and posts the runnable to run there.
     */
    private static void doInGUI(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

}
