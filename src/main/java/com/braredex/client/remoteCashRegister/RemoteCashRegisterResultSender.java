/*
 * Keeps one remote cash register payment request in Android shared preferences and reports its
 * outcome to the connector service. start records the payment and receipt ids and marks the state
 * processing. Later, afterSuccess or afterError look up the stored payment only when the given
 * receipt matches the stored one, then send the finished or error state through updatePayment. The
 * local state is written only after the server accepts an update, so getState reflects the last
 * confirmed state. All data lives in one preferences file, so every instance reads and writes the
 * same values.
 */
package com.braredex.client.remoteCashRegister;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.braredex.client.PosApplication;
import com.braredex.client.kiosk.RemoteOrderPaymentState;
import com.braredex.client.receipt.model.ReceiptId;

public class RemoteCashRegisterResultSender {
    private static final RemoteCashRegisterResultSender instance = new RemoteCashRegisterResultSender();
    /**
     * Name of the preferences file that holds the three keys paymentId, receiptId and state.
     */
    private final String PREFS_NAME = "RemoteCashRegisterStorage";

    public static RemoteCashRegisterResultSender getInstance() {
        return instance;
    }

    public RemoteCashRegisterResultSender() {
    }

    /**
     * Overwrites any previously stored payment and receipt, so only one request is tracked at a
     * time. apply writes to disk asynchronously, but reads through the same SharedPreferences see
     * the new values at once.
     */
    public void start(RemoteCashRegisterPaymentRequestId paymentRequestId, ReceiptId receiptId) {
        SharedPreferences prefs = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("paymentId", paymentRequestId.getId().toString());
        editor.putString("receiptId", receiptId.getId().toString());
        editor.apply();
        updateState(RemoteCashRegisterState.processing);
    }

    private void updateState(RemoteCashRegisterState state) {
        SharedPreferences prefs = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("state", state.toDbValue());
        editor.apply();
    }

    public RemoteCashRegisterState getState() {
        // When no state has been stored yet, the fallback is the database value of cancelled taken
        // from RemoteOrderPaymentState, parsed by this enum's fromDbValue.
        String state = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("state", RemoteOrderPaymentState.cancelled.toDbValue());
        return RemoteCashRegisterState.fromDbValue(state);
    }

    public RemoteCashRegisterPaymentRequestId getPaymentId() {
        String paymentId = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("paymentId", null);
        return RemoteCashRegisterPaymentRequestId.fromString(paymentId);
    }

    public ReceiptId getReceiptId() {
        String receiptId = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("receiptId", null);
        return ReceiptId.fromString(receiptId);
    }

    /**
     * Returns null when the stored receipt differs from the given one, which makes afterSuccess
     * and afterError ignore receipts that were not registered through start.
     */
    private RemoteCashRegisterPaymentRequestId getPaymentId(ReceiptId receiptId) {
        SharedPreferences prefs = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ReceiptId receiptCashRegister = ReceiptId.fromString(prefs.getString("receiptId", null));

        if (receiptId.equals(receiptCashRegister)) {
            return RemoteCashRegisterPaymentRequestId.fromString(prefs.getString("paymentId", null));
        } else {
            return null;
        }
    }

    public void afterSuccess(ReceiptId receiptId) {
        RemoteCashRegisterPaymentRequestId remoteCashPaymentId = getPaymentId(receiptId);

        if (remoteCashPaymentId != null) {
            // A retry budget of 3 allows the first request plus up to three retries, so at most
            // four calls in total.
            updatePayment(remoteCashPaymentId, RemoteCashRegisterState.finished, receiptId, "", 3);
        }
    }

    public void afterError(ReceiptId receiptId, String errorMessage) {
        RemoteCashRegisterPaymentRequestId remoteCashPaymentId = getPaymentId(receiptId);

        if (remoteCashPaymentId != null) {
            updatePayment(remoteCashPaymentId, RemoteCashRegisterState.error, null, errorMessage, 3);
        }
    }

    /**
     * On failure with retry above zero, the same request is posted to the main looper again after
     * 2000 ms with retry reduced by one. At zero the error is dropped and the locally stored state
     * stays as it was.
     */
    public void updatePayment(RemoteCashRegisterPaymentRequestId remoteCashRegisterPaymentRequestId, RemoteCashRegisterState remoteCashRegisterState, ReceiptId receiptId, String message, int retry) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        PosApplication.get().getConnectorService().updateRemoteCashRegisterPayment(apiKey, remoteCashRegisterPaymentRequestId,
                remoteCashRegisterState, receiptId, message, () -> {
                    updateState(remoteCashRegisterState);
                }, error -> {
                    if (retry > 0) new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        updatePayment(remoteCashRegisterPaymentRequestId, remoteCashRegisterState, receiptId, message, retry - 1);
                    }, 2000);
                });
    }
}
