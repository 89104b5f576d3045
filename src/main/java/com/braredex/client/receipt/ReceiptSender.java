/*
 * Background WorkManager job that uploads locally stored receipts, receipt edits and cash records
 * to the server, then drives fiscalisation according to the current fiscal mode. doWork reads
 * pending ids from storage by sync status for the configured company and hands each list to a send
 * method. Each send method makes an asynchronous connector call per record and blocks the worker
 * thread in awaitReply until a success or error callback calls notify on this worker or the
 * timeout passes. The callbacks write the new status back to storage and broadcast a refresh.
 * Static helpers enqueue the job, report whether anything is still unsent (logging samples to the
 * server if so), and count receipts not yet fiscalised.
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
import com.braredex.client.cash.CashRecord;
import com.braredex.client.cash.CashRecordId;
import com.braredex.client.cash.CashRecordStorage;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.fiscal.skFiscal.SkFiscalClient;
import com.braredex.client.receipt.model.FiscalStatus;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.SyncCreateStatus;
import com.braredex.client.receipt.model.SyncUpdateStatus;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.storage.DbInsertException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Worker whose own instance is the monitor that awaitReply waits on and that every connector
 * callback notifies, which is what keeps the send loops to one outstanding request at a time.
 */
public class ReceiptSender extends Worker {

    /**
     * Maximum time to wait for a server reply.
     */
    private static final long REPLY_TIMEOUT_MS = 60 * 1000;

    /**
     * Unique work name, so that with APPEND_OR_REPLACE a new request is chained after a pending
     * sender run instead of running beside it, and replaces the chain if the earlier run failed or
     * was cancelled.
     */
    private static final String WORK_NAME = "receiptSender";

    /**
     * These four fields are only set at the start of doWork, so every private send method depends
     * on doWork having run first.
     */
    private ReceiptStorage receiptStorage;
    private CashRecordStorage cashRecordStorage;
    private ConnectorService connectorService;
    private SettingsStorage settingsStorage;

    public ReceiptSender(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * A null context falls back to the application's context, so callers without a Context can
     * still schedule a run.
     */
    public static void enqueueWork(Context context) {
        if(context == null)
            context = PosApplication.get().getAppContext();

        WorkManager mgr = WorkManager.getInstance(context.getApplicationContext());
        mgr.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, new OneTimeWorkRequest.Builder(ReceiptSender.class).build());
    }

    /**
     * Returns true when no company is configured, since nothing is queried then; otherwise true
     * only when all six sync lists are empty.
     */
    public static boolean isEverythingSend() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        CashRecordStorage cashRecordStorage = PosApplication.get().getDbStorage().getCashRecordStorage();

        CompanyId companyId = settingsStorage.getCompanyId();

        boolean everythingSend = true;

        if(companyId != null) {
            List<ReceiptId> notSendReceiptsId = receiptStorage.getReceiptByCreateStatus(SyncCreateStatus.SYNC_REQUIRED, companyId);
            List<ReceiptId> errorCreateReceiptsId = receiptStorage.getReceiptByCreateStatus(SyncCreateStatus.ERROR, companyId);
            List<ReceiptId> notUpdateReceiptsId = receiptStorage.getReceiptByUpdateStatus(Arrays.asList(SyncUpdateStatus.UPDATE_REQUIRED, SyncUpdateStatus.UPDATE_PROCESSING), companyId);
            List<ReceiptId> errorUpdateReceiptsId = receiptStorage.getReceiptByUpdateStatus(Collections.singletonList(SyncUpdateStatus.ERROR), companyId);

            List<CashRecordId> notSendCashReiptsId = cashRecordStorage.getCashRecordByCreateStatus(SyncCreateStatus.SYNC_REQUIRED, companyId);
            List<CashRecordId> errorCreateCashReiptsId = cashRecordStorage.getCashRecordByCreateStatus(SyncCreateStatus.ERROR, companyId);

            List<ReceiptId> fiscalToSendId = receiptStorage.getReceiptByFiscalStatus(FiscalStatus.required, companyId);
            List<ReceiptId> fiscalToReceiveId = receiptStorage.getReceiptByFiscalStatus(FiscalStatus.waiting, companyId);

            // Fiscal lists are fetched only for the log and do not affect the result: for example,
            // zero pending syncs with two receipts in fiscal status required still returns true
            // and logs nothing.
            everythingSend = notSendReceiptsId.size() == 0 &&
                    errorCreateReceiptsId.size() == 0 &&
                    notUpdateReceiptsId.size() == 0 &&
                    errorUpdateReceiptsId.size() == 0 &&
                    notSendCashReiptsId.size() == 0 &&
                    errorCreateCashReiptsId.size() == 0;

            // The log lists all eight categories in fixed order, each with its count, the company
            // id and up to three sample records, so one unsent item also pulls in the empty
            // categories' headers.
            if(!everythingSend) {
                StringBuilder sb = new StringBuilder();


                generateLogReceipt(sb, notSendReceiptsId, "okReceipts");
                generateLogReceipt(sb, errorCreateReceiptsId, "failedReceipts");
                generateLogReceipt(sb, notUpdateReceiptsId, "updateReceipts");
                generateLogReceipt(sb, errorUpdateReceiptsId, "failedUpdateReceipts");

                generateLogCash(sb, notSendCashReiptsId, "okCashRecords");
                generateLogCash(sb, errorCreateCashReiptsId, "failedCashRecords");

                generateLogReceipt(sb, fiscalToSendId, "fiscalToSend");
                generateLogReceipt(sb, fiscalToReceiveId, "fiscalToReceive");


                String log = sb.toString();
                // The report goes to the server through the connector's error log under the tag
                // "sender"; the final argument is passed as null.
                PosApplication.get().getConnectorService().logError(settingsStorage.getApiKey(), "sender", log, null);
            }

        }

