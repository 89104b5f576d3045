/*
 * Immutable record of one GpTom transaction outcome, holding the result, receipt identifiers, card
 * details, codes and money amounts. fromJson builds a record from a JSON object, and toJson writes
 * it back under the same keys, so a record can round-trip through stored JSON. Tip and amount are
 * the only decimal fields. They travel as strings in JSON, with an empty string standing for a
 * null value.
 */
package com.braredex.client.gptom;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class GpTomTransactionRecord {
    private final GpTomTransactionResult result;
    private final String batch;
    private final String receiptNumber;
    private final String tid;
    private final String emvAid;
    private final String cardType;
    private final String cardDataEntry;
    private final String cardNumber;
    private final boolean pinOk;
    private final String authorizationCode;
    private final String sequenceNumber;
    private final String declinedReason;
    private final String transactionOperation;
    private final BigDecimal tip;
    private final BigDecimal amount;
    private final String currencyCode;

    public GpTomTransactionRecord(GpTomTransactionResult result,
                                  String batch,
                                  String receiptNumber,
                                  String tid,
                                  String emvAid,
                                  String cardType,
                                  String cardDataEntry,
                                  String cardNumber,
                                  boolean pinOk,
                                  String authorizationCode,
                                  String sequenceNumber,
                                  String declinedReason,
                                  String transactionOperation,
                                  BigDecimal tip,
                                  BigDecimal amount,
                                  String currencyCode) {
        this.result = result;
        this.batch = batch;
        this.receiptNumber = receiptNumber;
        this.tid = tid;
        this.emvAid = emvAid;
        this.cardType = cardType;
        this.cardDataEntry = cardDataEntry;
        this.cardNumber = cardNumber;
        this.pinOk = pinOk;
        this.authorizationCode = authorizationCode;
        this.sequenceNumber = sequenceNumber;
        this.declinedReason = declinedReason;
        this.transactionOperation = transactionOperation;
        this.tip = tip;
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    public static GpTomTransactionRecord fromJson(JSONObject json) {
        // optString gives an empty string for a missing key, and valueOf throws
        // IllegalArgumentException for anything but an exact constant name. A record without a
        // valid result therefore makes fromJson throw.
        GpTomTransactionResult result = GpTomTransactionResult.fromGpTomApiValue(json.optString("result"));
        // The string fields read here are empty strings, not null, when their key is missing.
        String batch = json.optString("batchNumber");
        String receiptNumber = json.optString("receiptNumber");
        String tid = json.optString("tid");
        String emvAid = json.optString("aid");
        String cardType = json.optString("cardType");
        String cardDataEntry = json.optString("cardDataEntry");
        String cardNumber = json.optString("maskedPan");
        // optBoolean gives false when the key is missing, so pinOk then reads as false.
        boolean pinOk = json.optBoolean("pinMessage");
        String authorizationCode = json.optString("authorizationCode");
        String sequenceNumber = json.optString("sequenceNumber");
        String declinedReason = json.optString("declinedReason");
        String transactionOperation = json.optString("transactionOperation");
        String tipStr = json.optString("tipAmount");
        // An empty or missing tipAmount gives null. Any other text must be a valid decimal, or new
        // BigDecimal throws NumberFormatException; for example "1.50" becomes 1.50 with scale 2.
        // Amount below follows the same rule.
        BigDecimal tip = tipStr.isEmpty() ? null : new BigDecimal(tipStr);
        String amountStr = json.optString("amount");
        BigDecimal amount = amountStr.isEmpty() ? null : new BigDecimal(amountStr);
        String currencyCode = json.optString("currencyCode");

        return new GpTomTransactionRecord(result, batch, receiptNumber, tid, emvAid,
                cardType, cardDataEntry, cardNumber, pinOk, authorizationCode,
                sequenceNumber, declinedReason, transactionOperation, tip, amount, currencyCode);
    }

    /**
     * A string field that is null is dropped, because put removes the key for a null value;
     * fromJson then reads it back as an empty string.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // toPlainString avoids exponent notation, so a value of 1E+2 is written as 100 and reads
        // back with the same numeric value.
        String tipStr = tip != null ? tip.toPlainString() : "";
        String amountStr = amount != null ? amount.toPlainString() : "";

        // result must not be null here or toDbValue throws NullPointerException; its constant name
        // is what fromGpTomApiValue reads back.
        json.put("result", result.toDbValue());
        json.put("batchNumber", batch);
        json.put("receiptNumber", receiptNumber);
        json.put("tid", tid);
        json.put("aid", emvAid);
        json.put("cardType", cardType);
        json.put("cardDataEntry", cardDataEntry);
        json.put("maskedPan", cardNumber);
        // Written as a JSON boolean so that optBoolean in fromJson reads the same value back.
        json.put("pinMessage", pinOk);
        json.put("authorizationCode", authorizationCode);
        json.put("sequenceNumber", sequenceNumber);
        json.put("declinedReason", declinedReason);
        json.put("transactionOperation", transactionOperation);
        json.put("tipAmount", tipStr);
        json.put("amount", amountStr);
        json.put("currencyCode", currencyCode);

        return json;
    }

    public GpTomTransactionResult getResult() {
        return result;
    }

    public String getBatch() {
        return batch;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getTid() {
        return tid;
    }

    public String getEmvAid() {
        return emvAid;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardDataEntry() {
        return cardDataEntry;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public boolean isPinOk() {
        return pinOk;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public String getDeclinedReason() {
        return declinedReason;
    }

    public String getTransactionOperation() {
        return transactionOperation;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
