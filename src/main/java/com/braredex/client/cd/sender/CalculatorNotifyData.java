/*
 * JSON payload for the calculator view on the customer display, holding the formatted total and
 * the multi-line item text as a two-key JSON string.
 */
package com.braredex.client.cd.sender;

import org.json.JSONException;
import org.json.JSONObject;

public class CalculatorNotifyData {
    private final String amount;
    private final String line;

    public CalculatorNotifyData(String amount, String line) {
        this.amount = amount;
        this.line = line;
    }

    public String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("amount", amount);
        json.put("line", line);
        return json.toString();
    }

    /**
     * Both keys are required, and getString throws JSONException when either one is missing.
     */
    public static CalculatorNotifyData deserialize(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        String amount = json.getString("amount");
        String line = json.getString("line");
        return new CalculatorNotifyData(amount, line);
    }

    public String getAmount() {
        return amount;
    }

    public String getLine() {
        return line;
    }
}
