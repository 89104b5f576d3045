/*
 * Wraps one free-text locality value under the key "value". fromJson throws JSONException when the
 * key is missing, and toJson omits the key when the value is null.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalityOther {

    private final String value;

    public LocalityOther(String value) {
        this.value = value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("value", value);
        return json;
    }

    public String getValue() {
        return value;
    }

    public static LocalityOther fromJson(JSONObject json) throws JSONException {
        return new LocalityOther(json.getString("value"));
    }

}
