/*
 * Sends the current split-bill state to the customer display through the connector service,
 * debounced on a shared Handler. sendNotify stores the item lists and amounts in fields and
 * reschedules the send Runnable 500 ms ahead. When the Runnable runs, it builds BillNotifyData
 * from those fields and sends it as a "bill" custom event. Nothing is stored or sent unless the
 * company has the customer display enabled.
 */
package com.braredex.client.cd.sender;

import android.os.Handler;
import android.util.Log;

import com.braredex.client.PosApplication;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.SettingsStorage;

import java.util.List;

public class BillNotifySender {
    /**
     * Static, so every instance shares one queue, and removeCallbacksAndMessages(null) in any
     * instance also cancels the pending send of another.
     */
    private static final Handler postDelayedHandled = new Handler();

    ReceiptItem[] toPayItems;
    ReceiptItem[] toKeepItems;

    String toPay;
    String toKeep;
    String billName;

    public void sendNotify(List<ReceiptItem> toPayItems, List<ReceiptItem> toKeepItems, String toPay, String toKeep, String billName) {
        if (PosApplication.get().getSettingsStorage().getCompany().isCustomerDisplayEnabled()) {
            // The lists are copied into new arrays, so adding or removing items in the caller's
            // lists afterwards does not change what is sent.
            this.toPayItems = toPayItems.toArray(new ReceiptItem[0]);
            this.toKeepItems = toKeepItems.toArray(new ReceiptItem[0]);
            this.toPay = toPay;
            this.toKeep = toKeep;
            this.billName = billName;
            // debounce: only the last update within 500 ms is sent
            postDelayedHandled.removeCallbacksAndMessages(null);
            postDelayedHandled.postDelayed(sendNotificationToServer, 500);
        }
    }

    /**
     * Reads the fields only when the delay has passed, so it sends the latest sendNotify values;
     * any failure, including serialization, is logged under tag "cd" and dropped.
     */
    private final Runnable sendNotificationToServer = () -> {
        try {

            SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

            BillNotifyData billNotifyData = new BillNotifyData(toPay, generateLine(toPayItems), toKeep, generateLine(toKeepItems), billName);
            String apiKey = settingsStorage.getApiKey();
            PosApplication.get().getConnectorService().sendCustomEvent(apiKey, "bill", billNotifyData.serialize());
        } catch (Exception exception) {
            Log.e("cd", exception.toString(), exception);
        }
    };

    private String generateLine(ReceiptItem[] models) {
        // A null array yields an empty line instead of an exception.
        if (models == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (ReceiptItem model : models) {
            // Items without an item id are skipped; for example, quantity 2 and name Cola give "2
            // x Cola" followed by a newline.
            if (model.getItemId() != null) {
                sb.append(model.getQuantity().toPlainString() + " x " + model.getName());
                sb.append("\n");
            }
        }

        return sb.toString();
    }
}
