/*
 * Builds the plain-text slip that the transaction list prints for a card transaction that did not
 * end as SUCCESSFUL, with one "label: value" line per field and labels taken from string
 * resources. The merchant code, transaction code, total and status lines always appear. The card
 * line appears only when a card type is present, and the date line only when the record has a
 * date.
 */
package com.braredex.client.sumup.transaction;

import android.content.Context;
import android.content.res.Resources;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.country.CountryService;

public class TransactionReceiptGenerator {

    public static String generateTransactionText(Context context, TransactionRecord transactionRecord) {
        Resources resources = context.getResources();

        StringBuffer result = new StringBuffer();
        result.append(resources.getString(R.string.sumup_receipt_merchant_code)).append(": ").append(transactionRecord.getMerchantCode()).append("\n");
        result.append(resources.getString(R.string.sumup_receipt_transaction_code)).append(": ").append(transactionRecord.getTransactionCode()).append("\n");

        if (transactionRecord.getCardType() != null && !transactionRecord.getCardType().isEmpty()) {
            // Card type, masked digits and the PIN note share one line: the card type, then "xxx "
            // with the last digits, then the PIN text when a PIN was entered.
            result.append(resources.getString(R.string.sumup_receipt_card)).append(": ").append(transactionRecord.getCardType()).append(" ");
            if (!transactionRecord.getCardNumberLastDigits().isEmpty()) {
                result.append("xxx " + transactionRecord.getCardNumberLastDigits()).append(" ");
            }
            if (transactionRecord.isPinEntered()) {
                result.append(resources.getString(R.string.sumup_receipt_pin_entered));
            }
            result.append("\n");
        }

        if (transactionRecord.getDateTime() != null) {
            result.append(resources.getString(R.string.sumup_receipt_date)).append(": ").append(PosApplication.get().getSettingsStorage().format(transactionRecord.getDateTime())).append("\n");
        }

        // The total uses the current country's print format rather than the display format used on
        // screen.
        result.append(resources.getString(R.string.sumup_receipt_total)).append(": ").append(CountryService.getInstance().findCountry().formatPrintAmount(transactionRecord.getAmmount())).append("\n");

        result.append(resources.getString(R.string.sumup_receipt_status)).append(": ").append(transactionRecord.getSimpleStatusText(context)).append("\n");

        return  result.toString();
    }

}
