/*
 * Receives the return URI from the SumUp payment app, stores its result against the local card
 * transaction and closes at once. The foreign-tx-id, smp-message and smp-status query parameters
 * go to the card transaction storage, where the payment fragment's onResume can then read the
 * updated row.
 */
package com.braredex.client.sumup.transaction;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.sumup.storage.TransactionId;

public class SumUpPaymentCallBackActivity extends AppCompatActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();

        if (data != null) {
            TransactionId transactionId = TransactionId.fromString(data.getQueryParameter("foreign-tx-id"));

            String smpMessaage = data.getQueryParameter("smp-message");
            String smpStatus = data.getQueryParameter("smp-status");
            PosApplication.get().getDbStorage().getCardTransactionStorage().updateTransaction(transactionId, smpMessaage, smpStatus);

        }

        finish();
    }

}
