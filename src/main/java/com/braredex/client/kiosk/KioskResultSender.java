/*
 * Remembers which kiosk payment belongs to which receipt and reports the payment outcome to the
 * server. start stores the payment id, the receipt id and a payRequest state in private shared
 * preferences. afterSuccess and afterError later look the payment up by receipt id and send the
 * final state. The locally stored state changes only once the server has accepted an update.
 */
package com.braredex.client.kiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.braredex.client.PosApplication;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.receipt.fragment.PostReceiptUtil;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;

public class KioskResultSender {

    private static final KioskResultSender instance = new KioskResultSender();

    private final String PREFS_NAME = "KioskStorage";

    public static KioskResultSender getInstance(){
        return instance;
    }

    public void start(RemoteOrderPaymentId remoteOrderPaymentId, ReceiptId receiptId){
        SharedPreferences.Editor editor = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("paymentId", remoteOrderPaymentId.getId().toString());
        editor.putString("receiptId", receiptId.getId().toString());
        editor.apply();
        updateState(RemoteOrderPaymentState.payRequest);
    }

    private void updateState(RemoteOrderPaymentState newState) {
        SharedPreferences.Editor editor = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("state", newState.toDbValue());
        editor.apply();
    }

    public RemoteOrderPaymentState getState(){
        SharedPreferences prefs = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored state the payment reads as cancelled, so a device that never started a
        // kiosk payment sees a final state.
        String dbValue = prefs.getString("state", RemoteOrderPaymentState.cancelled.toDbValue());
        return RemoteOrderPaymentState.fromDbValue(dbValue);
    }

    public RemoteOrderPaymentId getPaymentId(){
        SharedPreferences prefs = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String paymentIdStr = prefs.getString("paymentId", null);
        return RemoteOrderPaymentId.fromString(paymentIdStr);
    }

    /**
     * Returns the stored payment id only when the receipt id matches the one saved by start. For
     * any other receipt it returns null, and that result is not reported.
     */
    private RemoteOrderPaymentId getPaymentId(ReceiptId receiptId){
        SharedPreferences prefs = PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ReceiptId receiptIdSaved = ReceiptId.fromString(prefs.getString("receiptId", null));
        if(receiptId.equals(receiptIdSaved)){
            String paymentIdStr = prefs.getString("paymentId", null);
            return RemoteOrderPaymentId.fromString(paymentIdStr);
        }
        else{
            return null;
        }
    }

    public void afterSuccess(ReceiptId receiptId){
        RemoteOrderPaymentId remoteOrderPaymentId = getPaymentId(receiptId);
        if(remoteOrderPaymentId!=null) {
            // Polls on a background thread for the order to be created, checking up to ten times
            // with 500 ms pauses; on the tenth pass it reports finished regardless. Example: if
            // the order is never created there are nine pauses, so the report goes out after about
            // 4.5 s.
            Thread thread = new Thread(() -> {
                for(int i=0 ; i<10; i++){
                    if(PostReceiptUtil.isOrderCreated(receiptId) || i==9){
                        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
                        updateKioskPayment(remoteOrderPaymentId, RemoteOrderPaymentState.finished, receiptId, receipt.getBillId(), "", 3);
                        break;
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * The error report carries no receipt or bill id, only the message.
     */
    public void afterError(ReceiptId receiptId, String errorMessage){
        RemoteOrderPaymentId remoteOrderPaymentId = getPaymentId(receiptId);
        if(remoteOrderPaymentId!=null) {
            updateKioskPayment(remoteOrderPaymentId, RemoteOrderPaymentState.error, null, null, errorMessage, 3);
        }
    }

    /**
     * On failure with retry above zero, the same update is posted to the main looper 2000 ms later
     * with retry lowered by one. Starting from 3 this allows four attempts in total. After the
     * last failure the stored state stays as it was.
     */
    public void updateKioskPayment(RemoteOrderPaymentId remoteOrderPaymentId, RemoteOrderPaymentState state, ReceiptId receiptId, BillId billId,
                                             String message, int retry){
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        PosApplication.get().getConnectorService().updateKioskPayment(apiKey, remoteOrderPaymentId, state, receiptId, billId, message, () -> {
            updateState(state);
            }, throwable -> {
            //on error
            if(retry>0) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(() -> {
                        updateKioskPayment(remoteOrderPaymentId, state, receiptId, billId, message, retry - 1);
                }, 2000);
            }
        });
    }

}
