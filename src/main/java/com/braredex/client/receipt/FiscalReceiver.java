/*
 * Background WorkManager job that polls the server for the fiscal status of receipts still marked
 * waiting and saves each reply. doWork runs receiveFiscal in rounds: reload the waiting receipts,
 * sleep a growing delay, then query the connector for each receipt in turn. Each asynchronous
 * query is made blocking with a latch, and the reply is passed back through an AtomicReference
 * before storage is updated.
 */
package com.braredex.client.receipt;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.braredex.client.PosApplication;
import com.braredex.client.conf.ServerConf;
import com.braredex.client.conf.ServerConfiguration;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.FiscalStatus;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.company.CompanyId;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class FiscalReceiver extends Worker {

   private static final String WORK_NAME = "fiscalReceiver";
   /**
    * Fallbacks, waits in milliseconds, used when the server configuration leaves a value null or
    * out of range.
    */
   private static final int DEFAULT_BASE_WAIT_MS = 1000;
   private static final int DEFAULT_INCREMENT_WAIT_MS = 500;
   private static final int DEFAULT_RECEIVER_COUNT = 20;
   private static final long REPLY_TIMEOUT_SECONDS = 60;

   private final ReceiptStorage receiptStorage;
   private final ConnectorService connectorService;
   private final SettingsStorage settingsStorage;

   public FiscalReceiver(@NonNull Context context, @NonNull WorkerParameters workerParams) {
      super(context, workerParams);

      final PosApplication app = PosApplication.get();
      this.receiptStorage = app.getDbStorage().getReceiptStorage();
      this.connectorService = app.getConnectorService();
      this.settingsStorage = app.getSettingsStorage();
   }

   /**
    * A null context falls back to the application context. APPEND_OR_REPLACE queues this run after
    * a pending one with the same name, or replaces that chain if it failed or was cancelled.
    */
   public static void enqueueWork(Context context) {

      Context appContext;

      if (context == null) {
         appContext = PosApplication.get().getAppContext();
      } else {
         appContext = context;
      }

      OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FiscalReceiver.class).build();

      WorkManager
              .getInstance(appContext.getApplicationContext())
              .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);

   }

   @NonNull
   @Override
   public Result doWork() {
      // Nothing is polled without a company or with fiscal mode none.
      final CompanyId companyId = settingsStorage.getCompanyId();
      if (companyId != null && Fiscal.getFiscalMode() != FiscalMode.none) {
         receiveFiscal(companyId);
      }

      // Success on every path, timeouts and interruption included; receipts left unanswered simply
      // stay waiting in storage.
      return Result.success();
   }

   private void receiveFiscal(CompanyId companyId) {
      final String apiKey = settingsStorage.getApiKey();
      final ServerConf serverConf = ServerConfiguration.getInstance().getServerConf();

      final Integer receiverCount0 = serverConf.getFiscalReceiverCount();
      final Integer receiverWait0 = serverConf.getFiscalReceiverIncrementWait();
      final Integer receiverDelay0 = serverConf.getFiscalReceiverBaseWait();

      // Count must be positive and waits non-negative, so a configured 0 ms wait is kept while a 0
      // or null count becomes 20.
      final int receiverCount = (receiverCount0 != null && receiverCount0 > 0) ? receiverCount0 : DEFAULT_RECEIVER_COUNT;
      final long receiverWait = (receiverWait0 != null && receiverWait0 >= 0) ? receiverWait0 : DEFAULT_INCREMENT_WAIT_MS;
      final long receiverDelay = (receiverDelay0 != null && receiverDelay0 >= 0) ? receiverDelay0 : DEFAULT_BASE_WAIT_MS;

      // Each round re-reads the waiting list, so receipts resolved earlier drop out, and an empty
      // list ends polling early.
      for (int i = 0; i < receiverCount && !isStopped(); i++) {
         final List<ReceiptId> receiptIds = receiptStorage.getReceiptByFiscalStatus(FiscalStatus.waiting, companyId);

         if (receiptIds.isEmpty()) {
            break;
         }

         try {
            // Delay before round i is base + i x increment: with defaults 1000, 1500, 2000 ms, up
            // to 10500 ms in round 19, about 115 s of sleep over 20 rounds.
            Thread.sleep(((long) i * receiverWait) + receiverDelay);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
         }

         for (final ReceiptId receiptId : receiptIds) {
            if (isStopped()) {
               return;
            }

            // Fresh latch and holder per receipt, so a reply arriving after its timeout only fills
            // an abandoned holder and never lands on the next receipt.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<FiscalResult> resultRef = new AtomicReference<>();

            // The error callback releases the latch without a result, which the null check below
            // then skips.
            connectorService.getReceiptFiscalStatus(apiKey,
                    receiptId,
                    (fiscalStatus, message, code, serverComputedData) -> {
                       resultRef.set(new FiscalResult(fiscalStatus, message, code, serverComputedData));
                       latch.countDown();
                    },
                    el -> latch.countDown());

            final boolean received;

            try {
               received = latch.await(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return;
            }

            // After 60 s without a reply the receipt stays waiting and is asked about again next
            // round.
            if (!received) {
               continue;
            }

            final FiscalResult result = resultRef.get();

            if (result != null) {
               // Status and server-computed data are saved first; a refresh broadcast follows each
               // updated receipt.
               receiptStorage.updateReceiptFiscalStatus(receiptId, result.status, result.message, result.code);
               receiptStorage.updateServerComputedData(receiptId, result.serverComputedData);
               receiptStorage.sendRefreshReceiptsBroadcast();
            }
         }
      }
   }

   private static final class FiscalResult {
      final FiscalStatus status;
      final String message;
      final String code;
      final String serverComputedData;

      FiscalResult(FiscalStatus status, String message, String code, String serverComputedData) {
         this.status = status;
         this.message = message;
         this.code = code;
         this.serverComputedData = serverComputedData;
      }
   }
}
