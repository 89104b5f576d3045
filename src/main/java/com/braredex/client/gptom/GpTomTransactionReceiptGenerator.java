/*
 * Formats a transaction record as plain text lines for a receipt. The lines cover batch, receipt
 * number, terminal ID, amount with currency, card details, PIN status, authorization code and
 * sequence number.
 */
package com.braredex.client.gptom;

import android.content.Context;

import java.math.RoundingMode;

public class GpTomTransactionReceiptGenerator {
    public static String generateTransactionText(Context context, GpTomTransactionRecord transaction) {
        StringBuilder result = new StringBuilder();

        result.append("Batch: ").append(transaction.getBatch()).append("\n");
        result.append("Receipt: ").append(transaction.getReceiptNumber()).append("\n");
        result.append("TID: ").append(transaction.getTid()).append("\n");
        result.append("Sale").append("\n");
        // The amount is cut, not rounded, to two decimals, so 12.349 prints as 12.34 and 5 prints
        // as 5.00.
        result.append("Amount ").append(transaction.getCurrencyCode()).append(" ").append(transaction.getAmount().setScale(2, RoundingMode.DOWN).toPlainString()).append("\n");
        result.append(transaction.getEmvAid()).append("\n");
        // A null card type or entry mode prints as nothing, but the separating space and newline
        // are still added.
        result.append(transaction.getCardType() != null ? transaction.getCardType() : "").append(" ");
        result.append(transaction.getCardDataEntry() != null ? transaction.getCardDataEntry() : "").append("\n");

        // With an empty card number the masked line stays blank, because the newline below is
        // appended in both cases.
        if (!transaction.getCardNumber().isEmpty()) {
            result.append("xxxx xxxx xxxx ").append(transaction.getCardNumber());
        }

        result.append("\n");

        if (transaction.isPinOk()) {
            result.append("PIN ok\n");
        }

        result.append("Auth. code:").append(transaction.getAuthorizationCode()).append("\n");
        result.append("Seq. number:").append(transaction.getSequenceNumber()).append("\n");

        return result.toString();
    }
}
