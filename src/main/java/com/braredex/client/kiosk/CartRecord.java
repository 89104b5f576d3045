/*
 * Holds one kiosk cart line: a sale item, its quantity, the modifier items chosen for it and a
 * free-text note. The activity reads it back through the getters when it builds receipt items.
 */
package com.braredex.client.kiosk;

import com.braredex.client.connector.info.item.ItemId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartRecord {
    private final ItemId itemId;
    private final BigDecimal quantity;
    private final List<ItemId> modifiers;
    private final String note;

    /**
     * Stores the modifier list as passed, without copying it.
     */
    public CartRecord(ItemId itemId, BigDecimal quantity, List<ItemId> modifiers, String note) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.modifiers = modifiers;
        this.note = note;
    }

    /**
     * Expects the keys itemId, quantity, modifiers and note. A missing key raises JSONException
     * through getString or getJSONArray. The quantity is sent as a string and parsed by
     * BigDecimal, so "1.5" keeps its exact scale. An empty modifiers array yields an empty list.
     */
    public static CartRecord deserialize(JSONObject record) throws JSONException {
        ItemId itemId = ItemId.fromString(record.getString("itemId"));
        BigDecimal quantity = new BigDecimal(record.getString("quantity"));
        JSONArray modifiersJson = record.getJSONArray("modifiers");
        List<ItemId> modifiers = new ArrayList<>();
        for (int i = 0; i < modifiersJson.length(); i++) {
            modifiers.add(ItemId.fromString(modifiersJson.getString(i)));
        }
        String note = record.getString("note");
        return new CartRecord(itemId, quantity, modifiers, note);
    }

    public ItemId getItemId() {
        return itemId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public List<ItemId> getModifiers() {
        return modifiers;
    }

    public String getNote() {
        return note;
    }
}
