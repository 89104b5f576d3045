/*
 * The contract for a card terminal: start a payment for an amount, currency, transaction id and
 * order id under a request code, print paper or the last receipt, and report the status values
 * that callers compare results against.
 */
package com.braredex.client.mypos;

import android.app.Activity;
import android.content.Context;

import com.braredex.client.print.paper.Paper;
import com.braredex.client.sumup.storage.TransactionId;

import java.math.BigDecimal;
import java.util.Currency;

public interface MyPosInterface {
    void makeCardPayment(Context context, BigDecimal amount, Currency currency, TransactionId transactionId, String orderId,
                                Activity activity, int requestCode);

    void print(Context context, Paper paperToPrint);
    void printLastReceipt(Context context);

    int getSuccessStatus();
    int getFailedStatus();

}
