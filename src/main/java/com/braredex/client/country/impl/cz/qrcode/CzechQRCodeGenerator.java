/*
 * Builds a Czech SPAYD payment string for a bank QR code from the company's bank account and the
 * receipt data. It returns null when no account is set, when the amount is zero or negative, or
 * when building fails; failures are logged. The variable symbol comes from the receipt number, and
 * the message is normalized and length-limited by the private helpers.
 */
package com.braredex.client.country.impl.cz.qrcode;

import android.util.Log;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.receipt.model.ReceiptId;

import cz.geek.spayd.CzechBankAccount;
import cz.geek.spayd.CzechSpaydPayment;
import cz.geek.spayd.SpaydQRFactory;

import java.math.BigDecimal;

public class CzechQRCodeGenerator {


    public static String generateQRCodeForCompany(BigDecimal amount, String receiptNumber, ReceiptId receiptId, String buyer) {
        Company settings = PosApplication.get().getSettingsStorage().getCompany();
        String bankAccountNumber = settings.getBankAccount();
        // Zero totals and refunds get no QR code.
        if (bankAccountNumber == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        SpaydQRFactory factory = new SpaydQRFactory();

        try {
            CzechBankAccount czechBankAccount = new CzechBankAccount(bankAccountNumber);
            CzechSpaydPayment czechSpaydPayment = new CzechSpaydPayment(czechBankAccount);

            // variable symbol is the numeric part after the dash of the receipt number
            int vs = 0;
            if (receiptNumber != null) {
                // "A-15" gives variable symbol 15. "15", which has one part, "A-B-15", which has
                // three, and "A-X", which is not numeric, all keep 0.
                String[] vsParts = receiptNumber.split("-");
                if (vsParts.length == 2) {
                    try {
                        vs = Integer.parseInt(vsParts[1]);
                    } catch (NumberFormatException e) {
                        // not a number, keep 0
                    }
                }
            }

            czechSpaydPayment.setVs(Integer.toString(vs));
            czechSpaydPayment.setMessage(generateMessage(receiptNumber, buyer));
            czechSpaydPayment.setAmount(amount);
            // The payment type and the currency are constants, and the amount is passed unchanged.
            czechSpaydPayment.setPaymentType("IP");
            czechSpaydPayment.setCurrency("CZK");
            // The receipt number is used as the payment id and may be null.
            czechSpaydPayment.setId(receiptNumber);

            String pdfLink = "https://receipt.sampletill.example/receipt?id=" + receiptId.toString();
            return czechSpaydPayment.asString();
        } catch (Exception e) {
            Log.e("qrcode", "Cannot generate QR code " + e.getMessage() ,e);
            return null;
        }
    }

    private static String generateMessage(String receiptNumber, String buyer) {
        String msg = "SAMPLE TILL " + receiptNumber;
        if (buyer != null) {
            msg += " " + normalizeForQR(buyer);
        }

        // The cut is applied after the buyer is appended, so a long buyer name is truncated first.
        if (msg.length() > 58) {
            msg = msg.substring(0, 58);
        }
        return msg;
    }

    private static String normalizeForQR(String message) {
        // After stripping accents and uppercasing, every character other than A-Z, digits and
        // space is removed; for example, "ab-c.1" becomes "ABC1".
        return Util.stripAccents(message).toUpperCase().replaceAll("[^A-Z0-9 ]", "");
    }
}
