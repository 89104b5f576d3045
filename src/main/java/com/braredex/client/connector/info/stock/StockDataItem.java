/*
 * Holds one stock line read from the API as an immutable set of values. The only way to build one
 * from JSON is the static deserialize, which reads every scalar key as required. It leaves
 * barcodes as the only optional key. The getters then return the stored values unchanged, and the
 * object has no setters.
 */
package com.braredex.client.connector.info.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockDataItem {

	private final String sku;

	private final String itemText;

	private final int color;

	private final BigDecimal quantity;

	private final String unit;

	private final ItemType itemType;

	private final BigDecimal purchasePrice;

	private final String unitCode;

	private final boolean onSale;

	/**
	 * Never null after deserialize, which always builds a list, even when the JSON has no
	 * barcodes.
	 */
	private final List<String> barcodes;

	public StockDataItem(String sku, String itemText, int color, BigDecimal quantity, String unit, ItemType itemType, BigDecimal purchasePrice, String unitCode, boolean onSale, List<String> barcodes) {
		this.sku = sku;
		this.itemText = itemText;
		this.color = color;
		this.quantity = quantity;
		this.unit = unit;
		this.itemType = itemType;
		this.purchasePrice = purchasePrice;
		this.unitCode = unitCode;
		this.onSale = onSale;
		this.barcodes = barcodes;
	}

	/**
	 * Any missing scalar key, or a value that has the wrong type, makes the org.json getters throw
	 * JSONException. A quantity or price that is not valid decimal text throws
	 * NumberFormatException instead.
	 */
	public static StockDataItem deserialize(JSONObject o) throws JSONException {
		String sku = o.getString("sku");
		String itemText = o.getString("itemText");
		int color = o.getInt("color");
		// The quantity is read as text, so a value such as "2.500" keeps its exact digits and
		// scale instead of passing through a double.
		BigDecimal quantity = new BigDecimal(o.getString("quantity"));
		String unit = o.getString("unit");
		// An item type the client does not know, such as a new server value, becomes unknown
		// rather than failing the whole item.
		ItemType itemType = ItemType.fromApiValue(o.getString("itemType"));
		BigDecimal purchasePrice = new BigDecimal(o.getString("purchasePrice"));
		String unitCode = o.getString("unitCode");
		boolean onSale = o.getBoolean("onSale");
		List<String> barcodes = new ArrayList<String>();
		// An absent key and a JSON null both give an empty list. An array adds one entry per
		// element, in order.
		if (o.has("barcodes") && !o.isNull("barcodes")) {
			JSONArray array = o.getJSONArray("barcodes");
			for (int i = 0; i < array.length(); i++) {
				barcodes.add(array.getString(i));
			}
		}

		return new StockDataItem(sku, itemText, color, quantity, unit, itemType, purchasePrice, unitCode, onSale, barcodes);
	}

	public String getSku() {
		return sku;
	}

	public String getItemText() {
		return itemText;
	}

	public int getColor() {
		return color;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public String getUnit() {
		return unit;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public BigDecimal getPurchasePrice() {
		return purchasePrice;
	}

	public String getUnitCode() {
		return unitCode;
	}

	public boolean isOnSale() {
		return onSale;
	}

	public List<String> getBarcodes() {
		return barcodes;
	}

}
