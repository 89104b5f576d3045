/*
 * Connects POS receipts to the card SDK through one eagerly created singleton. goTeya starts a
 * foreground service with an unpaid receipt's id and card total. startBackgroundTransaction
 * records a transaction row, starts the SDK payment and blocks until the callback reports a final
 * or null status, or until 60 seconds pass. Every reported status and JSON is stored, and final
 * states go through finalizeTransaction, which marks the transaction ready and updates the receipt
 * for success or failure. init registers the same finalization for results the SDK reports
 * afterwards as missed.
 */
package com.braredex.client.teyasdk;

import android.content.Context;
import android.widget.Toast;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.foreground.BackgroundThreadForegroundService;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;
import com.braredex.client.teya.connector.TeyaPaymentStatus;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.UUID;

public class TeyaSdkClient {
    private static TeyaSdkClient instance;

    public static TeyaSdkClient getInstance() {
        return instance;
    }

    static {
        instance = new TeyaSdkClient();
    }

    public void init(Context context) {

        // The factory makes a new SDK object on each call, so this object is separate from the one
        // that makePayment later uses. Statuses that are not final are ignored here.
        TeyaSdkFactory.getInstance().init((status, transactionId) -> {
            try {
                if (status.isFinal()) {

                    // The receipt is found through the receipt id stored with the transaction when
                    // it was created.
                    ReceiptId receiptId = PosApplication.get().getDbStorage().getCardTransactionStorage().getReceiptIdByTransaction(transactionId);
                    Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

                    finalizeTransaction(context, transactionId, status, receipt);
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed so the SDK callback never throws.
                Util.logException(null, "Cannot process missed transaction", e);
            }
        });

    }

    public void printPaper(Context c, Paper p) {
        // A new printer object is created by reflection on each print.
        TeyaSdkFactory.getPrinterInstance().print(p, c);
    }

    public void goTeya(Context c, Receipt receipt) {
        // A receipt already paid by card only shows a notice and starts no service.
        if (receipt.getPaymentType() == PaymentType.CARD) {
            Toast.makeText(c, R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
            return;
        }

        // The total is computed for the CARD payment type from the receipt items.
        BigDecimal total = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());

        BackgroundThreadForegroundService.startService(c, BackgroundThreadForegroundService.Type.teyaSDK, receipt.getReceiptId(), total);
    }

    /**
     * Runs a card payment through the SDK and blocks the calling thread until a final state is reached
     * or 60 seconds have passed.
     */
    public void startBackgroundTransaction(Context context, ReceiptId receiptId, BigDecimal finalSum) {

        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

        // The receipt is reloaded from storage, and the method returns silently if it is already
        // paid by card.
        if (receipt.getPaymentType() == PaymentType.CARD) {
            return;
        }

        // generate one-time transaction id, store to database
        TransactionId transactionId = TransactionId.fromUUID(UUID.randomUUID());

        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();

        try {
            cardTransactionStorage.createTransaction(transactionId, receiptId, TransactionSource.teyaSDK);

        } catch (DbInsertException e) {
            // If the row cannot be inserted, no payment is started, since callbacks would have no
            // row to update.
            return;
        }


        // The row is set to NEW before the SDK is called.
        cardTransactionStorage.updateTransaction(transactionId, "", TeyaPaymentStatus.NEW.toApiValue());

        Object locker = new Object();
        // A one-element array lets the lambda set the flag, because locals captured by a lambda
        // must be effectively final.
        final boolean[] finished = new boolean[1];

        // Converts to minor units and truncates the rest: 12.50 gives 1250, and 12.345 gives 1234.
        int amount = finalSum.multiply(new BigDecimal("100")).intValue();
        boolean printMerchant = PrintStorage.getInstance(context).isPrintMerchantCardReceipt();
        boolean printCustomer = PrintStorage.getInstance(context).isPrintCustomerCardReceipt();

        try {
            TeyaSdkInterface sdk = TeyaSdkFactory.getInstance();
            Currency currency = receipt.getCurrency();
            // The callback may run many times, and each run updates the stored row.
            sdk.makePayment(transactionId, amount, currency, printMerchant, printCustomer, (innerStatus, json) -> {
                try {
                    if (innerStatus != null) {
                        cardTransactionStorage.updateTransaction(transactionId, "", innerStatus.toApiValue());
                    }
                    if (json != null) {
                        cardTransactionStorage.updateTransactionJson(transactionId, "{}", json);
                    }
                    if (innerStatus != null && innerStatus.isFinal()) {
                        finalizeTransaction(context, transactionId, innerStatus, receipt);
                    }
                } finally {
                    // A null status or a final one releases the waiting thread. Intermediate
                    // statuses keep it blocked.
                    if (innerStatus == null || innerStatus.isFinal()) {
                        // used to free background thread
                        synchronized (locker) {
                            // The flag is set under the lock before notify, so a callback that
                            // arrives before the wait starts is still seen by the check below.
                            finished[0] = true;
                            locker.notify();
                        }
                    }
                }
            });

            // wait for whole state machine thread to finish
            synchronized (locker) {
                try {
                    if (!finished[0]) {
                        // Returns on notify or after 60000 ms, and any interrupt is swallowed.
                        // After a timeout the method returns, but later callbacks still update and
                        // finalize the transaction.
                        locker.wait(60000L);
                    }
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
            // Failure to load the SDK or start the payment shows a short toast with the exception
            // message.
            Toast.makeText(context, "Teya error " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void finalizeTransaction(Context context, TransactionId transactionId, TeyaPaymentStatus status, Receipt receipt) {
        // The transaction is marked ready for every final outcome, not only for success.
        PosApplication.get().getDbStorage().getCardTransactionStorage().updateSetReady(transactionId);

        // Only SUCCESSFUL counts as paid; CANCELLED and FAILED take the failure path.
        if (status == TeyaPaymentStatus.SUCCESSFUL) {
            Util.afterSuccessfulCardTransactionUpdatePayment(context, receipt);
            Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), false);
            // Queues upload of the receipt and the card transaction.
            ReceiptSender.enqueueWork(context);
            CardTransactionSender.enqueueWork(context);
        } else {
            Util.afterFailCardTransaction(receipt.getReceiptId());
        }
    }
}
