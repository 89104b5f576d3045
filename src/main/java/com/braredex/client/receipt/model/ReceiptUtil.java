/*
 * Settles a receipt after payment and makes sure orders exist for it. setPaymentTypeAndValidate
 * stores the payment type and total. For a prepared receipt it then picks numbered or unnumbered
 * validity and numbers it through addNumberToReceiptAndValidate. After that it either creates a
 * paid bill with orders locally via createOrders or, for a createOrders-mode receipt with no bill,
 * polls the server through checkBillInfoOnServer on the main looper. The storages reached through
 * PosApplication hold the shared state, and changes are followed by a refresh broadcast and a
 * ReceiptSender run. Failures end in a dialog when canShowDialog allows, otherwise in a toast or
 * OrderConfirmActivity.
 */
package com.braredex.client.receipt.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.dialog.confirm.OrderConfirmActivity;
import com.braredex.client.order.OrderCreationType;
import com.braredex.client.order.PrintOrderUtil;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.settings.NumberingMode;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.websocket.DeviceMode;

public class ReceiptUtil {
    private final static long BILL_INFO_RETRY_DELAY_MS = 2000;
    /**
     * Attempts count from 1, and a failed poll on attempt 5 shows the warning. So at most five
     * polls run, the first 2 s after payment and the others 2 s apart.
     */
    private final static int BILL_INFO_MAX_ATTEMPTS = 5;

    /**
     * Re-reads the receipt from storage, so it sees any update the caller made just before the
     * call.
     */
    private static void addNumberToReceiptAndValidate(Context context, ReceiptId receiptId) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        // Valid and deleted receipts are left alone, so a second call never gives a receipt a
        // second number.
        if (receipt.getValidity() != ReceiptValidity.unnumbered && receipt.getValidity() != ReceiptValidity.prepared) {
            return;
        }
        String receiptCode = settingsStorage.getReceiptCode();
        // The number is one past the highest stored for this code: with code "K1" and last number
        // 41, the receipt gets 42 and the string "K1-42".
        int receiptNumber = receiptStorage.getLastReceiptNumber(receiptCode) + 1;
        String receiptNumberString = receiptCode + "-" + receiptNumber;
        receiptStorage.updateValidityAndSetReceiptNumber(receiptId, ReceiptValidity.valid, receiptNumber, receiptNumberString);

        //обновление fiscalStatus в чеке на тот, который должен быть после проведения и присвоения номера чеку
        FiscalStatus fiscalStatusInLastReceipt = receipt.getFiscalStatus();
        // The old status comes from the copy read before numbering. Storage is written only when
        // the status due for a receipt of this date and time differs.
        FiscalStatus fiscalStatusInNewReceipt = Fiscal.getFiscalStatusForNewReceipt(receipt.getDateTime());
        if (fiscalStatusInLastReceipt != fiscalStatusInNewReceipt)
            receiptStorage.updateReceiptFiscalStatus(receiptId,fiscalStatusInNewReceipt,null,null);

