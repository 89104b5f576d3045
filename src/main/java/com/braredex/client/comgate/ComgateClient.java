/*
 * Starts a card payment in an external payment app and finds a settled one among stored attempts.
 * makePayment first stores a new card transaction row under a random id linked to the receipt. It
 * then sends that id, the amount in minor units, the numeric currency code and the invoice number
 * as JSON inside a URI, to an activity started for a result with REQUEST_CODE. The result comes
 * back through ComgateOnActivityResult, which matches on the same request code and transaction id.
 * getSuccessPayment scans stored transactions for one whose status is "OK".
 */
package com.braredex.client.comgate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.CardTransactionStorage;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ComgateClient {
    /**
     * Request code shared with ComgateOnActivityResult, which ignores results carrying any other
     * code.
     */
    public static int REQUEST_CODE = 4678;

    public static void makePayment(Object activity, ReceiptId receiptId, BigDecimal amount, Currency currency, String invoiceNumber) throws DbInsertException {
        TransactionId transactionId = TransactionId.fromUUID(UUID.randomUUID());

        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        // Stored before the intent is sent, so the id echoed in the returned result can be looked
        // up and linked back to this receipt.
        cardTransactionStorage.createTransaction(transactionId, receiptId, TransactionSource.comgate);

        // Converts to minor units and truncates instead of rounding, for example 12.345 becomes
        // 1234.5 and then 1234.
        BigInteger amountInt = amount.multiply(new BigDecimal(100)).setScale(0, RoundingMode.DOWN).toBigInteger();

        try {
            JSONObject json = new JSONObject();
            json.put("transactionId", transactionId.getId().toString());
            json.put("amount", amountInt.intValue());
            json.put("currencyCode", currency.getNumericCode());
            json.put("invoiceNumber", invoiceNumber);

            // The string form of the JSON object becomes the value of the data query parameter.
            String uri = "app://switchiopay/api/main/v4/payment?data=" + json;

            Intent i = new Intent("switchio.pay.ECR", Uri.parse(uri));
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            try {
                // If the object is neither kind of activity, nothing is started and no message is
                // shown.
                if (activity instanceof FragmentActivity) {
                    ((FragmentActivity) activity).startActivityForResult(i, REQUEST_CODE);
                } else if (activity instanceof Activity) {
                    ((Activity) activity).startActivityForResult(i, REQUEST_CODE);
                }
            } catch (Exception e) {
                // Launch failures, such as no app handling the action, only show a toast; the
                // stored transaction row stays.
                Toast.makeText(((Activity)activity).getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // JSON failures are only logged, and the transaction row created above remains.
            Log.e("comgate", "Cannot generate JSON", e);
        }
    }

    /**
     * Returns the first transaction whose status is exactly "OK", or null when the list is empty
     * or none matches.
     */
    public static CardTransaction getSuccessPayment(List<CardTransaction> cardTransactions) {
        for (CardTransaction transaction : cardTransactions) {
            if (transaction.getStatus() != null && transaction.getStatus().equals("OK")) {
                return transaction;
            }
        }

        return null;
    }
}
