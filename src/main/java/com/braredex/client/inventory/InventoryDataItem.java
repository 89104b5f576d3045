/*
 * One stock change for a SKU, with JSON conversion: a signed quantity change, a price per unit and
 * a unit code.
 */
package com.braredex.client.inventory;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryDataItem {

    private final String sku;
    private final BigDecimal change;
    private final BigDecimal price;
    private final String unitCode;

    public InventoryDataItem(String sku, BigDecimal change, BigDecimal price, String unitCode) {

        this.sku = sku;
        this.change = change;
        this.price = price;
        this.unitCode = unitCode;
    }

    /**
     * Every key is required, since getString throws JSONException if one is absent; a number
     * string that BigDecimal cannot parse throws NumberFormatException.
     */
    public static InventoryDataItem deserialize(JSONObject child) throws JSONException {
        String sku = child.getString("sku");
        BigDecimal change = new BigDecimal(child.getString("change"));
        BigDecimal price = new BigDecimal(child.getString("price"));
        String unitCode = child.getString("unitCode");

        return new InventoryDataItem(sku, change, price, unitCode);
    }

    public JSONObject serialize() throws JSONException {

        JSONObject obj = new JSONObject();
        obj.put("sku", sku);
        // toPlainString avoids exponent notation, so a change of 1E+3 is written as "1000" and
        // parses back to the same numeric value.
        obj.put("change", change.toPlainString());
        obj.put("price", price.toPlainString());
        obj.put("unitCode", unitCode);

        return obj;
    }

    public String getSku() {
        return sku;
    }

    public BigDecimal getChange() {
        return change;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getUnitCode() {
        return unitCode;
    }
}
