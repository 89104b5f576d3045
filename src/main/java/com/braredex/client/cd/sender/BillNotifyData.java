/*
 * JSON payload for a split-bill update on the customer display. It holds the amount and item-list
 * text for the part being paid, the same pair for the part kept, and the bill name. serialize
 * writes all five under fixed keys, and deserialize reads them back into a new instance.
 */
package com.braredex.client.cd.sender;

import org.json.JSONException;
import org.json.JSONObject;

public class BillNotifyData {
    private final String amountToPay;
    private final String lineToPay;
    private final String amountKeep;
    private final String lineKeep;
    private final String billName;

    public BillNotifyData(String amountToPay, String lineToPay, String amountKeep, String lineKeep, String billName) {
        this.amountToPay = amountToPay;
        this.lineToPay = lineToPay;
        this.amountKeep = amountKeep;
        this.lineKeep = lineKeep;
        this.billName = billName;
    }

    public String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("amountToPay", amountToPay);
        json.put("lineToPay", lineToPay);
        json.put("amountKeep", amountKeep);
        json.put("lineKeep", lineKeep);
        // org.json's put removes the key when the value is null, so any null field is left out of
        // the text rather than written as null.
        json.put("billName", billName);
        return json.toString();
    }

    public static BillNotifyData deserialize(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // The first four keys are required, and getString throws JSONException if any of them is
        // missing.
        String amountToPay = json.getString("amountToPay");
        String lineToPay = json.getString("lineToPay");
        String amountKeep = json.getString("amountKeep");
        String lineKeep = json.getString("lineKeep");
        // Only billName is optional on read, and a missing key becomes the empty string rather
        // than null.
        String billName = json.has("billName") ? json.getString("billName") : "";
        return new BillNotifyData(amountToPay, lineToPay, amountKeep, lineKeep, billName);
    }

    public String getAmountToPay() {
        return amountToPay;
    }

    public String getLineToPay() {
        return lineToPay;
    }

    public String getAmountKeep() {
        return amountKeep;
    }

    public String getLineKeep() {
        return lineKeep;
    }

    public String getBillName() {
        return billName;
    }
}
