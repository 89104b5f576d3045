/*
 * Builds the plain-text lines of a card slip from a VivaTransaction. Most lines always print, with
 * v turning missing values into empty text. Only the account number line is dropped when that
 * field is null or empty.
 */
package com.braredex.client.viva;

import android.content.Context;

public class VivaTransactionReceiptGenerator {

    public static String generateTransactionText(Context context, VivaTransaction vivaTransaction) {
        StringBuilder builder = new StringBuilder();
        builder.append("Status: ");
        builder.append(v(vivaTransaction.getStatus()));
        builder.append("\nTID: ");
        builder.append(v(vivaTransaction.getTid()));
        builder.append("\nSale\n");
        builder.append("Amount ");
        // Prints the amount in major units, e.g. "1234" gives "12.34", and leaves it empty when
        // the amount is missing.
        builder.append(vivaTransaction.getAmountBD() != null  ? vivaTransaction.getAmountBD().toPlainString() : "");
        builder.append("\n");
        builder.append(v(vivaTransaction.getAid()));
        builder.append("\n");
        builder.append(v(vivaTransaction.getCardType()));
        builder.append("\n");
        if (vivaTransaction.getAccountNumber() != null && !vivaTransaction.getAccountNumber().isEmpty()) {
            builder.append(v(vivaTransaction.getAccountNumber()));
            builder.append("\n");
        }
        builder.append("Auth. code: ");
        builder.append(v(vivaTransaction.getAuthorisationCode()));
        builder.append("\n");
        builder.append(v(vivaTransaction.getVerificationMethod()));
        builder.append("\n");

        return builder.toString();
    }


    /**
     * Maps null to an empty string so StringBuilder never writes "null".
     */
    private static String v(String text) {
        return text != null ? text : "";
    }

}