        return everythingSend;
    }

    /**
     * Sums receipts in the required, waiting and errorRetry fiscal statuses, e.g. 2 required, 1
     * waiting and 0 errorRetry give 3; with no company configured it returns 0 without touching
     * storage.
     */
    public static int getNotFiscalizedCount() {
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        if(companyId == null)
            return 0;

        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        int notFiscalizedCount = 0;
        for(FiscalStatus status : Arrays.asList(FiscalStatus.required, FiscalStatus.waiting, FiscalStatus.errorRetry)) {
            notFiscalizedCount = notFiscalizedCount + receiptStorage.getReceiptByFiscalStatus(status, companyId).size();
        }

        return notFiscalizedCount;
    }

    /**
     * Appends a block of a blank line, a header "name count companyId", then toString of at most
     * the first three receipts, then two newlines; with five ids the header shows 5 but only three
     * receipts follow. It reads the company id without a null check, which holds because its only
     * caller runs it after checking the company id.
     */
    private static void generateLogReceipt(StringBuilder sb, List<ReceiptId> receiptIds, String name) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        sb.append("\n");

        sb.append(name);
        sb.append(" ");
        sb.append(receiptIds.size());
        sb.append(" ");
        sb.append(settingsStorage.getCompanyId().getId());
        sb.append("\n");

        int cLog = 0;
        // The loop still walks every id but loads a receipt only while cLog is below 3, so long
        // lists cost no extra storage reads.
        for (ReceiptId receiptId : receiptIds) {
            if (cLog < 3) {
                Receipt receipt = receiptStorage.getReceiptById(receiptId);
                sb.append(receipt.toString());
                sb.append("\n");
            }

            cLog++;
        }

        sb.append("\n");
        sb.append("\n");
    }

    /**
     * Same block layout as generateLogReceipt, for cash records: header with the full count, then
     * at most three records loaded by id.
     */
    private static void generateLogCash(StringBuilder sb, List<CashRecordId> cashRecordIds, String name) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        CashRecordStorage cashRecordStorage = PosApplication.get().getDbStorage().getCashRecordStorage();

        sb.append("\n");

        sb.append(name);
        sb.append(" ");
        sb.append(cashRecordIds.size());
        sb.append(" ");
        sb.append(settingsStorage.getCompanyId().getId());
        sb.append("\n");

        int cLog = 0;
        for (CashRecordId receiptId : cashRecordIds) {
            if (cLog < 3) {
                CashRecord cashRecord = cashRecordStorage.getCashRecordById(receiptId);
                sb.append(cashRecord.toString());
                sb.append("\n");
            }

            cLog++;
        }

        sb.append("\n");
        sb.append("\n");
    }


    @NonNull
    @Override
    public Result doWork() {
        this.receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        this.cashRecordStorage = PosApplication.get().getDbStorage().getCashRecordStorage();
        this.connectorService = PosApplication.get().getConnectorService();
        this.settingsStorage = PosApplication.get().getSettingsStorage();

        FiscalMode fiscalMode;

        CompanyId companyId = settingsStorage.getCompanyId();

        if(companyId != null) {
            // All six lists are read before any send, so a record that fails during this run lands
            // in ERROR but is not retried until the next run.
            List<ReceiptId> notSendReceiptsId = receiptStorage.getReceiptByCreateStatus(SyncCreateStatus.SYNC_REQUIRED, companyId);
            List<ReceiptId> errorCreateReceiptsId = receiptStorage.getReceiptByCreateStatus(SyncCreateStatus.ERROR, companyId);
            List<ReceiptId> notUpdateReceiptsId = receiptStorage.getReceiptByUpdateStatus(Arrays.asList(SyncUpdateStatus.UPDATE_REQUIRED, SyncUpdateStatus.UPDATE_PROCESSING), companyId);
            List<ReceiptId> errorUpdateReceiptsId = receiptStorage.getReceiptByUpdateStatus(Collections.singletonList(SyncUpdateStatus.ERROR), companyId);

            List<CashRecordId> notSendCashReiptsId = cashRecordStorage.getCashRecordByCreateStatus(SyncCreateStatus.SYNC_REQUIRED, companyId);
            List<CashRecordId> errorCreateCashReiptsId = cashRecordStorage.getCashRecordByCreateStatus(SyncCreateStatus.ERROR, companyId);

            // New receipts are created before edits are pushed, and each normal list is sent
            // before its ERROR list; a stop or interrupt ends only the current list, and the
            // following send methods still start.
            sendNewReceipts(notSendReceiptsId);
            sendNewReceipts(errorCreateReceiptsId); // try again to send erroneous receipts
            sendUpdateReceipts(notUpdateReceiptsId);
            sendUpdateReceipts(errorUpdateReceiptsId);
            sendCashRecords(notSendCashReiptsId);
            sendCashRecords(errorCreateCashReiptsId);

            // The fiscal mode is read only after all sync uploads are done, so fiscal requests
            // follow the uploads of the same run.
            fiscalMode = Fiscal.getFiscalMode();

            // For se and cz, fiscalisation is requested from the server and the results are
            // collected separately by FiscalReceiver; receipts already in waiting status are not
            // requested again here.
            if (fiscalMode == FiscalMode.se || fiscalMode == FiscalMode.cz) {
                List<ReceiptId> fiscalToSendId = receiptStorage.getReceiptByFiscalStatus(FiscalStatus.required, companyId);
                List<ReceiptId> fiscalErrorRetryId = receiptStorage.getReceiptByFiscalStatus(FiscalStatus.errorRetry, companyId);

                sendFiscalToSend(fiscalToSendId);
                sendFiscalToSend(fiscalErrorRetryId);
                FiscalReceiver.enqueueWork(getApplicationContext());
            }

            // For skLocalNine, fiscalisation runs on the device, and waiting receipts are handed
            // over again along with required and errorRetry ones.
            if (fiscalMode == FiscalMode.skLocalNine) {
                List<ReceiptId> fiscalToSendId = receiptStorage.getReceiptByFiscalStatus(FiscalStatus.required, companyId);
                List<ReceiptId> fiscalErrorRetryId = receiptStorage.getReceiptByFiscalStatus(FiscalStatus.errorRetry, companyId);
                List<ReceiptId> fiscalWaitingId = receiptStorage.getReceiptByFiscalStatus(FiscalStatus.waiting, companyId);

                sendFiscalLocal(fiscalToSendId, fiscalMode);
                sendFiscalLocal(fiscalErrorRetryId, fiscalMode);
                sendFiscalLocal(fiscalWaitingId, fiscalMode);
            }
        }

        return Result.success();
    }

    /**
     *
     * @return True to continue work, false to stop work.
     */
    private boolean awaitReply() {
        // Waits on this worker for up to REPLY_TIMEOUT_MS. A timeout alone still returns true, so
        // the loop moves to the next record without knowing the previous outcome; only an
        // interrupt or a stop requested by WorkManager returns false.
        boolean isInterrupted = false;
        try {
            synchronized (this) {
                this.wait(REPLY_TIMEOUT_MS);
            }
        } catch (InterruptedException e) {
            isInterrupted = true;
        }

        return !isInterrupted && !isStopped();
    }

    /**
     * Each receipt is checked by FixInvalidReceipt first; an invalid one is repaired and its
     * stored row replaced before upload, and a DbInsertException there is ignored so the upload
     * goes ahead with whatever storage then holds.
     */
    private void sendNewReceipts(List<ReceiptId> receiptIds) {
        String apiKey = settingsStorage.getApiKey();

        for(ReceiptId receiptId : receiptIds) {
            Receipt receipt = receiptStorage.getReceiptById(receiptId);

            if(FixInvalidReceipt.isInvalidReceipt(receipt)) {
                receipt = FixInvalidReceipt.fixReceipt(receipt);
                try {
                    receiptStorage.deleteAndCreateReceipt(receipt);
                } catch (DbInsertException e) {
                    //ignore
                }

                // Re-reading by the same id makes the uploaded data match what storage holds after
                // the replacement.
                receipt = receiptStorage.getReceiptById(receiptId);
            }

            connectorService.createReceipt(apiKey,
                    receipt.getReceiptId(),
                    receipt.getCompanyId(),
                    receipt.getDateTime(),
                    receipt.getReceiptNumber(),
                    receipt.getReceiptNum(),
                    receipt.getCode1(),
                    receipt.getCode2(),
                    receipt.getAmount(),
                    receipt.getPaymentType(),
                    receipt.getValidity(),
                    receipt.getCurrency(),
                    receipt.getHeader(),
                    receipt.getFooter(),
                    receipt.getSeller(),
                    receipt.getBuyer(),
                    receipt.getNote(),
                    receipt.getOriginalReceiptId(),
                    receipt.getClientComputedData(),
                    receipt.getItems(),
                    receipt.getPrintNum(),
                    receipt.getAmountReceived(),
                    receipt.getShiftCode(),
                    receipt.getBankAccount(),
                    receipt.getBillName(),
                    receipt.getBillNum(),
                    receipt.getCustomerId(),
                    receipt.getBillId(),
                    receipt.getTaxNumber(),
                    receipt.getReceiptCreationMode(),
                    (serverComputedData, billId, billName, billNum) -> {
                        // notify comes before the status writes, so the waiting loop can resume
                        // while these writes are still being made.
                        synchronized (this) {
                            notify();
                        }
                        // Success
                        receiptStorage.updateReceiptCreateStatus(receiptId, SyncCreateStatus.SYNCED);
                        if(serverComputedData != null) {
                            receiptStorage.updateServerComputedData(receiptId, serverComputedData);
                        }
                        if(billId != null) {
                            // A missing bill number is stored as 0, and the bill fields are only
                            // written when the server returned a bill id.
                            receiptStorage.updateBill(receiptId, billId, billName, billNum != null ? billNum : 0, false);
                        }
                        receiptStorage.sendRefreshReceiptsBroadcast();
                    },
                    (error) -> {
                        synchronized (this) {
                            notify();
                        }
                        // Failed to send
                        receiptStorage.updateReceiptCreateStatus(receiptId, SyncCreateStatus.ERROR);
                        receiptStorage.sendRefreshReceiptsBroadcast();
                    }
            );
            // On stop or interrupt the rest of the list is skipped; those receipts keep their
            // status and are sent on a later run.
            if (!awaitReply()) {
                return;
            }
        }
    }

    /**
     * Each receipt is marked UPDATE_PROCESSING before its call, and doWork selects
     * UPDATE_PROCESSING together with UPDATE_REQUIRED, so an update left without a reply is sent
     * again on the next run.
     */
    private void sendUpdateReceipts(List<ReceiptId> receiptIds) {
        String apiKey = settingsStorage.getApiKey();

        for(ReceiptId receiptId : receiptIds) {
            Receipt receipt = receiptStorage.getReceiptById(receiptId);

            receiptStorage.updateReceiptUpdateStatus(receiptId, SyncUpdateStatus.UPDATE_PROCESSING);

            connectorService.updateReceipt(apiKey,
                    receipt.getReceiptId(),
                    receipt.getCompanyId(),
                    receipt.getNote(),
                    receipt.getBuyer(),
                    receipt.getPaymentType(),
                    receipt.getAmount(),
                    receipt.getValidity(),
                    receipt.getPrintNum(),
                    receipt.getAmountReceived(),
                    receipt.getReceiptNumber(),
                    receipt.getReceiptNum(),
                    receipt.getCustomerId(),
                    receipt.getBillId(),
                    receipt.getBillName(),
                    receipt.getBillNum(),
                    receipt.getReceivedExchangeRate(),
                    receipt.getReceivedCurrency(),
                    receipt.getReceivedAmountInCurrency(),
                    (serverComputedData, billId, billName, billNum) -> {
                        synchronized (this) {
                            notify();
                        }
                        // success
                        receiptStorage.changeStateFromUpdateProcessingToSynced(receiptId);
                        if(serverComputedData != null) {
                            receiptStorage.updateServerComputedData(receiptId, serverComputedData);
                        }
                        if(billId != null) {
                            // As with creation, a null bill number from the server is stored as 0.
                            receiptStorage.updateBill(receiptId, billId, billName, billNum != null ? billNum : 0, false);
                        }
                        receiptStorage.sendRefreshReceiptsBroadcast();
                    },
                    (error) -> {
                        synchronized (this) {
                            notify();
                        }
                        // error
                        receiptStorage.updateReceiptUpdateStatus(receiptId, SyncUpdateStatus.ERROR);
                        receiptStorage.sendRefreshReceiptsBroadcast();
                    }
            );
            // Stopping here leaves the current receipt in UPDATE_PROCESSING unless its callback
            // arrives, which the next run still treats as pending.
            if (!awaitReply()) {
                return;
            }
        }
    }

    /**
     * Uploads cash records one by one; success marks the record SYNCED and error marks it ERROR,
     * which doWork retries on its next run.
     */
    private void sendCashRecords(List<CashRecordId> cashRecordIds) {
        String apiKey = settingsStorage.getApiKey();

        for(CashRecordId cashRecordId : cashRecordIds) {
            CashRecord cashRecord = cashRecordStorage.getCashRecordById(cashRecordId);

            connectorService.createCashRecord(apiKey,
                    cashRecord.getCashRecordId(),
                    cashRecord.getCompanyId(),
                    cashRecord.getDate(),
                    cashRecord.getCashRecordType(),
                    cashRecord.getAmount(),
                    cashRecord.getCurrency(),
                    cashRecord.getNote(),
                    cashRecord.getShiftCode(),
                    cashRecord.isCashDrawerOpened(),
                    () -> {
                        synchronized (this) {
                            this.notify();
                        }
                        cashRecordStorage.updateReceiptCreateStatus(cashRecordId, SyncCreateStatus.SYNCED);
                        receiptStorage.sendRefreshReceiptsBroadcast();
                    },
                    (error) -> {
                        // Unlike the other error callbacks, the ERROR status is written before
                        // notify, so it is already stored when the loop resumes.
                        cashRecordStorage.updateReceiptCreateStatus(cashRecordId, SyncCreateStatus.ERROR);
                        synchronized (this) {
                            this.notify();
                        }
                        receiptStorage.sendRefreshReceiptsBroadcast();
                    }
            );

            if (!awaitReply()) {
                return;
            }
        }
    }

    /**
     * Asks the server to fiscalise each receipt. Success moves it to waiting with an empty string
     * and null for the other fields, so FiscalReceiver can collect the result.
     */
    private void sendFiscalToSend(List<ReceiptId> receiptIds) {
        String apiKey = settingsStorage.getApiKey();

        for(ReceiptId receiptId : receiptIds) {
            Receipt receipt = receiptStorage.getReceiptById(receiptId);

            connectorService.requestFiscal(apiKey,
                    receipt.getReceiptId(),
                    receipt.getCompanyId(),
                    () -> {
                        synchronized (this) {
                            this.notify();
                        }
                        receiptStorage.updateReceiptFiscalStatus(receiptId, FiscalStatus.waiting, "", null);
                        receiptStorage.sendRefreshReceiptsBroadcast();
                    },
                    (error) -> {
                        // The error callback only wakes the loop and leaves the fiscal status as
                        // it was, so required or errorRetry receipts are requested again next run.
                        synchronized (this) {
                            this.notify();
                        }
                    }
            );

            if (!awaitReply()) {
                return;
            }
        }
    }

    /**
     * Hands each receipt to SkFiscalClient with no waiting between calls; any mode other than
     * skLocalNine throws, and doWork only calls this for skLocalNine.
     */
    private void sendFiscalLocal(List<ReceiptId> receiptIds, FiscalMode fiscalMode) {
        switch (fiscalMode) {
            case skLocalNine:
                for (ReceiptId receiptId: receiptIds) {
                    SkFiscalClient.getInstance().processReceiptBackgroundService(this.getApplicationContext(), receiptId);
                }

                break;

            default:
                throw new RuntimeException("Unknown fiscal mode");
        }
    }
}
