/*
 * Canada profile that rounds every total to the nearest 0.05, whether or not cash rounding is
 * requested.
 */
package com.braredex.client.country.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class CanadaCountry extends DefaultCountry {
    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("CAN");
    }

    @Override
    public BigDecimal roundTotal(BigDecimal totalUnrounded, boolean roundCash) {
        BigDecimal TWENTY = new BigDecimal("20");
        return totalUnrounded.multiply(TWENTY).setScale(0, RoundingMode.HALF_UP).divide(TWENTY, 2, RoundingMode.HALF_UP);
    }

}
