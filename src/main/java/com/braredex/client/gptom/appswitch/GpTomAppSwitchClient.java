/*
 * Runs card payments through a separate payment app reached as a bound service, and keeps each
 * payment's progress in card-transaction storage, keyed by receipt. start and close create and
 * drop the connector under the shared lock. doPayment either resumes an existing payment or
 * registers and creates a new one. startChecker then loops: it polls each non-final transaction
 * through processPayment, and its callbacks write the final result once. The lock guards the
 * connector reference, serializes applying results, and is the monitor the checker sleeps on and
 * notifyCheckerThread signals. pendingCalls counts poll chains still waiting for an answer, and
 * the checker drains it before returning.
 */
package com.braredex.client.gptom.appswitch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.foreground.BackgroundThreadForegroundService;
import com.braredex.client.gptom.GpTomSettings;
import com.braredex.client.gptom.GpTomTransactionRecord;
import com.braredex.client.gptom.GpTomTransactionResult;
import com.braredex.client.gptom.GpTomTransactionStatus;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GpTomAppSwitchClient {
    /**
     * Created eagerly, so every caller shares one connector, one lock and one pending-call
     * counter.
     */
    private static final GpTomAppSwitchClient instance = new GpTomAppSwitchClient();
    public static GpTomAppSwitchClient getInstance() {
        return instance;
    }
    /**
     * Reads the setting on every call, so start follows the current value rather than one cached
     * at construction.
     */
    public boolean isEnabled() {
       return GpTomSettings.getInstance().isAppSwitchEnabled();
    }

    /**
     * Assigned only inside the lock in start and close, and volatile so doPayment and the poll
     * callbacks, which read it without the lock, see the latest value; null before start and after
     * close.
     */
    private volatile GpTomAppSwitchConnector connector = null;

    private final Object lock = new Object();
    // number of asynchronous state/result requests still in progress
    private final AtomicInteger pendingCalls = new AtomicInteger(0);

    /**
     * A second start while a connector exists keeps the first one; binding completes
     * asynchronously, so the service may not be usable right after this returns.
     */
    public void start(FragmentActivity activity) {
        synchronized (lock) {
            if (isEnabled() && connector == null) {
                connector =  new GpTomAppSwitchConnector();
                connector.connect(activity);
            }
        }
    }

    /**
     * Clearing the field lets a later start bind a fresh connector; without a connector this does
     * nothing.
     */
    public void close(FragmentActivity activity) {
        synchronized (lock) {
            if (connector != null) {
                connector.close(activity);
                connector = null;
            }
        }
    }

    /**
     * True as soon as any stored transaction for the receipt has a non-final status; a receipt
     * with no stored transactions gives false.
     */
    private boolean isTransactionPending(ReceiptId receiptId) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        for (CardTransaction transaction : cardTransactionStorage.getTransactions(receiptId)) {
            GpTomTransactionStatus status = GpTomTransactionStatus.fromGpTomApiValue(transaction.getStatus());
            if (!status.isFinal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans in storage order and stops at the first COMPLETED transaction: the result is true only
     * if that one's stored JSON record says ACCEPTED, and unparsable JSON counts as not
     * successful.
     */
    private boolean isTransactionSuccessful(ReceiptId receiptId) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        for (CardTransaction transaction : cardTransactionStorage.getTransactions(receiptId)) {
            GpTomTransactionStatus status = GpTomTransactionStatus.fromGpTomApiValue(transaction.getStatus());
            if (status == GpTomTransactionStatus.COMPLETED) {
                try {
                    GpTomTransactionRecord transactionRecord = GpTomTransactionRecord.fromJson(new JSONObject(transaction.getJsonData()));
                    if (transactionRecord.getResult() == GpTomTransactionResult.ACCEPTED) {
                        return true;
                    }
                } catch (JSONException e) {
                    return false;
                }
                // only the first completed transaction is considered
                break;
            }
        }
        return false;
    }

    /**
     * Each non-final transaction gets a two-step chain: the live state first, then, only if that
     * state is final, the full result, which is written under the lock before the follow-up
     * payment or failure handling runs and the senders are queued. This runs from startChecker
     * while the lock is held, so a callback that arrives meanwhile blocks at its synchronized
     * block until the checker releases the lock in wait.
     */
    private void processPayment(Context context, ReceiptId receiptId) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        for (CardTransaction transaction : cardTransactionStorage.getTransactions(receiptId)) {
            GpTomTransactionStatus oldStatus = GpTomTransactionStatus.fromGpTomApiValue(transaction.getStatus());
            if (!oldStatus.isFinal()) {
                // Counted before the remote call, so the checker's drain loop sees the chain as
                // outstanding even before any callback runs.
                pendingCalls.incrementAndGet();
                connector.getTransactionState(transaction.getForeignTransactionId().toString(), status -> {
                    if (status.isFinal()) {
                        connector.getTransactionResult(transaction.getForeignTransactionId().toString(), record -> {
                            try {
                                // Only the first poll that sees the final state applies it.
                                synchronized (lock) {
                                    // Consecutive checker rounds can each leave a poll in flight
                                    // for the same transaction. Re-reading storage here keeps a
                                    // second arrival from updating the payment and queueing sends
                                    // twice, and returning still reaches the finally block, so the
                                    // counter drops.
                                    if (isStoredStatusFinal(receiptId, transaction.getForeignTransactionId())) {
                                        return;
                                    }
                                    // Status is written first, then the JSON record with its
                                    // result, then the ready flag.
                                    cardTransactionStorage.updateTransaction(transaction.getForeignTransactionId(), "", status.toDbValue());
                                    cardTransactionStorage.updateTransactionJson(transaction.getForeignTransactionId(), record.toJson().toString(), record.getResult().toDbValue());
                                    cardTransactionStorage.updateSetReady(transaction.getForeignTransactionId());
                                    if (record.getResult() == GpTomTransactionResult.ACCEPTED) {
                                        Util.afterSuccessfulCardTransactionUpdatePayment(context,
                                                PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId));
                                        Util.afterSuccessfulCardTransaction(context, receiptId, false);
                                    } else {
                                        Util.afterFailCardTransaction(receiptId);
                                    }
                                    ReceiptSender.enqueueWork(context);
                                    CardTransactionSender.enqueueWork(context);
                                }
                            } catch (JSONException e) {
                                // A JSON failure while serializing the record escapes as an
                                // unchecked exception after the finally block has decremented the
                                // counter.
                                throw new RuntimeException(e);
                            } finally {
                                onPollFinished();
                            }
                        });
                    } else {
                        // A non-final state ends this chain; the next checker round polls the
                        // transaction again.
                        onPollFinished();
                    }
                });
            }
        }
    }

    /**
     * Matches the stored transaction by the string form of its foreign id; an id not found counts
     * as not final, so the caller goes on to apply the result.
     */
    private boolean isStoredStatusFinal(ReceiptId receiptId, TransactionId transactionId) {
        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        for (CardTransaction transaction : cardTransactionStorage.getTransactions(receiptId)) {
            if (transaction.getForeignTransactionId().toString().equals(transactionId.toString())) {
                return GpTomTransactionStatus.fromGpTomApiValue(transaction.getStatus()).isFinal();
            }
        }
        return false;
    }

    /**
     * The decrement happens outside the monitor, and notifyAll on pendingCalls wakes only the
     * checker's drain loop, not the polling rounds.
     */
    private void onPollFinished() {
        pendingCalls.decrementAndGet();
        synchronized (pendingCalls) {
            // notifyAll must be called while owning the pendingCalls monitor, and the drain loop
            // rechecks the count after it wakes.
            pendingCalls.notifyAll();
        }
    }

    /**
     * Three cases, in order: a receipt with an accepted transaction only shows a toast; one with a
     * pending transaction restarts the background service, if a connector exists, instead of
     * registering a second payment; otherwise a new transaction is registered. For a new
     * transaction, the callback stores it with status CREATED, starts the background service, and
     * only then asks the payment app to create the sale.
     */
    public void doPayment(Context context, BigDecimal amount, ReceiptId receiptId, String originReference) {

        if (isTransactionSuccessful(receiptId)) {
            toast(context, "Transaction is already successful");
        } else if (isTransactionPending(receiptId)) {
            if (connector != null) {
                BackgroundThreadForegroundService.startService(context, BackgroundThreadForegroundService.Type.gpTomAppSwitch, receiptId);
            }
        } else {
            // This callback may run off the main thread, which is why toast and alert post their
            // UI work to the main looper.
            connector.registerTransaction((transactionId, error) -> {
                if (error != null) {
                    alert(context, error);
                } else {
                    TransactionId id = TransactionId.fromString(transactionId);
                    CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
                    try {
                        // If the insert fails, the catch shows a toast, and neither the background
                        // service nor the payment-app transaction is started.
                        cardTransactionStorage.createTransaction(id, receiptId, TransactionSource.gpTomSwitch);
                        cardTransactionStorage.updateTransaction(id, "", GpTomTransactionStatus.CREATED.toDbValue());
                        BackgroundThreadForegroundService.startService(context, BackgroundThreadForegroundService.Type.gpTomAppSwitch, receiptId);
                        // The record passed to this callback is ignored; the stored result comes
                        // only from polling, and the callback just wakes the checker so it polls
                        // without waiting out its 2 seconds.
                        connector.createTransaction(transactionId,
                                amount,
                                GpTomSettings.getInstance().isTip(),
                                originReference,
                                record -> {
                            // Wake up the background thread
                                    notifyCheckerThread();
                                });
                    } catch (DbInsertException e) {
                        toast(context, "Cannot store the card transaction");
                    }
                }
            });
        }
    }

    /**
     * Posting to the main looper lets this be called from the service callback threads.
     */
    private void toast(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Shows the error text in a dialog whose only button does nothing but close it, again posted
     * to the main thread.
     */
    private void alert(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("OK", (dialog, which) -> {
                // do nothing
            });
            builder.setMessage(text);
            builder.show();
        });
    }

    private void notifyCheckerThread() {
        synchronized (lock) {
            // notify wakes at most one thread waiting on the lock. If nothing is waiting the
            // signal is lost, which only means the checker polls on its next timed round.
            lock.notify();
        }
    }

    /**
     * Blocks the calling thread for up to the polling period plus the drain period.
     */
    public void startChecker(Context context, ReceiptId id) {
        // wait max for 3 minutes
        int attempt = 0;
        // 90 attempts of 2 seconds give the 3 minutes. A notify ends a wait early but still counts
        // as an attempt, so frequent wake-ups end the loop sooner.
        int maxAttempts = 90;
        int waitNextSeconds = 2;
        while (true) {
            synchronized (lock) {
                // The loop ends as soon as nothing is pending. With no connector it keeps waiting
                // without polling, until the status turns final or the attempts run out.
                if (isTransactionPending(id)) {
                    if(connector != null) {
                        // A new poll starts for every pending transaction on each round, whether
                        // or not the previous round's polls have answered.
                        processPayment(context, id);
                    }
                } else {
                    // no transaction pending - stop waiting
                    break;
                }
                try {
                    // wait() releases lock, which lets notifyCheckerThread take it to notify.
                    lock.wait(waitNextSeconds*1000);
                } catch (InterruptedException e) {
                    // give up
                    break;
                }

                attempt++;
                if (attempt == maxAttempts) break;
            }
        }
        // wait for queue to be empty...
        attempt = 0;
        // At most 5 waits of 2 seconds, so about 10 seconds for the last polls' callbacks to
        // finish writing before startChecker returns; an interrupt ends the drain at once.
        maxAttempts = 5;
        // Checked again under the monitor so a callback finishing between the two checks does not
        // cost a full 2-second wait.
        while (attempt < maxAttempts && pendingCalls.get() > 0) {
            synchronized (pendingCalls) {
                if (pendingCalls.get() > 0) {
                    try {
                        pendingCalls.wait(waitNextSeconds * 1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // The attempt counts even when the recheck found the counter already at zero.
                attempt++;
            }
        }
    }
}
