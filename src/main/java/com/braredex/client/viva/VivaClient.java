/*
 * Starts a card sale in an external payment app through a deep link and turns the result URI it
 * sends back into a VivaTransaction. makePayment first stores a new card transaction row with a
 * random id against the receipt. It then puts that id, the amount in minor units and, when all
 * four are configured on the server, extra partner values into the query string. parseResponse
 * reads the same id back as clientTransactionId so the result can be matched to that row. The
 * on/off flag lives in a preferences file named per company, so each company keeps its own
 * setting.
 */
package com.braredex.client.viva;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.conf.ServerConf;
import com.braredex.client.conf.ServerConfiguration;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;

public class VivaClient {
    /**
     * Key of the boolean flag read by isEnabled and written by setEnabled, inside the
     * company-scoped preferences file.
     */
    private static final String APP_TO_APP_ENABLED = "APP_TO_APP_ENABLED";
    private static final String PREFS_NAME_BY_COMPANY = "VivaStorage_";
    private static final String VIVA_APP = "com.vivawallet.spoc.payapp";
    private static final String appId = "com.braredex.client";

    /**
     * The row is created before anything is launched, so a DbInsertException stops the launch. If
     * the app then cannot be started, this method shows a toast and does not remove the created
     * row.
     */
    public static void makePayment(Context thisContext, ReceiptId receiptId, BigDecimal totalAmount) throws DbInsertException {
        TransactionId transactionId = TransactionId.fromUUID(UUID.randomUUID());
        PosApplication.get().getDbStorage()
                .getCardTransactionStorage()
                .createTransaction(transactionId, receiptId, TransactionSource.viva);

        // Converts to minor units and truncates any further digits, e.g. 12.345 × 100 = 1234.5,
        // which becomes "1234". toPlainString keeps the text free of exponent notation.
        String amount = totalAmount.multiply(new BigDecimal(100)).setScale(0, RoundingMode.DOWN).toPlainString();
        String query = "appId=" + appId;
        query += "&action=sale";
        // This is the id just stored. parseResponse reads it back to find the transaction row and,
        // through it, the receipt.
        query += "&clientTransactionId=" + transactionId.getId().toString();
        query += "&amount=" + amount;
        query += "&show_receipt=false";
        query += "&show_transaction_result=false";
        query += "&show_rating=true";

        ServerConf serverConf = ServerConfiguration.getInstance().getServerConf();
        // if VIVA credential are set on server side
        if (serverConf.getVivaClientId() != null && serverConf.getVivaApiKey() != null &&
                serverConf.getVivaAmount() != null && serverConf.getVivaCurrencyCode() != null) {

            // Same minor-unit truncation as the sale amount, e.g. 0.25 becomes "25". This block
            // runs only when all four server values are non-null; otherwise no ISV_ parameters are
            // sent.
            String vivaAmount = serverConf.getVivaAmount().multiply(new BigDecimal(100))
                    .setScale(0, RoundingMode.DOWN).toPlainString();

            query += "&ISV_amount=" + vivaAmount;
            query += "&ISV_clientId=" + serverConf.getVivaClientId();
            query += "&ISV_clientSecret=" + serverConf.getVivaApiKey();
            query += "&ISV_currencyCode=" + serverConf.getVivaCurrencyCode();
        }

        query += "&paymentMethod=CardPresent";
        query += "&protocol=int_default";
        // The result comes back on this callback URI, and VivaPaymentCallBackActivity reads a URI
        // of this form with parseResponse.
        query += "&callback=ecallback://viva";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vivapayclient://pay/v1?" + query));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when thisContext is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        try {
            thisContext.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(thisContext, "VIVA not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getQueryParameter returns null for any missing key, so absent fields become null in the
     * result. The app's own "transactionId" parameter goes into the vivaTransactionId slot,
     * distinct from clientTransactionId.
     */
    public static VivaTransaction parseResponse(Uri uri) {
        TransactionId clientTransactionId = TransactionId.fromString(uri.getQueryParameter("clientTransactionId"));
        String status = uri.getQueryParameter("status");
        String statusMessage = uri.getQueryParameter("statusMessage");
        String verificationMethod = uri.getQueryParameter("verificationMethod");
        String rrn = uri.getQueryParameter("rrn");
        String cardType = uri.getQueryParameter("cardType");
        String accountNumber = uri.getQueryParameter("accountNumber");
        String referenceNumber = uri.getQueryParameter("referenceNumber");
        String bankId = uri.getQueryParameter("bankId");
        String authorisationCode = uri.getQueryParameter("authorisationCode");
        String tid = uri.getQueryParameter("tid");
        String orderCode = uri.getQueryParameter("orderCode");
        String transactionId = uri.getQueryParameter("transactionId");
        String aid = uri.getQueryParameter("aid");
        String currency = uri.getQueryParameter("currency");
        String errorText = uri.getQueryParameter("errorText");
        String amount = uri.getQueryParameter("amount");

        return new VivaTransaction(
                clientTransactionId,
                status,
                statusMessage,
                verificationMethod,
                rrn,
                cardType,
                accountNumber,
                referenceNumber,
                bankId,
                authorisationCode,
                tid,
                orderCode,
                transactionId,
                aid,
                currency,
                errorText,
                amount
        );
    }

    /**
     * Returns false only when the package manager reports the package as unknown. The
     * GET_ACTIVITIES flag just asks for extra detail that is not used.
     */
    public static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(VIVA_APP, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Tries the store app's scheme first and, when no activity handles it, opens the web store
     * page through Util.showUrl instead.
     */
    public static void installViva(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + VIVA_APP)));
        } catch (ActivityNotFoundException e) {
            Util.showUrl(context, "https://play.google.com/store/apps/details?id=" + VIVA_APP, false);
        }
    }

    /**
     * Returns the first transaction whose status is exactly "success", with case counting. Null
     * statuses are skipped, and an empty list or no match gives null.
     */
    public static CardTransaction getSuccessPayment(List<CardTransaction> cardTransactionList) {
        for (CardTransaction cardTransaction : cardTransactionList) {
            if (cardTransaction.getStatus() != null && cardTransaction.getStatus().equals(VivaTransaction.SUCCESS)) {
                return cardTransaction;
            }
        }
        return null;
    }

    /**
     * Defaults to false when the flag was never written for the current company.
     */
    public static boolean isEnabled() {
        return getSP().getBoolean(APP_TO_APP_ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putBoolean(APP_TO_APP_ENABLED, enabled);
        // apply() writes to disk in the background, but the new value is visible to isEnabled at
        // once.
        editor.apply();
    }

    private static SharedPreferences getSP() {
        // The file name is the prefix plus the company id, so a different company id reads a
        // separate file with its own flag.
        String companyId = PosApplication.get().getSettingsStorage().getCompanyId().getId().toString();
        Context context = PosApplication.get().getAppContext();
        return context.getSharedPreferences(PREFS_NAME_BY_COMPANY + companyId, Context.MODE_PRIVATE);
    }
}
