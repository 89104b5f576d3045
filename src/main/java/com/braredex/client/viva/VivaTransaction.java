/*
 * Holds one payment result as raw strings plus the client TransactionId. serialize and deserialize
 * use the same keys, so a stored snapshot can be rebuilt into an equal object. isSuccess and the
 * SUCCESS constant compare the status exactly, with case counting. getAmountBD turns the
 * minor-unit amount text into a two-decimal value.
 */
package com.braredex.client.viva;

import com.braredex.client.sumup.storage.TransactionId;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class VivaTransaction {
    /**
     * Status values are compared with equals, so only this exact lowercase text counts as a
     * success.
     */
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";
    TransactionId transactionId;
    String status;
    String statusMessage;
    String verificationMethod;
    String rrn;
    String cardType;
    String accountNumber;
    String referenceNumber;
    String bankId;
    String authorisationCode;
    String tid;
    String orderCode;
    /**
     * Filled from the app's own "transactionId" parameter, separate from the client id in
     * transactionId.
     */
    String vivaTransactionId;
    String aid;
    String currency;
    String errorText;
    /**
     * Minor units as text, e.g. "1234"; getAmountBD converts it.
     */
    String amount;


    public VivaTransaction(TransactionId transactionId, String status, String statusMessage,
                           String verificationMethod, String rrn, String cardType, String accountNumber,
                           String referenceNumber, String bankId, String authorisationCode, String tid,
                           String orderCode, String vivaTransactionId, String aid, String currency,
                           String errorText, String amount) {
        this.transactionId = transactionId;
        this.status = status;
        this.statusMessage = statusMessage;
        this.verificationMethod = verificationMethod;
        this.rrn = rrn;
        this.cardType = cardType;
        this.accountNumber = accountNumber;
        this.referenceNumber = referenceNumber;
        this.bankId = bankId;
        this.authorisationCode = authorisationCode;
        this.tid = tid;
        this.orderCode = orderCode;
        this.vivaTransactionId = vivaTransactionId;
        this.aid = aid;
        this.currency = currency;
        this.errorText = errorText;
        this.amount = amount;
    }

    public String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key, so null fields are left out of the
        // JSON. deserialize turns a missing key back into null through the optString fallback.
        json.put("transactionId", transactionId != null ? transactionId.toString() : null);
        json.put("status", status);
        json.put("statusMessage", statusMessage);
        json.put("verificationMethod", verificationMethod);
        json.put("rrn", rrn);
        json.put("cardType", cardType);
        json.put("accountNumber", accountNumber);
        json.put("referenceNumber", referenceNumber);
        json.put("bankId", bankId);
        json.put("authorisationCode", authorisationCode);
        json.put("tid", tid);
        json.put("orderCode", orderCode);
        json.put("vivaTransactionId", vivaTransactionId);
        json.put("aid", aid);
        json.put("currency", currency);
        json.put("errorText", errorText);
        json.put("amount", amount);
        return json.toString();
    }

    public static VivaTransaction deserialize(String jsonText) throws JSONException {
        JSONObject json = new JSONObject(jsonText);
        TransactionId transactionId = null;
        // Both checks are needed so a missing key or a JSON null gives a null id instead of a
        // parse attempt.
        if (json.has("transactionId") && !json.isNull("transactionId")) {
            transactionId = TransactionId.fromString(json.getString("transactionId"));
        }
        return new VivaTransaction(
                transactionId,
                json.optString("status", null),
                json.optString("statusMessage", null),
                json.optString("verificationMethod", null),
                json.optString("rrn", null),
                json.optString("cardType", null),
                json.optString("accountNumber", null),
                json.optString("referenceNumber", null),
                json.optString("bankId", null),
                json.optString("authorisationCode", null),
                json.optString("tid", null),
                json.optString("orderCode", null),
                json.optString("vivaTransactionId", null),
                json.optString("aid", null),
                json.optString("currency", null),
                json.optString("errorText", null),
                json.optString("amount", null)
        );
    }

    public boolean isSuccess() {
        return status != null && status.equals(SUCCESS);
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getVerificationMethod() {
        return verificationMethod;
    }

    public String getRrn() {
        return rrn;
    }

    public String getCardType() {
        return cardType;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getBankId() {
        return bankId;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public String getTid() {
        return tid;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getVivaTransactionId() {
        return vivaTransactionId;
    }

    public String getAid() {
        return aid;
    }

    public String getCurrency() {
        return currency;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getAmount() {
        return amount;
    }

    public BigDecimal getAmountBD() {
        if (amount == null) {
            return null;
        }
        // Divides by 100 at scale 2 with HALF_UP rounding, e.g. "1234" gives 12.34 and "5" gives
        // 0.05. Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(amount).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
    }
}
