/*
 * One stock-mix change, an item id with a signed quantity change, and its JSON form.
 */
package com.braredex.client.inventory;

import com.braredex.client.connector.info.item.ItemId;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class StockMixDataItem {

    private final ItemId itemId;
    private final BigDecimal change;

    public StockMixDataItem(ItemId itemId, BigDecimal change) {

        this.itemId = itemId;
        this.change = change;
    }

    public static StockMixDataItem deserialize(JSONObject child) throws JSONException {

        // Reads back what serialize writes: itemId as the string from getId().toString(), parsed
        // by ItemId.fromString, and change as a plain decimal string. A missing key throws
        // JSONException.
        ItemId itemId = ItemId.fromString(child.getString("itemId"));
        BigDecimal change = new BigDecimal(child.getString("change"));

        return new StockMixDataItem(itemId, change);
    }

    public JSONObject serialize() throws JSONException {

        JSONObject obj = new JSONObject();
        obj.put("itemId", itemId.getId().toString());
        obj.put("change", change.toPlainString());

        return obj;
    }
    public ItemId getItemId() {
        return itemId;
    }

    public BigDecimal getChange() {
        return change;
    }
}
