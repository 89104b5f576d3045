/*
 * Handles the result of the payment activity started by ComgateClient. Only results that carry
 * ComgateClient.REQUEST_CODE and a "transaction_result" extra are processed. The JSON is parsed
 * into a ComgateTransaction, and its message, response code and raw text are stored against the
 * transaction id, after which the row is marked ready. On success the receipt's payment is updated
 * and the post-payment steps run; otherwise the failure handler receives the receipt id.
 */
package com.braredex.client.comgate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;

import org.json.JSONException;

public class ComgateOnActivityResult {
    public static void onActivityResult(Context ctx, int requestCode, Intent data) {
        if (requestCode == ComgateClient.REQUEST_CODE) {
            // A result with no data or no extras, as from a cancelled launch, is dropped without
            // any change.
            Bundle b = data != null ? data.getExtras() : null;

            if (b != null) {
                String transactionJson = b.getString("transaction_result");
                if (transactionJson != null) {
                    try {
                        ComgateTransaction comgateTransaction = ComgateTransaction.deserialize(transactionJson);
                        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
                        // All three updates are keyed by the id in the returned JSON, which is the
                        // id makePayment generated and stored.
                        cardTransactionStorage.updateTransaction(comgateTransaction.getTransactionId(), comgateTransaction.getResponseMessage(), comgateTransaction.getResponseCode());
                        cardTransactionStorage.updateTransactionJson(comgateTransaction.getTransactionId(), transactionJson, comgateTransaction.getResponseCode());
                        cardTransactionStorage.updateSetReady(comgateTransaction.getTransactionId());

                        // Success means the response code is exactly "OK".
                        if (comgateTransaction.isSuccess()) {
                            ReceiptId receiptId = cardTransactionStorage.getReceiptIdByTransaction(comgateTransaction.getTransactionId());
                            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
                            Util.afterSuccessfulCardTransactionUpdatePayment(ctx, receipt);
                            Util.afterSuccessfulCardTransaction(ctx, receiptId, false);
                        } else {
                            ReceiptId receiptId = cardTransactionStorage.getReceiptIdByTransaction(comgateTransaction.getTransactionId());
                            Util.afterFailCardTransaction(receiptId);
                        }

                        // Both senders are queued after either outcome, so the updated receipt and
                        // transaction rows are sent.
                        ReceiptSender.enqueueWork(ctx);
                        CardTransactionSender.enqueueWork(ctx);
                    } catch (JSONException e) {
                        // Malformed result JSON is rethrown unchecked to the caller of this
                        // callback.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
