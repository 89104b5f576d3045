/*
 * Builds an immutable record of one card transaction from a JSON object: ids, timestamp, amount,
 * card details, verification method, a status and a list of events. The constructor is private, so
 * fromJson is the only way to create one. fromJson tolerates missing keys by using empty strings,
 * zero or an empty list instead of failing. The getters expose the parsed values, and isPinEntered
 * and getSimpleStatusText derive a PIN flag and a localized status label from them.
 */
package com.braredex.client.sumup.transaction;

import android.content.Context;

import com.braredex.Util;
import com.braredex.client.R;
import com.braredex.client.sumup.SumUpUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

public class TransactionRecord {

    private final String transactionId;
    private final String foreignTransactionId;
    private final String transactionCode;
    private final String merchantCode;
    /**
     * Null when the timestamp could not be parsed; see fromJson.
     */
    private final LocalDateTime dateTime;
    private final BigDecimal ammount;
    private final String currency;
    private final String cardType;
    private final String cardNumberLastDigits;
    private final String verificationMethod;
    private final SimpleStatus simpleStatus;
    private final List<TransactionEvent> eventList;

    /**
     * Stores the values as given; the event list is kept by reference, so getEventList returns
     * that same list object.
     */
    private TransactionRecord(String transactionId, String foreignTransactionId, String transactionCode, String merchantCode, LocalDateTime dateTime, BigDecimal ammount, String currency, String cardType, String cardNumberLastDigits, String verificationMethod, SimpleStatus simpleStatus, List<TransactionEvent> eventList) {
        this.transactionId = transactionId;
        this.foreignTransactionId = foreignTransactionId;
        this.transactionCode = transactionCode;
        this.merchantCode = merchantCode;
        this.dateTime = dateTime;
        this.ammount = ammount;
        this.currency = currency;
        this.cardType = cardType;
        this.cardNumberLastDigits = cardNumberLastDigits;
        this.verificationMethod = verificationMethod;
        this.simpleStatus = simpleStatus;
        this.eventList = eventList;
    }

    /**
     * Reads fields with the opt* accessors, so a missing key yields an empty string rather than an
     * exception. Bad timestamps and bad event entries are only logged, but a non-numeric amount
     * string makes new BigDecimal throw NumberFormatException out of this method.
     */
    public static TransactionRecord fromJson(JSONObject jsonObject) {

        String id = jsonObject.optString("id");
        String foreignTransactionId = jsonObject.optString("foreign_transaction_id");
        String transactionCode = jsonObject.optString("transaction_code");
        String merchantCode = jsonObject.optString("merchant_code");

        // Stays null when parsing fails; the ParseException is logged and construction continues
        // with the other fields.
        LocalDateTime dateTime = null;
        String timeJson = jsonObject.optString("timestamp");
        if (timeJson != null) {
            try {
                dateTime = SumUpUtil.parseJsonDateWithTimeZone(timeJson);
            } catch (ParseException e) {
                Util.logException(null, "Problem with JSON transaction", e);
            }
        }

        // An absent amount becomes BigDecimal.ZERO; a present one keeps its decimal text exactly,
        // so "12.50" yields 12.50 with scale 2.
        String amountJson = jsonObject.optString("amount");
        BigDecimal amount = BigDecimal.ZERO;
        if (!amountJson.isEmpty()) {
            amount = new BigDecimal(amountJson);
        }

        String currency = jsonObject.optString("currency");

        JSONObject cardJson = jsonObject.optJSONObject("card");
        // Card type and last digits stay empty strings when the nested card object is missing.
        String cardType = "";
        String cardNumberLastDigits = "";
        if (cardJson != null) {
            cardType = cardJson.optString("type");
            cardNumberLastDigits = cardJson.optString("last_4_digits");
        }

        String verificationMetod = jsonObject.optString("verification_method");

        String simpleStatuString = jsonObject.optString("simple_status");
        SimpleStatus simpleStatus = SimpleStatus.fromJson(simpleStatuString);

        List<TransactionEvent> transactionEventList = new ArrayList<>();

        JSONArray eventsJson = jsonObject.optJSONArray("events");
        if (eventsJson != null) {
            // Each element is converted on its own, so a malformed or non-object entry is logged
            // and skipped without dropping the others; a null from TransactionEvent.fromJson is
            // skipped too.
            for (int i = 0; i < eventsJson.length(); ++i) {
                try {
                    JSONObject event = eventsJson.getJSONObject(i);
                    TransactionEvent transactionEvent = TransactionEvent.fromJson(event);
                    if (transactionEvent != null) {
                        transactionEventList.add(transactionEvent);
                    }
                } catch (JSONException e) {
                    Util.logException(null, "Problem with JSON transaction", e);
                }
            }
        }

        return new TransactionRecord(id, foreignTransactionId, transactionCode, merchantCode, dateTime, amount, currency, cardType, cardNumberLastDigits, verificationMetod, simpleStatus, transactionEventList);
    }

    /**
     * Compares with the exact, case-sensitive text "offline PIN"; an empty method, as produced for
     * a missing key, gives false.
     */
    public boolean isPinEntered() {
        return getVerificationMethod().equals("offline PIN");
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public BigDecimal getAmmount() {
        return ammount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardNumberLastDigits() {
        return cardNumberLastDigits;
    }

    public String getVerificationMethod() {
        return verificationMethod;
    }

    public SimpleStatus getSimpleStatus() {
        return simpleStatus;
    }

    public List<TransactionEvent> getEventList() {
        return eventList;
    }

    /**
     * The three statuses handled here map to localized string resources; any other constant falls
     * out of the switch and is shown as its enum name.
     */
    public String getSimpleStatusText(Context context) {
        switch (getSimpleStatus()) {
            case SUCCESSFUL:
                return context.getResources().getString(R.string.sumup_simple_status_successful);
            case FAILED:
                return context.getResources().getString(R.string.sumup_simple_status_failed);
            case REFUNDED:
                return context.getResources().getString(R.string.sumup_simple_status_refunded);
        }
        return getSimpleStatus().name();
    }
}
