/*
 * Formats the Slovak fiscal text from the client-computed data of the receipt, which it
 * deserialises as SkFiscalReceipt. Unreadable or absent data gives null. Otherwise the text is a
 * blank line followed only by the OKP, Id and receipt number fields that are non-null.
 */
package com.braredex.client.receipt.fiscal;

import android.content.res.Resources;

import com.braredex.client.receipt.fiscal.skFiscal.SkFiscalReceipt;
import com.braredex.client.receipt.model.Receipt;

import org.json.JSONException;

public class FiscalSK {
    public static String generateFiscalInfo(Receipt receipt, Resources resources) {
        SkFiscalReceipt skFiscal;
        try {
            // A null result or a JSONException both return null, which Fiscal.generateFiscalInfo
            // then passes on as "no fiscal block".
            skFiscal = SkFiscalReceipt.deserialise(receipt.getClientComputedData());
            if (skFiscal == null) {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        // The leading newline separates this block from whatever precedes it.
        sb.append("\n");

        if (skFiscal.getOkp() != null) {
            sb.append("OKP: ").append(skFiscal.getOkp()).append("\n");
        }
        if (skFiscal.getId() != null) {
            sb.append("Id: ").append(skFiscal.getId()).append("\n");
        }
        if (skFiscal.getReceiptNumber() != null) {
            sb.append("Číslo dokladu: ").append(skFiscal.getReceiptNumber()).append("\n");
        }

        return sb.toString();
    }
}
