/*
 * Holds a latitude and longitude as BigDecimal and converts them to and from an org.json object,
 * with each number stored as a string.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalityGPS {

    private final BigDecimal latitude;
    private final BigDecimal longitude;

    public LocalityGPS(BigDecimal latitude, BigDecimal longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // toPlainString avoids exponent form, so 1E-7 is written as "0.0000001". A null coordinate
        // throws NullPointerException here.
        json.put("latitude", latitude.toPlainString() );
        json.put("longitude", longitude.toPlainString() );
        return json;
    }

    // Getters
    public BigDecimal getLatitude() { return latitude; }
    public BigDecimal getLongitude() { return longitude; }

    public static LocalityGPS fromJson(JSONObject json) throws JSONException {
            // Both values are read as strings and parsed by BigDecimal, which throws
            // NumberFormatException on non-numeric text.
            BigDecimal latitude = new BigDecimal(json.getString("latitude"));
            BigDecimal longitude = new BigDecimal(json.getString("longitude"));

            return new LocalityGPS(latitude, longitude);
    }
}
