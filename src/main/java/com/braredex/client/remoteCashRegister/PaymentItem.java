/*
 * One sold line of a remote payment request: an item reference, a quantity, a unit price, an
 * optional discount with its note, a currency and any priced modifiers. deserialize builds it from
 * a JSON object, calling PaymentItemModifier.deserialize for each modifier.
 * RemoteCashRegisterFragment later turns it into receipt items.
 */
package com.braredex.client.remoteCashRegister;

import com.braredex.client.connector.info.item.ItemId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentItem {
    private final ItemId itemId;
    private final BigDecimal quantity;
    private final List<PaymentItemModifier> modifiers;
    private final String note;
    private final BigDecimal pricePerItem;
    private final BigDecimal discount;
    private final String discountNote;
    private final Currency currency;

    public PaymentItem(ItemId itemId, BigDecimal quantity, List<PaymentItemModifier> modifiers, String note, BigDecimal pricePerItem, BigDecimal discount, String discountNote, Currency currency) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.modifiers = modifiers;
        this.note = note;
        this.pricePerItem = pricePerItem;
        this.discount = discount;
        this.discountNote = discountNote;
        this.currency = currency;
    }

    /**
     * Required keys are itemId, quantity, pricePerItem and currency; a missing one makes getString
     * throw JSONException. Numbers are read as strings and parsed by BigDecimal, so a non-numeric
     * value throws NumberFormatException.
     */
    public static PaymentItem deserialize(JSONObject json) throws JSONException {
        ItemId itemId = ItemId.fromString(json.getString("itemId"));
        BigDecimal quantity = new BigDecimal(json.getString("quantity"));
        // The list is created even when modifiers is absent or null, so getModifiers returns an
        // empty list rather than null and callers can loop over it directly.
        List<PaymentItemModifier> modifiers = new ArrayList<>();
        if (!json.isNull("modifiers")) {
            JSONArray modifiersArray = json.getJSONArray("modifiers");
            for (int i = 0; i < modifiersArray.length(); i++) {
                modifiers.add(PaymentItemModifier.deserialize(modifiersArray.getJSONObject(i)));
            }
        }
        String note = json.isNull("note") ? null : json.getString("note");
        BigDecimal pricePerItem = new BigDecimal(json.getString("pricePerItem"));
        // A missing or JSON-null discount becomes null, which the fragment reads as "no discount
        // line".
        BigDecimal discount = json.isNull("discount") ? null : new BigDecimal(json.getString("discount"));
        String discountNote = json.isNull("discountNote") ? null : json.getString("discountNote");
        // An unknown currency code makes Currency.getInstance throw IllegalArgumentException,
        // which aborts the whole item.
        Currency currency = Currency.getInstance(json.getString("currency"));
        return new PaymentItem(itemId, quantity, modifiers, note, pricePerItem, discount, discountNote, currency);
    }

    public ItemId getItemId() {
        return itemId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public List<PaymentItemModifier> getModifiers() {
        return modifiers;
    }

    public String getNote() {
        return note;
    }

    public BigDecimal getPricePerItem() {
        return pricePerItem;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public String getDiscountNote() {
        return discountNote;
    }

    public Currency getCurrency() {
        return currency;
    }
}
