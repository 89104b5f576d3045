/*
 * Checks in the background whether the payment terminal answers, stores the outcome as the
 * sunmi-payment-ready setting and can show a toast about it. enqueueTestWork builds the intent and
 * queues it. onHandleWork reads the message flag, runs testNexo and writes the setting as true or
 * false.
 */
package com.braredex.client.sunmi.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.FixJobIntentServiceImpl;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.sunmi.nexo.NexoConnector;

public class SunmiJobIntent extends FixJobIntentServiceImpl {


    public static void enqueueTestWork(Context context, boolean message) {
        // A null context falls back to the application context from PosApplication.
        if (context == null) {
            context = PosApplication.get().getAppContext();
        }
        Intent i = new Intent();
        i.putExtra("nexoTest", true);
        i.putExtra("message", message);
        enqueueWork(context, SunmiJobIntent.class, 2201, i);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The flag defaults to false, so an intent without the extra updates the setting without
        // any toast.
        boolean message = intent.getBooleanExtra("message", false);
        if (NexoConnector.getInstance().testNexo()) {
            PosApplication.get().getSettingsStorage().setSunmiPaymentReady(true);
            if (message) {
                Handler handler = new Handler(Looper.getMainLooper());
                // The toast is posted to the main looper rather than shown from the work thread.
                handler.post(() -> Toast.makeText(this, R.string.succes_stored, Toast.LENGTH_SHORT).show());
            }
        } else {
            PosApplication.get().getSettingsStorage().setSunmiPaymentReady(false);
            if (message) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> Toast.makeText(this, R.string.error_network, Toast.LENGTH_SHORT).show());
            }
        }
    }
}
