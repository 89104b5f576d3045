/*
 * Bangladesh profile that changes only how printed amounts and numbers look, and keeps all other
 * inherited defaults.
 */
package com.braredex.client.country.impl;

import com.braredex.client.PosApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

public class BangladeshCountry extends DefaultCountry {

    @Override
    public List<String> getSupportedISO3Countries() {
        return Collections.singletonList("BGD");
    }

    @Override
    public String formatPrintAmount(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_DOWN).toPlainString() + " " + PosApplication.get().getSettingsStorage().getCompany().getCurrency().getCurrencyCode();
    }

    @Override
    public String formatPrintNumber(BigDecimal number) {
        return number.toPlainString();
    }
}
