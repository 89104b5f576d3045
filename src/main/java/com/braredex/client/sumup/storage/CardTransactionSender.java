/*
 * Background job that sends every card transaction marked ready to the connector service, one at a
 * time, and marks each accepted one as sent. The asynchronous createTransaction call becomes a
 * blocking step: the thread waits on this service's monitor until either callback fires.
 */
package com.braredex.client.sumup.storage;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.FixJobIntentServiceImpl;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.connector.ConnectorService;

import java.util.List;

public class CardTransactionSender extends FixJobIntentServiceImpl {



    public static void enqueueWork(Context context) {
        // A null context falls back to the application context.
        enqueueWork(context==null?PosApplication.get().getAppContext():context, CardTransactionSender.class, 2001, new Intent());

    }

    @Override
    protected void onHandleWork(Intent intent) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        List<CardTransaction> readyTransactions = cardTransactionStorage.getReadyTransactions();
        ConnectorService connectorService = PosApplication.get().getConnectorService();
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        if (readyTransactions.size() == 0) {
            return;
        }
        for (CardTransaction transaction : readyTransactions) {
            try {
                // One-element array so the callbacks can set a flag that the waiting code reads; a
                // local boolean could not be assigned from a lambda.
                final boolean[] done = {false};
                connectorService.createTransaction(apiKey, transaction, ()->{
                    synchronized (this) {
                        done[0] = true;
                        this.notify();
                    }
                    cardTransactionStorage.setSentStatus(transaction.getForeignTransactionId());
                }, error -> {
                    synchronized (this) {
                        done[0] = true;
                        this.notify();
                    }
                });
                try {

                    synchronized (this)
                    {
                        // Looping on the flag covers a callback that ran before wait was reached,
                        // and also any spurious wakeup.
                        while (!done[0]) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt stops the whole batch; rows not yet sent stay ready for the
                    // next run.
                    return;
                }

            }

            catch (Exception e) { //If one transaction fail, try to send other
                Util.logException(getBaseContext(), "Cannot send transaction", e);
            }
        }
    }
}
