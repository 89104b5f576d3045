/*
 * Abstracts the card-payment SDK behind login, logout, settings, merchant currency and payment
 * calls. makePayment starts a payment and processPayment turns the returned Intent into a
 * transaction. The AFTER_* constants are request codes, and SumUpSdkOnActivityResult acts only on
 * AFTER_PAYMENT.
 */
package com.braredex.client.sumupsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.braredex.client.sumup.storage.TransactionId;

import java.math.BigDecimal;
import java.util.Currency;

public interface SumUpSdkInterface {

    String SUCCESSFUL = "SUCCESSFUL";

    int AFTER_LOGIN = 23343;
    int AFTER_SETTINGS = 5512;
    int AFTER_PAYMENT = 65541;

    void init(Context context);

    void login(Activity activity, String affiliateKey);

    boolean isLoggedIn();

    void logout();

    void openSettings(Activity activity);

    Currency getMerchantCurrency();

    void makePayment(Activity activity, BigDecimal amount, Currency currency, boolean enableTip, String foreignTransactionId, TransactionId transactionId);

    SumUpSdkTransaction processPayment(int requestCode, Intent data);

}
