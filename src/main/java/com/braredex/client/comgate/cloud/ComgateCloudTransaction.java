/*
 * Immutable result of a card-payment transaction: a message, a numeric code, a state, amounts,
 * card details and an id. The constructor fills it and the getters read it. isSuccessData judges
 * success from the code. serialize turns the record into a JSON string.
 */
package com.braredex.client.comgate.cloud;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class ComgateCloudTransaction {

    private final String message;
    private final int code;
    private final ComgateCloudTransactionState state;
    private final BigDecimal price;
    private final String currency;
    private final BigDecimal fee;
    private final String cardValid;
    private final String cardNumber;
    private final String transactionId;

    public ComgateCloudTransaction(String message, int code, ComgateCloudTransactionState state,
                                   BigDecimal price, String currency, BigDecimal fee,
                                   String cardValid, String cardNumber, String transactionId) {
        this.message = message;
        this.code = code;
        this.state = state;
        this.price = price;
        this.currency = currency;
        this.fee = fee;
        this.cardValid = cardValid;
        this.cardNumber = cardNumber;
        this.transactionId = transactionId;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public ComgateCloudTransactionState getState() {
        return state;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public String getCardValid() {
        return cardValid;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Success depends only on code being 0 and ignores state, so a PAID state with a nonzero code
     * still returns false.
     */
    public boolean isSuccessData() {
        return code == 0;
    }

    /**
     * state must be non-null, since toApiValue is called on it. A null price or fee is left out.
     * The string fields go through put, which removes the key when the value is null.
     * toPlainString writes amounts without an exponent, so a BigDecimal of 1E+2 becomes "100".
     */
    public String serialize() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("message", message);
        obj.put("code", code);
        obj.put("state", state.toApiValue());
        if (price != null) obj.put("price", price.toPlainString());
        obj.put("currency", currency);
        if (fee != null) obj.put("fee", fee.toPlainString());
        obj.put("cardValid", cardValid);
        obj.put("cardNumber", cardNumber);
        obj.put("transactionId", transactionId);
        return obj.toString();
    }
}
