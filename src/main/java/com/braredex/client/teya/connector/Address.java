/*
 * Keeps a store's five address parts, fixed once built.
 */
package com.braredex.client.teya.connector;

/**
 * A store's address. Every field is null when absent.
 */
public class Address {
    private final String streetAddressLine1;
    private final String streetAddressLine2;
    private final String city;
    private final String zipcode;
    private final String country;

    /**
     * Takes the values as given, in street, second line, city, zipcode, country order; nothing is
     * checked, so null or empty strings are kept unchanged.
     */
    public Address(String streetAddressLine1, String streetAddressLine2, String city, String zipcode, String country) {
        this.streetAddressLine1 = streetAddressLine1;
        this.streetAddressLine2 = streetAddressLine2;
        this.city = city;
        this.zipcode = zipcode;
        this.country = country;
    }
}
