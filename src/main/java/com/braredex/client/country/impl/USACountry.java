/*
 * USA profile that rounds every total half up to cents and ignores roundCash, so 1.005 becomes
 * 1.01 and 2.004 becomes 2.00.
 */
package com.braredex.client.country.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class USACountry extends DefaultCountry {
    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("USA");
    }

    @Override
    public BigDecimal roundTotal(BigDecimal totalUnrounded, boolean roundCash) {
        return totalUnrounded.setScale(2, RoundingMode.HALF_UP);
    }
}
