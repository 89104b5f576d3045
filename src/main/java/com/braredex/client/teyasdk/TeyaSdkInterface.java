/*
 * Payment contract for the card SDK. TeyaSdkClient passes amount in minor currency units, and
 * states come back through TeyaPaymentResult.
 */
package com.braredex.client.teyasdk;

import com.braredex.client.sumup.storage.TransactionId;

import java.util.Currency;

public interface TeyaSdkInterface {

    void init(MissedPaymentResult missedPaymentResult);

    void makePayment(TransactionId transactionId, int amount, Currency currency, boolean printMerchant, boolean printCustomer, TeyaPaymentResult teyaPaymentResult);
}