        receiptStorage.sendRefreshReceiptsBroadcast();
        ReceiptSender.enqueueWork(context);
    }

    /**
     * Only receipts still prepared go through the validity decision below; any other receipt just
     * gets the new payment type and total.
     */
    public static void setPaymentTypeAndValidate(Context context, ReceiptId receiptId, PaymentType paymentType) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        // The receipt object keeps the values read before this update, so the checks below see the
        // original validity and creation mode.
        receiptStorage.updateReceipt(receiptId, null, null, paymentType, ReceiptFactory.calculateTotal(paymentType, receipt.getItems()));

        if (receipt.getValidity() == ReceiptValidity.prepared) {
            ReceiptValidity validityAfterPayment;
            // allReceipts numbers every receipt, and other modes leave it unnumbered unless it is
            // paid by CARD in a mode other than none. For example, none with CARD stays
            // unnumbered.
            if (settingsStorage.getNumberingMode() == NumberingMode.allReceipts) {
                validityAfterPayment = ReceiptValidity.valid;
            } else {
                validityAfterPayment = ReceiptValidity.unnumbered;
            }
            if (paymentType == PaymentType.CARD && settingsStorage.getNumberingMode() != NumberingMode.none) {
                validityAfterPayment = ReceiptValidity.valid;
            }
            if (validityAfterPayment == ReceiptValidity.valid) {
                addNumberToReceiptAndValidate(context, receiptId);
            }
            if (validityAfterPayment == ReceiptValidity.unnumbered) {
                receiptStorage.updateValidityAndClearReceiptNumber(receiptId, ReceiptValidity.unnumbered);
            }
            // Receipts from payBill or createOrders mode get their orders through that mode, so
            // local order creation is skipped for them.
            boolean isCreateOrdersReceiptAndSyncOrderRequired = receipt.getReceiptCreationMode() == ReceiptCreationMode.payBill || receipt.getReceiptCreationMode() == ReceiptCreationMode.createOrders;

            // Local orders are made only for bill-and-receipt order creation or kiosk mode, and
            // only while no bill is linked.
            if (!isCreateOrdersReceiptAndSyncOrderRequired && ( settingsStorage.getOrderCreationType() == OrderCreationType.billAndReceipt || settingsStorage.getDeviceMode() == DeviceMode.kiosk) && receipt.getBillId() == null) {
                createOrders(context, receipt);
            }
            // Sending starts at once so the server can build the bill, and polling starts with
            // attempt 1 after the retry delay.
            if (isCreateOrdersReceiptAndSyncOrderRequired && receipt.getReceiptCreationMode() == ReceiptCreationMode.createOrders && receipt.getBillId() == null ){//Если заказ создавался из Create Orders, но он не дошел до сервера
                ReceiptSender.enqueueWork(context); //Немедленно запускаем отправку чеков
                // A main-looper handler keeps each scheduled poll on the main thread.
                final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.postDelayed(() -> checkBillInfoOnServer(context, receipt.getReceiptId(), handler, 1),BILL_INFO_RETRY_DELAY_MS);
            }
        }
    }

    // запрашиваем информацию с сервера несколько раз
    private static void checkBillInfoOnServer(Context context, ReceiptId receiptId, Handler handler, int attemptNumber){
        //получаем информцию из базы
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        // Re-reading on every attempt picks up a sync status the sender set in the meantime.
        // SYNC_REQUIRED reschedules with the attempt count plus one, and any other status, ERROR
        // included, asks the server for the bill.
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        // если чек еще не синхронизирован
        if (receipt.getSyncCreateStatus() == SyncCreateStatus.SYNC_REQUIRED){
            //если не исчерпано количество попыток запроса
            if (attemptNumber < BILL_INFO_MAX_ATTEMPTS){
                // еще раз выполняем проверку через указанный интервал
                handler.postDelayed(()-> checkBillInfoOnServer(context, receiptId, handler, attemptNumber + 1),BILL_INFO_RETRY_DELAY_MS);

            }
            // если попытки исчерпаны
            else{
                //показываем предупреждение, что не удалось получить инфо от сервера
                showOrderWarning(context);
            }
        }
        // если чек синхронизирован - выполняем запрос на получение
        else{
            // A bill id leads to printing the orders and refreshing. A null bill id or an error
            // follows the same retry rule as the unsynced case and warns once attempt 5 fails.
            String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            PosApplication.get().getConnectorService().getReceiptBill(apiKey,receiptId, (billId, billNum, billName, orders)->{
                // если ответ получен
                if (billId != null){
                    ReceiptStorage receiptStorage2 = PosApplication.get().getDbStorage().getReceiptStorage();
                    PrintOrderUtil.printOrdersWhenCreated(context, orders, receiptId);

                    receiptStorage2.sendRefreshReceiptsBroadcast();
                    // запускаем сервис синхронизации
                    ReceiptSender.enqueueWork(context);
                }
                // если ответ не получен
                else{
                    // если попытки еще не исчерпаны
                    if (attemptNumber < BILL_INFO_MAX_ATTEMPTS) {
                        // еще раз выполняем проверку через указанный интервал
                        handler.postDelayed(()-> checkBillInfoOnServer(context, receiptId, handler, attemptNumber + 1),BILL_INFO_RETRY_DELAY_MS);

                    }
                    // если попытки исчерпаны
                    else {
                        //показываем предупреждение, что не удалось получить инфо от сервера
                        showOrderWarning(context);
                    }
                }
            }, error ->{
                // если попытки еще не исчерпаны
                if (attemptNumber < BILL_INFO_MAX_ATTEMPTS) {
                    // еще раз выполняем проверку через указанный интервал
                    handler.postDelayed(()-> checkBillInfoOnServer(context, receiptId, handler, attemptNumber + 1),BILL_INFO_RETRY_DELAY_MS);

                }
                // если попытки исчерпаны
                else {
                    //показываем предупреждение, что не удалось получить инфо от сервера
                    showOrderWarning(context);
                }
            });
        }

    }

    /**
     * With a live activity the warning is a dialog whose OK button only closes it; otherwise it is
     * a long toast.
     */
    private static void showOrderWarning(Context context){
        if (canShowDialog(context)){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setMessage(R.string.error_cannot_get_order_info);
            alertDialog.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) (dialog, which) -> {
            });
            AlertDialog showedDialog = alertDialog.show();
            // The dialog closes itself after 4000 ms if still open. The activity is checked again
            // because it may have finished during the wait.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (showedDialog.isShowing()) {
                    if (ReceiptUtil.canShowDialog(context)) {
                        showedDialog.dismiss();
                    }
                }
            },4000);
        }
        else{
            Toast.makeText(context, R.string.error_cannot_get_order_info, Toast.LENGTH_LONG).show();
        }
    }

    private static void createOrders(Context context, Receipt receipt) {
        PosApplication.get().getBillsStorage().createPaidBillWithOrders(
                receipt.getReceiptId(),
                receipt.getItems(),
                receipt.getCustomerId(),
                receipt.getBillNum(),
                (billId, number, billNum, orders) -> {
                    ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
                    // On success the returned bill id and numbers are stored on the receipt, the
                    // orders are printed, and lists and sender are refreshed.
                    receiptStorage.updateBill(receipt.getReceiptId(), billId, number, billNum,true);
                    PrintOrderUtil.printOrdersWhenCreated(context, orders, receipt.getReceiptId());

                    receiptStorage.sendRefreshReceiptsBroadcast();
                    ReceiptSender.enqueueWork(context);
                }, error -> {
                    if (canShowDialog(context))
                        //если контекст является активити и она не завершается, показываем диалог
                        showOrderAlertDialog(context, receipt);
                    // если контекст не активити или она завершается, переход на активити, на которой отобразится диалог
                    else {
                        Intent intent = new Intent(context, OrderConfirmActivity.class);
                        intent.putExtra("receiptId", receipt.getReceiptId());
                        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from
                        // a context that is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
    }

    /**
     * Yes calls createOrders again with the same receipt, so another failure shows this dialog
     * again. No appends a marker to the receipt note and sends the receipt on.
     */
    public static void showOrderAlertDialog(Context context, Receipt receipt) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(context.getResources().getString(R.string.error_cannot_create_order_after_payment));
        //Да
        alertDialog.setPositiveButton(R.string.dialog_yes, (DialogInterface.OnClickListener) (dialog, which) -> {
            createOrders(context, receipt);
        });
        //Нет
        alertDialog.setNegativeButton(R.string.dialog_no, (DialogInterface.OnClickListener) (dialog, which) -> {
            ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
            String notes = receipt.getNote();
            // A line break goes in only after a non-empty note: "Table 5" becomes "Table 5", a
            // newline, then the marker. A null or empty note becomes just the marker.
            if (notes != null && !notes.isEmpty())
                notes += (char) 0x0A;
            if (notes == null)
                notes = "";
            notes += "***\n" + context.getResources().getString(R.string.create_orders_no_orders_created) + "\n***";
            receiptStorage.updateReceipt(receipt.getReceiptId(),notes,null,null,null);
            receiptStorage.sendRefreshReceiptsBroadcast();
            ReceiptSender.enqueueWork(context);
        });
        alertDialog.show();
    }


    /**
     * Numbers only receipts left unnumbered at payment, and prepared ones are ignored here.
     */
    public static void addNumberToReceipt(Context context, ReceiptId receiptId) {
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        if (receipt.getValidity() == ReceiptValidity.unnumbered)
            addNumberToReceiptAndValidate(context, receiptId);
    }

    /**
     * Only an Activity that is neither finishing nor destroyed can host a dialog, so an
     * application or service context gives false.
     */
    private static boolean canShowDialog(Context context) {
        if (!(context instanceof Activity))
            return false;

        Activity activity = (Activity) context;

        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
