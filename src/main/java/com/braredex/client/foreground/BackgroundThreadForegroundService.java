package com.braredex.client.foreground;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.comgate.cloud.ComgateCloudClient;
import com.braredex.client.gptom.appswitch.GpTomAppSwitchClient;
import com.braredex.client.kiosk.RemoteOrderPaymentId;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.softpay.SoftPayClient;
import com.braredex.client.sunmi.service.NexoClient;
import com.braredex.client.teya.TeyaClient;
import com.braredex.client.teyasdk.TeyaSdkClient;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the blocking work of the card payment clients in the foreground, so a payment keeps running
 * while the app is in the background. Each Type has its own worker thread: work of one type runs
 * in order, different types run side by side. The service stops itself when no work is left.
 */
public class BackgroundThreadForegroundService extends Service {

    public static final String CHANNEL_ID = "payment_channel_id";
    private static final int NOTIF_ID = 2;

    private static final String TYPE = "type";
    private static final String RECEIPT_ID = "receiptId";
    private static final String TOTAL = "total";
    private static final String REMOTE_ORDER_PAYMENT_ID = "remoteOrderPaymentId";

    public enum Type {
        nexo,
        teyaCloud,
        teyaSDK,
        softPayCloud,
        comgateCloud,
        gpTomAppSwitch
    }

    private final Map<Type, ExecutorService> executors = new EnumMap<>(Type.class);
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Touched only on the main thread: tasks report their end through the handler.
     */
    private int running = 0;
    private int lastStartId = 0;

    public static void startService(Context context, Type type, ReceiptId receiptId) {
        startService(context, type, receiptId, null, null);
    }

    public static void startService(Context context, Type type, ReceiptId receiptId, BigDecimal total) {
        startService(context, type, receiptId, total, null);
    }

    /**
     * A null receiptId asks the client only to settle its unfinished transactions.
     */
    public static void startService(Context context, Type type, ReceiptId receiptId, BigDecimal total, RemoteOrderPaymentId remoteOrderPaymentId) {
        Intent intent = new Intent(context, BackgroundThreadForegroundService.class);
        intent.putExtra(TYPE, type);
        intent.putExtra(RECEIPT_ID, receiptId);
        intent.putExtra(TOTAL, total);
        if (remoteOrderPaymentId != null) {
            intent.putExtra(REMOTE_ORDER_PAYMENT_ID, remoteOrderPaymentId.toString());
        }
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Settles transactions left unfinished by an earlier run (app killed during a payment) for
     * every client that is enabled and can do so without a receipt.
     */
    public static void startTransactionChecker(Context context) {
        try {
            if (PosApplication.get().getSettingsStorage().getCompanyId() == null) {
                return;
            }
            if (TeyaClient.isEnabled()) {
                startService(context, Type.teyaCloud, null);
            }
            if (SoftPayClient.isEnabled()) {
                startService(context, Type.softPayCloud, null);
            }
            if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON
                    || PosApplication.get().getSettingsStorage().isSunmiExternalServer()) {
                startService(context, Type.nexo, null);
            }
        } catch (Exception e) {
            Log.e("foreground", "Cannot start the transaction checker", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Terminal service")
                .setContentText("Payment")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .build();
        startForeground(NOTIF_ID, notification);

        lastStartId = startId;
        if (intent == null || intent.getSerializableExtra(TYPE) == null) {
            // Nothing to do, e.g. a restart after the process was killed.
            stopWhenIdle();
            return START_NOT_STICKY;
        }

        Type type = (Type) intent.getSerializableExtra(TYPE);
        ReceiptId receiptId = (ReceiptId) intent.getSerializableExtra(RECEIPT_ID);
        BigDecimal total = (BigDecimal) intent.getSerializableExtra(TOTAL);
        RemoteOrderPaymentId remoteOrderPaymentId = RemoteOrderPaymentId.fromString(intent.getStringExtra(REMOTE_ORDER_PAYMENT_ID));

        ExecutorService executor = executors.get(type);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            executors.put(type, executor);
        }
        running++;
        Context context = getApplicationContext();
        executor.submit(() -> {
            try {
                doWork(context, type, receiptId, total, remoteOrderPaymentId);
            } catch (Exception e) {
                Log.e("foreground", "Background work " + type + " failed", e);
            } finally {
                handler.post(() -> {
                    running--;
                    stopWhenIdle();
                });
            }
        });
        // NOT_STICKY: a killed payment is not retried from here, the transaction checker settles
        // it on the next start.
        return START_NOT_STICKY;
    }

    /**
     * Blocks until the client's payment ends.
     */
    private void doWork(Context context, Type type, ReceiptId receiptId, BigDecimal total, RemoteOrderPaymentId remoteOrderPaymentId) {
        switch (type) {
            case nexo:
                NexoClient.doBackgroundWork(context, receiptId);
                break;
            case teyaCloud:
                TeyaClient.getInstance().startBackgroundTransaction(context, receiptId, total, remoteOrderPaymentId);
                break;
            case teyaSDK:
                TeyaSdkClient.getInstance().startBackgroundTransaction(context, receiptId, total);
                break;
            case softPayCloud:
                SoftPayClient.getInstance().processCardPayment(context, receiptId, remoteOrderPaymentId);
                break;
            case comgateCloud:
                ComgateCloudClient.getInstance().processCardPayment(context, receiptId);
                break;
            case gpTomAppSwitch:
                GpTomAppSwitchClient.getInstance().startChecker(context, receiptId);
                break;
        }
    }

    /**
     * stopSelf with the last start id does nothing if a newer start has arrived meanwhile.
     */
    private void stopWhenIdle() {
        if (running == 0) {
            stopForeground(true);
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets queued work finish, but takes no new work.
        for (ExecutorService executor : executors.values()) {
            executor.shutdown();
        }
        executors.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
