/*
 * Implements the MyPosInterface card terminal contract with empty methods: payments, receipt
 * reprints and printing return at once, and nothing is started for the given activity or request
 * code.
 */
package com.braredex.client.mypos;

import android.app.Activity;
import android.content.Context;

import com.braredex.client.print.paper.Paper;
import com.braredex.client.sumup.storage.TransactionId;

import java.math.BigDecimal;
import java.util.Currency;

public class DummyMyPos implements MyPosInterface {
    @Override
    public void makeCardPayment(Context context, BigDecimal amount, Currency currency, TransactionId transactionId, String orderId, Activity activity, int rqCode) {

    }

    @Override
    public void printLastReceipt(Context context) {

    }

    @Override
    public int getSuccessStatus() {
        // Returns 0, the same value getFailedStatus reports.
        return 0;
    }

    @Override
    public int getFailedStatus() {
        return 0;
    }

    @Override
    public void print(Context context, Paper paper) {

    }
}
