/*
 * Holds a receipt received as JSON, together with its line items and tax lines. deserialize reads
 * required keys strictly and optional ones through the getString helper or the same has/isNull
 * checks. It hands each element of the "items" and "taxes" arrays to LastReceiptItem and
 * LastReceiptTax. The delta argument moves the optional server timestamp onto the local clock,
 * while amounts and the exchange rate stay as the unparsed JSON strings.
 */
package com.braredex.client.connector.info.receipt;

import com.braredex.client.receipt.model.PaymentType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

/**
 * Fields have package access and are not final, so code in this package can change them after
 * construction; the getters return them as stored.
 */
public class LastReceipt {
    UUID receiptId;
    LocalDateTime dateTime;
    String receiptNumber;
    String total;
    String currency;
    String user;
    /**
     * Boxed so it can be null when the JSON has no "timestamp" key.
     */
    Long timestamp;
    PaymentType paymentType;
    String amountReceived;
    String amountReturned;
    String customer;
    String note;
    String footer;
    String billName;
    String exchangeRate;
    List<LastReceiptItem> items;
    List<LastReceiptTax> taxes;
    String subTotal;

    public LastReceipt(UUID receiptId, LocalDateTime dateTime, String receiptNumber, String total, String currency, String user, Long timestamp, PaymentType paymentType, String amountReceived, String amountReturned, String customer, String note, String footer, String billName, String exchangeRate, List<LastReceiptItem> items, List<LastReceiptTax> taxes, String subTotal) {
        this.receiptId = receiptId;
        this.dateTime = dateTime;
        this.receiptNumber = receiptNumber;
        this.total = total;
        this.currency = currency;
        this.user = user;
        this.timestamp = timestamp;
        this.paymentType = paymentType;
        this.amountReceived = amountReceived;
        this.amountReturned = amountReturned;
        this.customer = customer;
        this.note = note;
        this.footer = footer;
        this.billName = billName;
        this.exchangeRate = exchangeRate;
        this.items = items;
        this.taxes = taxes;
        this.subTotal = subTotal;
    }

    /**
     * Required keys are receiptId, dateTime, receiptNumber, amountTotal, paymentType2, currency,
     * user, items and taxes; a missing one throws JSONException. All other values fall back to
     * null.
     */
    public static LastReceipt deserialize(final JSONObject jsonObject, final long delta) throws JSONException {
        UUID receiptId;
        LocalDateTime dateTime;
        String receiptNumber;
        String total;
        String currency;
        String user;
        Long timestamp;
        PaymentType paymentType;
        String amountReceived;
        String amountReturned;
        String customer;
        String billName;
        String note;
        String exchangeRate;
        String footer;

        // The value must be UUID text; UUID.fromString throws IllegalArgumentException otherwise.
        receiptId = UUID.fromString(jsonObject.getString("receiptId"));
        // The value is parsed in ISO local form with no offset, so text carrying a zone offset
        // fails with DateTimeParseException.
        dateTime = LocalDateTime.parse(jsonObject.getString("dateTime"));
        receiptNumber = jsonObject.getString("receiptNumber");
        // The total comes from the key "amountTotal", not "total".
        total = jsonObject.getString("amountTotal");
        paymentType = PaymentType.fromApiValue(jsonObject.getString("paymentType2"));
        amountReceived = getString(jsonObject, "amountReceived");
        amountReturned = getString(jsonObject, "amountReturned");
        customer = getString(jsonObject, "customer");
        note = getString(jsonObject, "note");
        footer = getString(jsonObject, "footer");
        currency = jsonObject.getString("currency");
        user = jsonObject.getString("user");
        // Example: a timestamp of 900 with delta 100 stores 1000. Without the key the field stays
        // null, and the conditional yields a boxed Long rather than unboxing null.
        timestamp = jsonObject.has("timestamp") ? Long.valueOf(jsonObject.getLong("timestamp")) + delta : null;
        billName = jsonObject.has("billName") && !jsonObject.isNull("billName") ? jsonObject.getString("billName") : null;

        // The array is required but may be empty, and each element must be a JSON object.
        JSONArray jsonItems = jsonObject.getJSONArray("items");
        List<LastReceiptItem> items = new ArrayList<>();
        for (int i = 0; i < jsonItems.length(); i++) {
            LastReceiptItem lastReceiptItem = LastReceiptItem.deserialize(jsonItems.getJSONObject(i));
            items.add(lastReceiptItem);
        }
        exchangeRate = jsonObject.has("exchangeRate") && !jsonObject.isNull("exchangeRate") ? jsonObject.getString("exchangeRate") : null;
        // Optional, like the other values read through getString, so it is null when absent.
        String subTotal = getString(jsonObject, "subTotal");
        // The array is required, like "items", and may be empty.
        JSONArray jsonTaxes = jsonObject.getJSONArray("taxes");
        List<LastReceiptTax> taxes = new ArrayList<>();
        for (int i = 0; i < jsonTaxes.length(); i++) {
            LastReceiptTax lastReceiptTax = LastReceiptTax.deserialize(jsonTaxes.getJSONObject(i));
            taxes.add(lastReceiptTax);
        }
        return new LastReceipt(receiptId, dateTime, receiptNumber, total, currency, user, timestamp, paymentType, amountReceived, amountReturned, customer, note, footer, billName, exchangeRate, items, taxes, subTotal);
    }

    /**
     * Returns null both when the key is absent and when its value is JSON null, where a plain
     * getString would throw on a missing key.
     */
    private static String getString(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key) && !jsonObject.isNull(key) ? jsonObject.getString(key) : null;
    }

    public UUID getReceiptId() {
        return receiptId;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    /**
     * The raw "amountTotal" string, not a parsed number.
     */
    public String getTotal() {
        return total;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUser() {
        return user;
    }

    public List<LastReceiptItem> getItems() {
        return items;
    }

    /**
     * Local-clock value, i.e. the server "timestamp" plus delta, or null when the JSON had none.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public String getAmountReceived() {
        return amountReceived;
    }

    public String getAmountReturned() {
        return amountReturned;
    }

    public String getCustomer() {
        return customer;
    }

    public String getNote() {
        return note;
    }

    public String getFooter() {
        return footer;
    }

    public String getBillName() {
        return billName;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public List<LastReceiptTax> getTaxes() {
        return taxes;
    }

    public String getSubTotal() {
        return subTotal;
    }
}
