/*
 * Formats the Swedish fiscal text on a receipt. The receipt number, VAT number and control unit
 * serial are pulled from the receipt's fields and its server-computed JSON. Every helper returns
 * an empty string instead of null when its data is missing or unreadable.
 */
package com.braredex.client.receipt.fiscal;

import android.content.res.Resources;

import com.braredex.client.R;
import com.braredex.client.receipt.model.Receipt;

import org.json.JSONException;
import org.json.JSONObject;

public class FiscalSE {

    public static String generateFiscalInfo(Receipt receipt, Resources resources) {
        StringBuilder sb = new StringBuilder();
        sb.append(resources.getString(R.string.receipt_number)).append(": ").append(
                extractFromReceiptNumber(receipt.getReceiptNumber())).append("\n");
        sb.append(resources.getString(R.string.receipt_cash_register))
                .append(": ").append("EP"+receipt.getCode1())
                .append("\nOrg.nr.: ")
                .append(extractVatNumber(receipt.getServerComputedData()))
                .append("\n");

        // The control code appears only when present, but the control unit line after it is always
        // appended, with an empty value when no serial is known.
        if (receipt.getFiscalCode() != null) {
            sb.append("\nKontrollkod:\n").append(receipt.getFiscalCode()).append("\n");
        }

        // Add control unit information
        sb.append("Kontrollenhet: ").append(extractControlUnitSerial(receipt.getServerComputedData())).append("\n");

        return sb.toString();
    }

    // Logic to parse computed receipt number
    public static String extractFromReceiptNumber(String receiptNumber) {
        if (receiptNumber != null) {
            String[] data = receiptNumber.split("-");
            if (data.length > 1) {
                return data[1];
            }
        }
        return "";
    }

    /**
     * An empty string is not checked for separately. The JSONObject constructor throws a
     * JSONException, which is caught here, so the result is still "".
     */
    public static String extractVatNumber(String json) {
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                if (!object.isNull("vatNumber")) {
                    return object.getString("vatNumber");
                }
            } catch (JSONException e) {
            }
        }
        return "";
    }

    /**
     * This works like extractVatNumber but reads the "controlUnitSerial" key, so a missing, null
     * or unreadable value gives "".
     */
    public static String extractControlUnitSerial(String json) {
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                if (!object.isNull("controlUnitSerial")) {
                    return object.getString("controlUnitSerial");
                }
            } catch (JSONException e) {
            }
        }
        return "";
    }
}
