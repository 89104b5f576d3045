/*
 * Country profile for Australia and New Zealand that keeps every inherited default behaviour
 * unchanged.
 */
package com.braredex.client.country.impl;

import java.util.Arrays;
import java.util.List;

public class AustraliaNewZealandCountry extends DefaultCountry {

    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("AUS", "NZL");
    }
}
