/*
 * Post-creation checks on a stored receipt: whether fiscalization succeeded and whether its order
 * exists. Each check answers true whenever the fiscal mode or the order settings make it
 * irrelevant.
 */
package com.braredex.client.receipt.fragment;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.order.OrderCreationType;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptCreationMode;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.SyncCreateStatus;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.websocket.DeviceMode;

public class PostReceiptUtil {

    public static boolean isFiscalOk(ReceiptId receiptId) {
        // Without a fiscal mode the receipt is not even loaded, and the answer is true.
        if (Fiscal.getFiscalMode() != FiscalMode.none) {
            return Fiscal.isFiscalOk(PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId).getFiscalStatus());
        }
        return true;
    }

    public static boolean isOrderCreated(ReceiptId receiptId) {
        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        // Receipts that create orders or pay a bill count as done only once their creation has
        // synced.
        if (receipt.getReceiptCreationMode() == ReceiptCreationMode.createOrders || receipt.getReceiptCreationMode() == ReceiptCreationMode.payBill) {
            return receipt.getSyncCreateStatus() == SyncCreateStatus.SYNCED;
        }
        if (settings.getOrderCreationType() == OrderCreationType.billAndReceipt || settings.getDeviceMode() == DeviceMode.kiosk) {
            // the order counts as created once the receipt has a bill
            return receipt.getBillId() != null;
        }
        // In every other setup no order is expected, so the check passes.
        return true;
    }
}
