/*
 * Holds one receipt tax line, its percentage and its amount, as unparsed strings; LastReceipt
 * builds one of these for each element of its "taxes" array.
 */
package com.braredex.client.connector.info.receipt;

import org.json.JSONException;
import org.json.JSONObject;

public class LastReceiptTax {
    private final String taxPercent;
    private final String taxValue;

    public LastReceiptTax(String taxPercent, String taxValue) {
        this.taxPercent = taxPercent;
        this.taxValue = taxValue;
    }

    /**
     * Both keys are required; a missing one throws JSONException, and the values are kept exactly
     * as the JSON gives them.
     */
    public static LastReceiptTax deserialize(final JSONObject jsonObject) throws JSONException {
        String tax_percent;
        String tax_value;
        tax_percent = jsonObject.getString("taxPercent");
        tax_value = jsonObject.getString("taxValue");
        return new LastReceiptTax(tax_percent, tax_value);
    }

    public String getTaxPercent() {
        return taxPercent;
    }

    public String getTaxValue() {
        return taxValue;
    }
}
