/*
 * Receives the payment app's result URI and writes its status and a JSON snapshot onto the
 * matching card transaction. On a success it updates the receipt's payment and runs the follow-up
 * card steps. For every parsed result it refreshes the receipt list and queues uploads of receipts
 * and card transactions. Any failure is logged with the raw URI and shown as a toast. The activity
 * finishes in every case, so it never stays on screen.
 */
package com.braredex.client.viva;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;

import org.json.JSONException;

public class VivaPaymentCallBackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri intentData = intent.getData();
        if (intentData != null) {
            try {
                VivaTransaction vivaTransaction = VivaClient.parseResponse(intentData);
                CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();

                try {
                    // Both updates are keyed by the clientTransactionId that makePayment stored.
                    // The status is saved first, then the serialized snapshot.
                    cardTransactionStorage.updateTransaction(vivaTransaction.getTransactionId(), "", vivaTransaction.getStatus());
                    cardTransactionStorage.updateTransactionJson(vivaTransaction.getTransactionId(), vivaTransaction.serialize(), "");

                    ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
                    // The receipt is found through the receipt id recorded with the transaction
                    // when the payment was started.
                    Receipt receipt = receiptStorage.getReceiptById(PosApplication.get()
                            .getDbStorage()
                            .getCardTransactionStorage()
                            .getReceiptIdByTransaction(vivaTransaction.getTransactionId()));

                    // update payment for successful transactions
                    if (vivaTransaction.isSuccess()) {
                        // The payment is updated before the success follow-up runs. Any other
                        // status is recorded above but leaves the receipt untouched here.
                        Util.afterSuccessfulCardTransactionUpdatePayment(getBaseContext(), receipt);
                        Util.afterSuccessfulCardTransaction(getBaseContext(), receipt.getReceiptId(), true);
                    }
                    // The refresh broadcast and both upload queues run for failed results too.
                    receiptStorage.sendRefreshReceiptsBroadcast();
                    // send receipts
                    ReceiptSender.enqueueWork(getBaseContext());
                    // send card transactions
                    CardTransactionSender.enqueueWork(getBaseContext());
                } catch (JSONException e) {
                    // A failure in serialize is wrapped so the outer catch logs it and shows the
                    // same toast as any other error.
                    throw new RuntimeException(e);
                }


            } catch (Exception e) {
                String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                // If getMessage() is null, string concatenation prints "null" before the URI.
                PosApplication.get().getConnectorService().logError(apiKey, "viva", e.getMessage()+" "+intentData, e);
                Toast.makeText(this, "Cannot get correct response from VIVA. Is VIVA APP installed?", Toast.LENGTH_SHORT).show();
            }
        }

        // Runs whether the URI was missing, processed or failed.
        this.finish();

    }
}
