/*
 * Holds a fiscal locality as one of three alternatives: a street address, GPS coordinates or free
 * text. It converts that locality to and from an org.json object. Each constructor fills one field
 * and leaves the other two null, toJson writes only the non-null one, and fromJson takes the first
 * key it finds.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import org.json.JSONException;
import org.json.JSONObject;

public class Locality {

    private final LocalityAddress address;
    private final LocalityGPS gps;
    private final LocalityOther other;

    public Locality(LocalityAddress address) {
        this.address = address;
        this.gps = null;
        this.other = null;
    }

    public Locality(LocalityGPS gps) {
        this.address = null;
        this.gps = gps;
        this.other = null;
    }

    public Locality(LocalityOther other) {
        this.address = null;
        this.gps = null;
        this.other = other;
    }

    public LocalityAddress getAddress() {
        return address;
    }
    public LocalityGPS getGps() {
        return gps;
    }
    public LocalityOther getOther() {
        return other;
    }

    /**
     * If a constructor was given a null argument, every field is null and this returns an empty
     * object {}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (address != null) json.put("address", address.toJson() );
        if (gps != null) json.put("gps", gps.toJson() );
        if (other != null) json.put("other", other.toJson() );
        return json;
    }

    /**
     * Keys are tried in the order address, gps, other, so an object that holds both address and
     * gps gives an address-only Locality. If none of the three keys is present with a non-null
     * value, this returns null instead of throwing.
     */
    public static Locality fromJson(JSONObject json) throws JSONException {
        if (json.has("address") && !json.isNull("address")) {
            return new Locality(LocalityAddress.fromJson(json.getJSONObject("address")));
        } else if (json.has("gps") && !json.isNull("gps")) {
            return new Locality(LocalityGPS.fromJson(json.getJSONObject("gps")));
        } else if (json.has("other") && !json.isNull("other")) {
            return new Locality(LocalityOther.fromJson(json.getJSONObject("other")));
        }
        return null;
    }

}
