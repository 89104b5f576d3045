/*
 * Formats the Czech fiscal text on a receipt and provides two helpers that Fiscal relies on.
 * extractEIC reads the "eic" field from the server-computed JSON. isFiscalActive compares a
 * receipt's date with the fiscal start date from the server configuration.
 */
package com.braredex.client.receipt.fiscal;

import android.content.res.Resources;

import com.braredex.client.R;
import com.braredex.client.conf.ServerConfiguration;
import com.braredex.client.receipt.model.Receipt;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

public class FiscalCZ {

    public static String generateFiscalInfo(Receipt receipt, Resources resources) {
        StringBuilder sb = new StringBuilder();

        sb.append(resources.getString(R.string.receipt_number)).append(": ").append(
                receipt.getReceiptNumber()).append("\n");
        sb.append(resources.getString(R.string.receipt_cash_register))
                .append(": ").append(
                receipt.getCashRegister()).append("\n");

        // POK
        if (receipt.getFiscalCode() != null) {
            sb.append("\nEET POK:\n").append(
                    receipt.getFiscalCode()).append("\n");
        }

        // EIČ
        String eic = extractEIC(receipt.getServerComputedData());
        // Both the EIČ line and the POK line need a fiscal code, so a receipt that was never
        // fiscalised shows neither.
        if (!eic.isEmpty() && receipt.getFiscalCode() != null) {
            sb.append("EIČ: ").append(
                    eic).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * The result is never null. Null, empty or malformed JSON, and a missing or null "eic" field,
     * all give an empty string.
     */
    public static String extractEIC(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject object = new JSONObject(json);
                if (!object.isNull("eic")) {
                    return object.getString("eic");
                }
            } catch (JSONException e) {
            }
        }
        return "";
    }

    /**
     * The check includes the start instant: a date exactly equal to fiscalFrom is active. A null
     * fiscalFrom means fiscalisation is never active.
     */
    public static boolean isFiscalActive(LocalDateTime dateTime) {
        final LocalDateTime fiscalFrom = ServerConfiguration.getInstance().getServerConf().getFiscalFrom();
        return fiscalFrom != null && !dateTime.isBefore(fiscalFrom);
    }

}
