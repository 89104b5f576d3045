/*
 * Base country profile with neutral behaviour that country subclasses extend, overriding only what
 * differs. It supports no ISO3 codes and returns empty text for computed data, header, footer and
 * warning. It leaves totals unrounded, accepts every item list and adds no menu items, while
 * amounts go through the shared PrintFormat and DisplayCurrencyFormat helpers.
 */
package com.braredex.client.country.impl;

import com.braredex.client.PosApplication;
import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.country.ValidateException;
import com.braredex.client.receipt.generator.PrintFormat;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.fragment.SettingsArrayAdapter;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

public class DefaultCountry implements CountryInterface {

    public static final String EMPTY = "";

    @Override
    public List<String> getSupportedISO3Countries() {
        return Collections.emptyList();
    }

    @Override
    public String getPricingURL() {
        String language = PosApplication.get().getSettingsStorage().getCompany().getCountry().getLocale().getLanguage();
        if (language.startsWith("es")) {
            return "https://braredex.com/es/precios-es/";
        } else {
            return "https://braredex.com/pricing/";
        }
    }

    @Override
    public String formatPrintAmount(BigDecimal amount) {
        return PrintFormat.formatAmountX(amount);
    }

    @Override
    public String formatPrintNumber(BigDecimal number) {
        return PrintFormat.formatNumberX(number);
    }

    @Override
    public String formatAmount(BigDecimal amount) {
        return DisplayCurrencyFormat.formatAmountInternal(amount);
    }

    @Override
    public String computeClientComputedData(Receipt receipt) {
        return EMPTY;
    }

    @Override
    public String getReceiptComputedHeader(Receipt receipt) {
        return EMPTY;
    }

    @Override
    public String getReceiptComputedFooter(Receipt receipt) {
        return EMPTY;
    }

    @Override
    public String getWarning(Receipt receipt) {
        return EMPTY;
    }

    @Override
    public BigDecimal roundTotal(BigDecimal totalUnrounded, boolean roundCash) {
        return totalUnrounded;
    }

    @Override
    public void validate(List<ReceiptItem> items) throws ValidateException {
    }

    @Override
    public void addMenuItems(SettingsArrayAdapter adapter) {

    }
}
