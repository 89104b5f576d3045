/*
 * Handles the result of a card payment. It asks the SDK to decode the Intent and records the
 * outcome against the stored card transaction. It then settles the linked receipt as paid or
 * failed, and finally queues both the receipt sender and the card-transaction sender so the
 * changes are uploaded.
 */
package com.braredex.client.sumupsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;

import org.json.JSONException;

public class SumUpSdkOnActivityResult {

    public static void onActivityResult(Context context, int requestCode, Intent data) {
        // Other request codes are ignored, and a null transaction from processPayment stores
        // nothing.
        if (requestCode == SumUpSdkInterface.AFTER_PAYMENT) {
            SumUpSdkTransaction transaction = SumUpSdkFactory.getInstance().processPayment(requestCode, data);
            if (transaction != null) {

                // Stays an empty string if serialization fails, so the status update still runs
                // without a JSON payload.
                String serialized = "";
                try {
                    serialized = transaction.serialize();
                } catch (JSONException e) {
                    Log.e("sumUpSdk", e.getMessage(), e);
                }

                CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();

                // All writes key on the TransactionId created when the payment started, which is
                // what links this SDK result back to its receipt.
                cardTransactionStorage.updateTransaction(transaction.getTransactionId(), transaction.getResultMessage(), transaction.getResult());
                cardTransactionStorage.updateTransactionJson(transaction.getTransactionId(), serialized, transaction.getTransactionCode());
                cardTransactionStorage.updateSetReady(transaction.getTransactionId());

                ReceiptId receiptId = cardTransactionStorage.getReceiptIdByTransaction(transaction.getTransactionId());

                if (transaction.isSuccess()) {
                    Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
                    Util.afterSuccessfulCardTransactionUpdatePayment(context, receipt);
                    Util.afterSuccessfulCardTransaction(context, receiptId, true);
                } else {
                    Util.afterFailCardTransaction(receiptId);
                }

                ReceiptSender.enqueueWork(context);
                CardTransactionSender.enqueueWork(context);
            }
        }
    }
}
