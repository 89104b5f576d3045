/*
 * Builds the plain-text block of a card transaction's receipt, one newline-terminated line per
 * item. The merchant and transaction codes come first with localized labels, then the sale and tip
 * lines when present, then entry mode with status, and last the card type with its last digits
 * when known.
 */
package com.braredex.client.sumupsdk;

import android.content.Context;
import android.content.res.Resources;

import com.braredex.client.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TransactionSumUpSdkReceiptGenerator {
  public static String generateTransactionText(Context context, SumUpSdkTransaction transaction) {
    Resources resources = context.getResources();
    StringBuffer text = new StringBuffer();

    text.append(resources.getString(R.string.sumup_receipt_merchant_code));
    text.append(": ");
    text.append(transaction.getMerchantCode());
    text.append("\n");
    text.append(resources.getString(R.string.sumup_receipt_transaction_code));
    text.append(": ");
    text.append(transaction.getTransactionCode());
    text.append("\n");

    if (transaction.getAmount() != null) {
      text.append("Sale ");
      // Truncates rather than rounds to two decimals: 12.349 prints as 12.34, and 5 prints as
      // 5.00.
      text.append(transaction.getAmount().setScale(2, RoundingMode.DOWN).toPlainString());
      text.append(" ");
      text.append(transaction.getCurrency());
      text.append("\n");
    }

    // compareTo is used instead of equals, so a tip of 0.00 also counts as zero and gets no line.
    if (transaction.getTip() != null && transaction.getTip().compareTo(BigDecimal.ZERO) != 0) {
      text.append("Tip: ");
      text.append(transaction.getTip().setScale(2, RoundingMode.DOWN).toPlainString());
      text.append(" ");
      text.append(transaction.getCurrency());
      text.append("\n");
    }

    // This line is always written; a null entry mode or status prints as the text null.
    text.append(transaction.getEntryMode());
    text.append(" ");
    text.append(transaction.getStatus());
    text.append("\n");

    if (transaction.getCardType() != null && !transaction.getCardType().isEmpty()) {
      text.append(resources.getString(R.string.sumup_receipt_card));
      text.append(": ");
      text.append(transaction.getCardType());
      text.append(" ");
      // Last digits appear only inside the card line, so they are dropped whenever the card type
      // is missing or empty.
      if (transaction.getCardLastDigits() != null && !transaction.getCardLastDigits().isEmpty()) {
        text.append("xxx " + transaction.getCardLastDigits());
        text.append(" ");
      }
      text.append("\n");
    }

    return text.toString();
  }
}
