/*
 * Converts the item type text from the API into an enum value, and any text it does not recognise
 * becomes unknown.
 */
package com.braredex.client.connector.info.stock;

public enum ItemType {

	sale, stock, unknown;

	public static ItemType fromApiValue(String apivalue) {
		// Switching on a String throws NullPointerException when apivalue is null, so callers must
		// pass the text they read from the JSON.
		switch (apivalue) {
		case "sale":
			return sale;
		case "stock":
			return stock;
		default:
			return unknown;
		}
	}

}
