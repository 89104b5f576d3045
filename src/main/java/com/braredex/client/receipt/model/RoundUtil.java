/*
 * Decides whether a receipt's rounding is worth printing: only when it is nonzero and its
 * country-formatted text differs from formatted zero.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.CountryService;

import java.math.BigDecimal;

public class RoundUtil {

    public static boolean isShowRounding(Receipt receipt) {
        BigDecimal rounding = receipt.getRounding();
        // compareTo ignores scale, so 0.00 counts as zero.
        if (rounding.compareTo(BigDecimal.ZERO) == 0)
            return false;
        CountryInterface ci = CountryService.getInstance().findCountry();
        if (ci.formatPrintAmount(rounding).equals(ci.formatPrintAmount(BigDecimal.ZERO)))
            return false;
        return true;
    }
}
