/*
 * Value object for the payment app's result record, with conversion to and from JSON. deserialize
 * reads each key if present and leaves absent keys null. serialize writes only the non-null fields
 * back under the same keys, so present keys survive a round trip. ComgateOnActivityResult uses
 * isSuccess to choose between the success and failure paths.
 */
package com.braredex.client.comgate;

import com.braredex.client.sumup.storage.TransactionId;

import org.json.JSONException;
import org.json.JSONObject;

public class ComgateTransaction {
    /**
     * Response code of an approved payment; ComgateClient.getSuccessPayment also looks for this
     * value as a stored status.
     */
    public static final String SUCCESS = "OK";

    /**
     * The id generated by makePayment and echoed back by the payment app; it is null when the key
     * is missing or JSON null.
     */
    TransactionId transactionId;
    String transactionType;
    String aid;
    Integer amount;
    String appLabel;
    String authCode;
    Boolean reversal;
    String brand;
    Integer currency;
    String dateTimeTerminal;
    String invoiceNumber;
    String responseCode;
    String responseMessage;
    String terminalIdAcquirer;
    String pan;
    String sequenceNumber;
    Integer tipAmount;
    String refundId;

    /**
     * Each field is stored as given, and null stands for a key absent from the JSON.
     */
    public ComgateTransaction(
            TransactionId transactionId,
            String transactionType,
            String aid,
            Integer amount,
            String appLabel,
            String authCode,
            Boolean reversal,
            String brand,
            Integer currency,
            String dateTimeTerminal,
            String invoiceNumber,
            String responseCode,
            String responseMessage,
            String terminalIdAcquirer,
            String pan,
            String sequenceNumber,
            Integer tipAmount,
            String refundId
    ) {
        this.transactionId = transactionId;
        this.transactionType = transactionType;
        this.aid = aid;
        this.amount = amount;
        this.appLabel = appLabel;
        this.authCode = authCode;
        this.reversal = reversal;
        this.brand = brand;
        this.currency = currency;
        this.dateTimeTerminal = dateTimeTerminal;
        this.invoiceNumber = invoiceNumber;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.terminalIdAcquirer = terminalIdAcquirer;
        this.pan = pan;
        this.sequenceNumber = sequenceNumber;
        this.tipAmount = tipAmount;
        this.refundId = refundId;
    }

    public static String serialize(ComgateTransaction transaction) throws JSONException {
        JSONObject json = new JSONObject();

        if (transaction.getTransactionId() != null) {
            // Written with toString; deserialize reads it back with TransactionId.fromString.
            json.put("transactionId", transaction.getTransactionId().toString());
        }
        if (transaction.getTransactionType() != null) {
            json.put("transactionType", transaction.getTransactionType());
        }
        if (transaction.getAid() != null) {
            json.put("aid", transaction.getAid());
        }
        if (transaction.getAmount() != null) {
            json.put("amount", transaction.getAmount());
        }
        if (transaction.getAppLabel() != null) {
            json.put("appLabel", transaction.getAppLabel());
        }
        if (transaction.getAuthCode() != null) {
            json.put("authCode", transaction.getAuthCode());
        }
        if (transaction.getReversal() != null) {
            json.put("reversal", transaction.getReversal());
        }
        if (transaction.getBrand() != null) {
            json.put("brand", transaction.getBrand());
        }
        if (transaction.getCurrency() != null) {
            json.put("currency", transaction.getCurrency());
        }
        if (transaction.getDateTimeTerminal() != null) {
            json.put("dateTimeTerminal", transaction.getDateTimeTerminal());
        }
        if (transaction.getInvoiceNumber() != null) {
            json.put("invoiceNumber", transaction.getInvoiceNumber());
        }
        if (transaction.getResponseCode() != null) {
            json.put("responseCode", transaction.getResponseCode());
        }
        if (transaction.getResponseMessage() != null) {
            json.put("responseMessage", transaction.getResponseMessage());
        }
        if (transaction.getTerminalIdAcquirer() != null) {
            json.put("terminalIdAcquirer", transaction.getTerminalIdAcquirer());
        }
        if (transaction.getPan() != null) {
            json.put("pan", transaction.getPan());
        }
        if (transaction.getSequenceNumber() != null) {
            json.put("sequenceNumber", transaction.getSequenceNumber());
        }
        if (transaction.getTipAmount() != null) {
            json.put("tipAmount", transaction.getTipAmount());
        }
        if (transaction.getRefundId() != null) {
            json.put("refundId", transaction.getRefundId());
        }

        // Null fields are left out entirely rather than written as JSON null.
        return json.toString();
    }

    public static ComgateTransaction deserialize(String transactionJson) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        JSONObject json = new JSONObject(transactionJson);

        TransactionId transactionId = null;
        // An explicit JSON null is treated the same as a missing key for the id.
        if (json.has("transactionId") && !json.isNull("transactionId")) {
            transactionId = TransactionId.fromString(json.getString("transactionId"));
        }

        return new ComgateTransaction(
            transactionId,
            json.optString("transactionType", null),
            json.optString("aid", null),
            json.has("amount") ? json.getInt("amount") : null,
            json.optString("appLabel", null),
            json.optString("authCode", null),
            json.has("reversal") ? json.getBoolean("reversal") : null,
            json.optString("brand", null),
            json.has("currency") ? json.getInt("currency") : null,
            json.optString("dateTimeTerminal", null),
            json.optString("invoiceNumber", null),
            json.optString("responseCode", null),
            json.optString("responseMessage", null),
            json.optString("terminalIdAcquirer", null),
            json.optString("pan", null),
            json.optString("sequenceNumber", null),
            json.has("tipAmount") ? json.getInt("tipAmount") : null,
            json.optString("refundId", null)
        );
    }

    public boolean isSuccess() {
        // Null-safe, and any code other than exactly "OK", for example "ok", counts as failure.
        return responseCode != null && responseCode.equals(SUCCESS);
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getAid() {
        return aid;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getAuthCode() {
        return authCode;
    }

    public Boolean getReversal() {
        return reversal;
    }

    public String getBrand() {
        return brand;
    }

    public Integer getCurrency() {
        return currency;
    }

    public String getDateTimeTerminal() {
        return dateTimeTerminal;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getTerminalIdAcquirer() {
        return terminalIdAcquirer;
    }

    public String getPan() {
        return pan;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public Integer getTipAmount() {
        return tipAmount;
    }

    public String getRefundId() {
        return refundId;
    }
}
