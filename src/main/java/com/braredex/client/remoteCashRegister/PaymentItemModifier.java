/*
 * A priced add-on to a PaymentItem, holding an item reference, a unit price and an optional
 * discount. It is parsed from JSON by deserialize and becomes a modifier receipt line.
 */
package com.braredex.client.remoteCashRegister;

import com.braredex.client.connector.info.item.ItemId;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentItemModifier {
    private final ItemId itemId;
    private final BigDecimal pricePerItem;
    private final BigDecimal discount;

    public PaymentItemModifier(ItemId itemId, BigDecimal pricePerItem, BigDecimal discount) {
        this.itemId = itemId;
        this.pricePerItem = pricePerItem;
        this.discount = discount;
    }

    /**
     * itemId and pricePerItem are required and throw JSONException when absent. A missing or
     * JSON-null discount is stored as null.
     */
    public static PaymentItemModifier deserialize(JSONObject json) throws JSONException {
        ItemId itemId = ItemId.fromString(json.getString("itemId"));
        BigDecimal pricePerItem = new BigDecimal(json.getString("pricePerItem"));
        BigDecimal discount = json.isNull("discount") ? null : new BigDecimal(json.getString("discount"));
        return new PaymentItemModifier(itemId, pricePerItem, discount);
    }

    public ItemId getItemId() {
        return itemId;
    }

    public BigDecimal getPricePerItem() {
        return pricePerItem;
    }

    public BigDecimal getDiscount() {
        return discount;
    }
}
