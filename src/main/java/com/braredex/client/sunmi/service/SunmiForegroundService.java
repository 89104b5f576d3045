/*
 * Runs a Nexo card payment for a stored receipt as a short-lived foreground service. Each start
 * command shows a notification and hands the intent to one worker thread. That thread checks the
 * terminal, records a card transaction row, charges the card and stores the outcome. It then
 * either validates the receipt as paid by card or reports the failure. User messages are posted to
 * the main thread.
 */
package com.braredex.client.sunmi.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptUtil;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;
import com.braredex.client.sumup.storage.TransactionSource;
import com.braredex.client.sunmi.nexo.NexoConnector;
import com.braredex.client.sunmi.nexo.NexoResult;
import com.braredex.client.sunmi.nexo.NexoServiceData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SunmiForegroundService extends Service {

    public static String CHANNEL_ID="payment_channel_id";
    private static final int NOTIF_ID = 1;

    /**
     * A single thread, so payments from successive start commands run one at a time in submission
     * order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("Terminal service").setContentText("Payment").setSmallIcon(R.drawable.ic_launcher_foreground).build();
        // Promoted to foreground before the work is queued, so the payment runs while the service
        // is in foreground mode.
        startForeground(NOTIF_ID, notification);

        // Foreground mode ends and the service stops after doWork returns, including its early
        // returns, or throws.
        executor.submit(() -> {
            try {
                doWork(intent);
            } finally {
                stopForeground(true);
                stopSelf();
            }
        });
        // Not sticky, so if the process is killed Android does not restart the service and an
        // interrupted payment is not redone here.
        return START_NOT_STICKY;
    }

    private void doWork(Intent intent)
    {
        // Returns before reading extras or touching storage, so no transaction row exists when the
        // terminal test fails.
        if (!NexoConnector.getInstance().testNexo()) {
            doInGUI(() -> Toast.makeText(getBaseContext(), getResources().getString(R.string.no_nexo), Toast.LENGTH_LONG).show());
            return;
        }

        NexoServiceData nexoServiceData = (NexoServiceData)intent.getSerializableExtra("nexoData");
        ReceiptId receiptId = (ReceiptId)intent.getSerializableExtra("receiptId");

        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        Receipt rec = receiptStorage.getReceiptById(receiptId);

        // Prevents charging twice: a receipt already paid by card only gets a notice.
        if (rec.getPaymentType() == PaymentType.CARD) {
            doInGUI(() -> Toast.makeText(getBaseContext(), R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show());
            return;
        }

        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        // The row is written before the terminal is charged, so every attempt has a record keyed
        // by the Nexo transaction id; if the insert fails, no payment is made.
        try {
            cardTransactionStorage.createTransaction(nexoServiceData.getTransactionId(),receiptId, TransactionSource.sunmi);
        } catch (DbInsertException e) {
            doInGUI(() -> Toast.makeText(getBaseContext(), "Cannot store the card transaction", Toast.LENGTH_LONG).show());
            return;
        }

        NexoResult nexoResult = NexoConnector.getInstance().makePayment(nexoServiceData);
        // If either message is null, Java string concatenation writes the literal text null into
        // the stored status.
        cardTransactionStorage.updateTransaction(nexoServiceData.getTransactionId(),
                nexoResult.getAdditionalResponse() + " " + nexoResult.getInternalErrorMessage(),nexoResult.isSuccess() ? "success" : "failed");
        // The transaction is marked ready only when response JSON exists, yet the sender below is
        // queued either way.
        if (nexoResult.getJsonData() != null) {
            cardTransactionStorage.updateTransactionJson(nexoServiceData.getTransactionId(), nexoResult.getJsonData(), "");
            cardTransactionStorage.updateSetReady(nexoServiceData.getTransactionId());
        }

        // Queued after the row updates, so the sender runs after the final status is written.
        CardTransactionSender.enqueueWork(this);

        if (nexoResult.isSuccess()) {
            ReceiptUtil.setPaymentTypeAndValidate(this,receiptId,PaymentType.CARD);
            receiptStorage.sendRefreshReceiptsBroadcast();
            ReceiptSender.enqueueWork(getBaseContext());
            Util.afterSuccessfulCardTransaction(getBaseContext(),rec.getReceiptId(),false);
        }
        else {
            Util.afterFailCardTransaction(receiptId);
            doInGUI(() -> Toast.makeText(getBaseContext(), R.string.transaction_cancelled, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * A new Handler on the main looper lets the worker thread show toasts on the UI thread.
     */
    private void doInGUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; returning null refuses binding.
        return null;
    }
}
