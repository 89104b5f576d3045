/*
 * Uruguay profile that rounds every total half up to whole units and ignores roundCash, so 10.50
 * becomes 11 and 10.49 becomes 10.
 */
package com.braredex.client.country.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class UruguayCountry extends DefaultCountry {
    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("URY");
    }

    @Override
    public BigDecimal roundTotal(BigDecimal totalUnrounded, boolean roundCash) {
        return totalUnrounded.setScale(0, RoundingMode.HALF_UP);
    }
}
