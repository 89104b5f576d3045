/*
 * Holds the details of one SoftPay transaction as getTransactionInfo reads them from the server.
 * It can turn them back into a JSON string with serialize. All fields are final and set once by
 * the constructor, so an instance never changes after it is built. serialize writes the same keys
 * getTransactionInfo reads, with the state as its constant name and amounts as plain decimal
 * strings, and it leaves out any field that is null.
 */
package com.braredex.client.softpay;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftPayTransaction {

    /**
     * May be null, because the constructor does not check its arguments. serialize then leaves the
     * "state" key out.
     */
    private final SoftPayTransactionState state;
    private final String transactionId;
    private final String dateTime;
    private final String type;
    /**
     * getTransactionInfo leaves the amount fields null when the server sends no value. Its text
     * fields are "" rather than null.
     */
    private final BigDecimal amountValue;
    private final BigDecimal amountSurcharge;
    private final BigDecimal amountTips;
    private final String employeeReference;
    private final String currencyCode;
    private final String partialPan;
    private final String posReferenceNumber;
    private final String aid;
    private final String cardScheme;
    private final String acquirerName;
    private final String responseCode;
    private final String responseMessage;

    public SoftPayTransaction(
            SoftPayTransactionState state,
            String transactionId,
            String dateTime,
            String type,
            BigDecimal amountValue,
            BigDecimal amountSurcharge,
            BigDecimal amountTips,
            String employeeReference,
            String currencyCode,
            String partialPan,
            String posReferenceNumber,
            String aid,
            String cardScheme,
            String acquirerName,
            String responseCode,
            String responseMessage) {
        this.state = state;
        this.transactionId = transactionId;
        this.dateTime = dateTime;
        this.type = type;
        this.amountValue = amountValue;
        this.amountSurcharge = amountSurcharge;
        this.amountTips = amountTips;
        this.employeeReference = employeeReference;
        this.currencyCode = currencyCode;
        this.partialPan = partialPan;
        this.posReferenceNumber = posReferenceNumber;
        this.aid = aid;
        this.cardScheme = cardScheme;
        this.acquirerName = acquirerName;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    /**
     * A field is written only when it is non-null. Text fields filled from getTransactionInfo's
     * optString are "" rather than null, so they are written as empty strings. A JSONException
     * from put propagates to the caller.
     */
    public String serialize() throws JSONException {
        JSONObject result = new JSONObject();
        if (getState() != null)
            result.put("state", getState().toApiValue());
        if (getTransactionId() != null)
            result.put("transactionId", getTransactionId());
        if (getDateTime() != null)
            result.put("dateTime", getDateTime());
        if (getType() != null)
            result.put("type", getType());
        if (getAmountValue() != null)
            result.put("amountValue", getAmountValue().toPlainString());
        if (getAmountSurcharge() != null)
            result.put("amountSurcharge", getAmountSurcharge().toPlainString());
        if (getAmountTips() != null)
            result.put("amountTips", getAmountTips().toPlainString());
        if (getEmployeeReference() != null)
            result.put("employeeReference", getEmployeeReference());
        if (getCurrencyCode() != null)
            result.put("currencyCode", getCurrencyCode());
        if (getPartialPan() != null)
            result.put("partialPan", getPartialPan());
        if (getPosReferenceNumber() != null)
            result.put("posReferenceNumber", getPosReferenceNumber());
        if (getAid() != null)
            result.put("aid", getAid());
        if (getCardScheme() != null)
            result.put("cardScheme", getCardScheme());
        if (getAcquirerName() != null)
            result.put("acquirerName", getAcquirerName());
        if (getResponseCode() != null)
            result.put("responseCode", getResponseCode());
        if (getResponseMessage() != null)
            result.put("responseMessage", getResponseMessage());
        return result.toString();
    }

    public SoftPayTransactionState getState() {
        return state;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getAmountValue() {
        return amountValue;
    }

    public BigDecimal getAmountSurcharge() {
        return amountSurcharge;
    }

    public BigDecimal getAmountTips() {
        return amountTips;
    }

    public String getEmployeeReference() {
        return employeeReference;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getPartialPan() {
        return partialPan;
    }

    public String getPosReferenceNumber() {
        return posReferenceNumber;
    }

    public String getAid() {
        return aid;
    }

    public String getCardScheme() {
        return cardScheme;
    }

    public String getAcquirerName() {
        return acquirerName;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
