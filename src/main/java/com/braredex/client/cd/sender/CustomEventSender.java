/*
 * Static helpers that send one-off customer display events through the connector service, each
 * signed with the stored API key. They cover the payment terminal start, a new receipt and a
 * scanned barcode.
 */
package com.braredex.client.cd.sender;

import android.util.Log;

import com.braredex.client.PosApplication;
import com.braredex.client.settings.user.UserId;

import org.json.JSONException;

public class CustomEventSender {

    /**
     * Sends an empty payload only when the company has the customer display enabled.
     */
    public static void sendCardPaymentInfoPaymentStart() {
        if (PosApplication.get().getSettingsStorage().getCompany().isCustomerDisplayEnabled()) {
            String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            PosApplication.get().getConnectorService().sendCustomEvent(apiKey, "paymentTerminalStart", "");
        }
    }

    /**
     * Sends regardless of the customer display setting, as sendBarcodeEvent does.
     */
    public static void sendNewReceiptEvent() {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        PosApplication.get().getConnectorService().sendCustomEvent(apiKey, "newReceipt", "");
    }

    public static void sendBarcodeEvent(String barcode, UserId userId) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        try {
            // Only JSONException from serialization is caught and logged; anything thrown by
            // sendCustomEvent itself propagates to the caller.
            PosApplication.get().getConnectorService().sendCustomEvent(apiKey, "barcode", new BarcodeNotifyData(barcode, userId).serialize());
        } catch (JSONException e) {
            Log.e("remote_barcode_scanner", e.getMessage(), e);
        }
    }
}
