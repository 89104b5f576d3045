/*
 * Holds one order line as an immutable value and converts it to and from the JSON form used by the
 * API. serialize writes each field, turning null strings into "" and a null quantity into "0", or
 * leaving the key out. It also moves the two local timestamps onto the server clock and sends the
 * shift as "delta". The one-argument deserialize reads that "delta" back and hands off to the
 * two-argument form, which adds it to the server times to rebuild the local ones. The three
 * timestamps round-trip unchanged; nulls that became "" or "0" come back as those values.
 */
package com.braredex.client.connector.info.order;

import com.braredex.client.bill.model.BillId;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.connector.info.item.ItemId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and set only by the constructor; the modifier list is stored and returned
 * as given, so later changes to that list show through getOrderModifiers.
 */
public class Order {
    private final OrderId orderId;
    private final int orderNum;
    private final String billName;
    private final String text;
    private final BigDecimal quantity;
    private final String time;
    private final String createUserName;
    /**
     * Creation time on the local clock; serialize derives the device shift as this minus
     * serverTimestamp.
     */
    private final long timestamp;
    /**
     * Local-clock time, like timestamp; it is shifted by the same amount when written to JSON.
     */
    private final long modifiedTimestamp;
    private final OrderState orderState;
    /**
     * Optional; a null value leaves the "mcolor" key out, and deserialize turns a missing key back
     * into null.
     */
    private final Integer mColor;
    /**
     * Creation time on the server clock; this is what goes out under the JSON "timestamp" key.
     */
    private final long serverTimestamp;
    private final int billNum;
    private final BillType billType;
    private final String note;
    private final List<OrderModifier> orderModifiers;
    private final String customerName;
    private final ItemId itemId;
    private final BillId billId;

    public Order(OrderId orderId, int orderNum, String billName, String text, BigDecimal quantity, String time, String createUserName, long timestamp, long modifiedTimestamp, OrderState orderState, Integer mColor, long serverTimestamp, int billNum, BillType billType, String note, List<OrderModifier> orderModifiers, String customerName, ItemId itemId, BillId billId) {
        this.orderId = orderId;
        this.orderNum = orderNum;
        this.billName = billName;
        this.text = text;
        this.quantity = quantity;
        this.time = time;
        this.createUserName = createUserName;
        this.timestamp = timestamp;
        this.modifiedTimestamp = modifiedTimestamp;
        this.orderState = orderState;
        this.mColor = mColor;
        this.serverTimestamp = serverTimestamp;
        this.billNum = billNum;
        this.billType = billType;
        this.note = note;
        this.orderModifiers = orderModifiers;
        this.customerName = customerName;
        this.itemId = itemId;
        this.billId = billId;
    }

    /**
     * orderId, orderState and billType are dereferenced without checks, so they must be non-null;
     * the optional strings and ids are either replaced by defaults or left out.
     */
    public JSONObject serialize() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("orderId", orderId.toString());
        jsonObject.put("orderNum", orderNum);
        jsonObject.put("billName", billName != null ? billName : "");
        jsonObject.put("text", text != null ? text : "");
        jsonObject.put("quantity", quantity != null ? quantity.toString() : "0");
        jsonObject.put("time", time != null ? time : "");
        jsonObject.put("createUserName", createUserName != null ? createUserName : "");

        // Timestamps are written on the server's clock; the local shift is sent as "delta"
        long deviceTimeShift = this.timestamp - this.serverTimestamp;
        // Example: timestamp 1000, serverTimestamp 900 and modifiedTimestamp 1500 give a shift of
        // 100. The JSON then holds timestamp 900, modifiedTimestamp 1400 and delta 100, and
        // deserialize adds 100 back to get 1000 and 1500.
        jsonObject.put("timestamp", serverTimestamp);
        jsonObject.put("modifiedTimestamp", modifiedTimestamp - deviceTimeShift);
        jsonObject.put("delta", deviceTimeShift);

