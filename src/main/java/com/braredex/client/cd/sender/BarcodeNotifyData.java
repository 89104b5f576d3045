/*
 * JSON payload for a barcode event, holding a barcode string and an optional user id, converted to
 * and from text by serialize and deserialize.
 */
package com.braredex.client.cd.sender;

import com.braredex.client.settings.user.UserId;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeNotifyData {
    private final String barcode;
    private final UserId userId;

    public BarcodeNotifyData(String barcode, UserId userId) {
        this.barcode = barcode;
        this.userId = userId;
    }

    public String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("barcode", barcode);
        // The userId key is written only when a user is present, as the string form of its id;
        // deserialize checks for the key and turns its absence back into null, so a missing user
        // round-trips.
        if (userId != null) {
            json.put("userId", userId.getId().toString());
        }
        return json.toString();
    }

    public static BarcodeNotifyData deserialize(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // The barcode key is required, so getString throws JSONException when it is missing.
        String barcode = json.getString("barcode");
        UserId userId = json.has("userId") ? UserId.fromString(json.getString("userId")) : null;
        return new BarcodeNotifyData(barcode, userId);
    }

    public String getBarcode() {
        return barcode;
    }

    public UserId getUserId() {
        return userId;
    }
}
