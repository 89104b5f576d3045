/*
 * Holds an immutable result with four optional fields, id, okp, receipt number and error message,
 * and round-trips it through a JSON string. serialize writes only the non-null fields. deserialise
 * reads each field back, treating a missing key or a JSON null as null, so serializing and then
 * deserialising gives the same field values.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import org.json.JSONException;
import org.json.JSONObject;

public class SkFiscalReceipt {
    private final String id;
    private final String okp;
    private final Integer receiptNumber;
    private final String errorMessage;

    public SkFiscalReceipt(String id, String okp, Integer receiptNumber, String errorMessage) {
        this.id = id;
        this.okp = okp;
        this.receiptNumber = receiptNumber;
        this.errorMessage = errorMessage;
    }

    /**
     * Null fields get no key. For example, id "a" with receiptNumber 5 and the rest null gives
     * {"id":"a","receiptNumber":5}.
     */
    public String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        if (this.id != null) {
            json.put("id", this.id);
        }
        if (this.okp != null) {
            json.put("okp", this.okp);
        }
        if (this.receiptNumber != null) {
            json.put("receiptNumber", this.receiptNumber);
        }
        if (this.errorMessage != null) {
            json.put("errorMessage", this.errorMessage);
        }
        return json.toString();
    }

    /**
     * Malformed JSON makes the JSONObject constructor throw JSONException. Missing keys simply
     * leave their fields null.
     */
    public static SkFiscalReceipt deserialise(String s) throws JSONException {
        JSONObject json = new JSONObject(s);

        String id = getVal(json, "id");
        String okp = getVal(json, "okp");
        Integer receiptNumber = getValNum(json, "receiptNumber");
        String errorMessage = getVal(json, "errorMessage");

        return new SkFiscalReceipt(id, okp, receiptNumber, errorMessage);
    }

    /**
     * Shared by every string field, so an absent key and an explicit JSON null both read back as
     * null.
     */
    private static String getVal(JSONObject json, String fieldName) throws JSONException {
        if (!json.has(fieldName) || json.isNull(fieldName)) {
            return null;
        }

        return json.getString(fieldName);
    }

    /**
     * Same null handling as getVal. A present value that getInt cannot turn into an int makes it
     * throw JSONException.
     */
    private static Integer getValNum(JSONObject json, String fieldName) throws JSONException {
        if (!json.has(fieldName) || json.isNull(fieldName)) {
            return null;
        }

        return json.getInt(fieldName);
    }

    public String getId() {
        return id;
    }

    public String getOkp() {
        return okp;
    }

    public Integer getReceiptNumber() {
        return receiptNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
