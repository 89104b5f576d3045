/*
 * Holds a street address and maps it to and from an org.json object. Street name and municipality
 * are treated as required, and building number, postal code and property registration number as
 * optional.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalityAddress {

    private final String streetName;
    private final String municipality;
    private final String buildingNumber;
    private final String postalCode;
    private final Integer propertyRegistrationNumber;

    public LocalityAddress(String streetName, String municipality, String buildingNumber,
                           String postalCode, Integer propertyRegistrationNumber) {
        this.streetName = streetName;
        this.municipality = municipality;
        this.buildingNumber = buildingNumber;
        this.postalCode = postalCode;
        this.propertyRegistrationNumber = propertyRegistrationNumber;
    }

    /**
     * With org.json, put with a null value removes the key, so a null streetName or municipality
     * also drops out of the output. The three optional parts are guarded explicitly, which has the
     * same effect.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("streetName", streetName);
        json.put("municipality", municipality);
        if (buildingNumber != null) json.put("buildingNumber", buildingNumber);
        if (postalCode != null) json.put("postalCode", postalCode);
        if (propertyRegistrationNumber != null) json.put("propertyRegistrationNumber", propertyRegistrationNumber);
        return json;
    }

    // Getters
    public String getStreetName() { return streetName; }
    public String getMunicipality() { return municipality; }
    public String getBuildingNumber() { return buildingNumber; }
    public String getPostalCode() { return postalCode; }
    public Integer getPropertyRegistrationNumber() { return propertyRegistrationNumber; }


    /**
     * getString throws JSONException when streetName or municipality is missing. Each optional key
     * that is absent or JSON null becomes a Java null instead.
     */
    public static LocalityAddress fromJson(JSONObject json) throws JSONException {
        String streetName = json.getString("streetName");
        String municipality = json.getString("municipality");
        String buildingNumber = (json.has("buildingNumber") && !json.isNull("buildingNumber"))
                ? json.getString("buildingNumber") : null;
        String postalCode = (json.has("postalCode") && !json.isNull("postalCode"))
                ? json.getString("postalCode") : null;
        // The has/isNull test runs first because getInt throws on a missing key or on JSON null. A
        // present value that cannot be read as an int still throws JSONException.
        Integer propertyRegistrationNumber = (json.has("propertyRegistrationNumber") && !json.isNull("propertyRegistrationNumber"))
                ? json.getInt("propertyRegistrationNumber") : null;

        return new LocalityAddress(streetName, municipality, buildingNumber, postalCode, propertyRegistrationNumber);

    }

}
