/*
 * Holds a pending inventory check as two lists: plain stock changes keyed by SKU, and stock-mix
 * changes keyed by item id. It converts the check to and from one JSON string, passing each
 * element to the item classes' own JSON methods. The lists are kept by reference, so callers that
 * edit getItems() change this object directly.
 */
package com.braredex.client.inventory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryData {

    private final List<InventoryDataItem> items;
    private final List<StockMixDataItem> stockMixItems;

    public InventoryData(List<InventoryDataItem> items, List<StockMixDataItem> stockMixItems) {

        this.items = items;
        this.stockMixItems = stockMixItems;
    }

    public static InventoryData empty() {
        return new InventoryData(new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Output has the form {"items":[...],"stockMixItems":[...]}; both keys are always written, as
     * empty arrays when the lists are empty.
     */
    public String serialize() throws JSONException {

        JSONObject result = new JSONObject();

        JSONArray jsonArray = new JSONArray();
        for (InventoryDataItem item: items) {
            JSONObject obj = item.serialize();
            jsonArray.put(obj);
        }

        result.put("items", jsonArray);

        JSONArray jsonArrayStockMixItem = new JSONArray();
        for (StockMixDataItem item: stockMixItems) {
            JSONObject obj =  item.serialize();
            jsonArrayStockMixItem.put(obj);
        }

        result.put("stockMixItems", jsonArrayStockMixItem);

        return result.toString();
    }

    /**
     * The "items" array is required, and getJSONArray throws JSONException without it.
     * "stockMixItems" is optional and becomes an empty list when absent, so JSON lacking that key
     * still loads.
     */
    public static InventoryData deserialize(String s) throws JSONException {

        List<InventoryDataItem> items = new ArrayList<>();
        List<StockMixDataItem> stockMixItems = new ArrayList<>();

        JSONObject result = new JSONObject(s);

        JSONArray jsonArray = result.getJSONArray("items");

        for (int i=0; i < jsonArray.length(); i++) {

            JSONObject child = jsonArray.getJSONObject(i);
            InventoryDataItem item = InventoryDataItem.deserialize(child);
            items.add(item);
        }

        if (result.has("stockMixItems")) {
            JSONArray jsonArrayStockMixItem = result.getJSONArray("stockMixItems");

            for (int i=0; i < jsonArrayStockMixItem.length(); i++) {

                JSONObject child = jsonArrayStockMixItem.getJSONObject(i);
                StockMixDataItem stockMixDataItem = StockMixDataItem.deserialize(child);
                stockMixItems.add(stockMixDataItem);
            }
        }

        return new InventoryData(items, stockMixItems);
    }

    public List<InventoryDataItem> getItems() {
        return items;
    }

    public List<StockMixDataItem> getStockMixItems() {
        return stockMixItems;
    }

    /**
     * Linear scan comparing each item's SKU with equals; true on the first match, false for an
     * empty list.
     */
    public boolean isSkuExist(String sku) {

        for (InventoryDataItem item : getItems()) {

            if (item.getSku().equals(sku)) {
                return true;
            }
        }

        return false;
    }
}