        jsonObject.put("orderState", orderState.toApiValue());
        if (mColor != null)
            jsonObject.put("mcolor", mColor.intValue());
        jsonObject.put("billNum", billNum);
        jsonObject.put("billType", billType.serialize());
        // The key is written only for a non-null note; deserialize's isNull check treats a missing
        // key as null, so null survives the round trip.
        if (note != null) {
            jsonObject.put("note", note);
        }
        // The array is always written, empty when the list is null, because deserialize requires
        // the "modifiers" key.
        JSONArray modifiers = new JSONArray();
        if (orderModifiers != null) {
            for (OrderModifier orderModifier : orderModifiers) {
                modifiers.put(orderModifier.serialize());
            }
        }
        jsonObject.put("modifiers", modifiers);
        if (customerName != null) {
            jsonObject.put("customerName", customerName);
        }
        if (itemId != null) {
            jsonObject.put("itemId", itemId.toString());
        }
        if (billId != null) {
            jsonObject.put("billId", billId.toString());
        }
        return jsonObject;
    }

    /**
     * Uses the "delta" written by serialize, or 0 when the key is missing, in which case the local
     * times equal the server times.
     */
    public static Order deserialize(final JSONObject jsonObject) throws JSONException {
        final long delta = jsonObject.optLong("delta", 0);
        return deserialize(jsonObject, delta);
    }

    /**
     * The supplied delta is added to both server times to get local-clock values. Required keys
     * read with getString, getInt, getLong or getJSONArray throw JSONException when missing, while
     * note, mcolor, customerName, itemId and billId may be absent.
     */
    public static Order deserialize(final JSONObject jsonObject, final long delta) throws JSONException {
        OrderId orderId;
        int orderNum;
        String billName;
        String text;
        BigDecimal quantity;
        String time;
        String createUserName;
        long timestamp;
        long modifiedTimestamp;
        OrderState orderState;
        Integer color;
        long serverTimestamp;
        int billNum;
        BillType billType;
        String note;
        List<OrderModifier> orderModifiers;
        String customerName;

        orderId = OrderId.fromString(jsonObject.getString("orderId"));
        orderNum = jsonObject.getInt("orderNum");
        billName = jsonObject.getString("billName");
        text = jsonObject.getString("text");
        // The quantity must be decimal text; BigDecimal throws NumberFormatException otherwise,
        // and the "0" that serialize writes for a null quantity reads back as zero.
        quantity = new BigDecimal(jsonObject.getString("quantity"));
        time = jsonObject.getString("time");
        createUserName = jsonObject.getString("createUserName");
        serverTimestamp = jsonObject.getLong("timestamp");

        final long serverModifiedTimestamp = jsonObject.getLong("modifiedTimestamp");
        timestamp = serverTimestamp + delta;
        modifiedTimestamp = serverModifiedTimestamp + delta;

        // Only the exact constant names are accepted; any other text makes valueOf throw
        // IllegalArgumentException.
        orderState = OrderState.fromApiValue(jsonObject.getString("orderState"));
        color = jsonObject.has("mcolor") ? jsonObject.getInt("mcolor") : null;
        billNum = jsonObject.getInt("billNum");
        billType = BillType.deserialize(jsonObject.getString("billType"));
        note = jsonObject.isNull("note") ? null : jsonObject.getString("note");
        JSONArray modifiers = jsonObject.getJSONArray("modifiers");
        // This is always a fresh list, so a deserialized order never has null modifiers, even when
        // the serialized one did.
        orderModifiers = new ArrayList<>();
        for (int i = 0; i < modifiers.length(); i++) {
            OrderModifier orderModifier = OrderModifier.deserialize(modifiers.getJSONObject(i));
            orderModifiers.add(orderModifier);
        }
        customerName = jsonObject.has("customerName") && !jsonObject.isNull("customerName") ? jsonObject.getString("customerName") : null;
        ItemId itemId = jsonObject.has("itemId") && !jsonObject.isNull("itemId") ? ItemId.fromString(jsonObject.getString("itemId")) : null;
        BillId billId = jsonObject.has("billId") && !jsonObject.isNull("billId") ? BillId.fromString(jsonObject.getString("billId")) : null;
        return new Order(orderId, orderNum, billName, text, quantity, time, createUserName, timestamp, modifiedTimestamp, orderState, color, serverTimestamp, billNum, billType, note, orderModifiers, customerName, itemId, billId);
    }

    public OrderId getOrderId() {
        return orderId;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public String getBillName() {
        return billName;
    }

    public String getText() {
        return text;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public String getTime() {
        return time;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    /**
     * After deserialize this is the server "timestamp" plus delta.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public OrderState getOrderState() {
        return orderState;
    }

    public Integer getColor() {
        return mColor;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public int getBillNum() {
        return billNum;
    }

    public BillType getBillType() {
        return billType;
    }

    public String getNote() {
        return note;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<OrderModifier> getOrderModifiers() {
        return orderModifiers;
    }

    public String getCustomerName() {
        return customerName;
    }

    public ItemId getItemId() {
        return itemId;
    }

    public BillId getBillId() {
        return billId;
    }
}
