/*
 * Holds one receipt line with an item UUID, plus quantity, text and price kept as raw strings.
 * LastReceipt builds one of these for each element of its "items" array through deserialize, and
 * nothing here parses or checks the numeric text.
 */
package com.braredex.client.connector.info.receipt;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LastReceiptItem {

    UUID itemId;
    String quantity;
    String text;
    String price;

    public LastReceiptItem(UUID itemId, String quantity, String text, String price) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.text = text;
        this.price = price;
    }

    /**
     * All four keys are required, and the price comes from "itemPrice". A missing key throws
     * JSONException, and an itemId that is not UUID text throws IllegalArgumentException.
     */
    public static LastReceiptItem deserialize(final JSONObject jsonObject) throws JSONException {
        UUID itemId;
        String quantity;
        String text;
        String price;
        itemId = UUID.fromString(jsonObject.getString("itemId"));
        quantity = jsonObject.getString("quantity");
        text = jsonObject.getString("text");
        price = jsonObject.getString("itemPrice");
        return new LastReceiptItem(itemId, quantity, text, price);
    }

    public UUID getItemId() {
        return itemId;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getText() {
        return text;
    }

    public String getPrice() {
        return price;
    }
}
