/*
 * Venezuela profile that implements the country interface directly with neutral behaviour: no
 * computed data, header, footer or warning text, unrounded totals, no validation rules and no menu
 * items. It always returns the Spanish pricing page. Both printed and displayed amounts take the
 * shared formatter output and replace "Bs.S" with "Bs".
 */
package com.braredex.client.country.impl;

import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.country.ValidateException;
import com.braredex.client.receipt.generator.PrintFormat;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.fragment.SettingsArrayAdapter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class VenezuelaCountry implements CountryInterface {
    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("VEN");
    }

    @Override
    public String computeClientComputedData(Receipt receipt) {
        return "";
    }

    @Override
    public String getReceiptComputedHeader(Receipt receipt) {
        return "";
    }

    @Override
    public String getReceiptComputedFooter(Receipt receipt) {
        return "";
    }

    @Override
    public String getWarning(Receipt receipt) {
        return "";
    }

    @Override
    public String getPricingURL() {
        return "https://braredex.com/es/precios-es/";
    }

    @Override
    public String formatPrintAmount(BigDecimal amount) {
        //si se usa signo en el currency para el locale
        return PrintFormat.formatAmountX(amount).replace("Bs.S", "Bs");
    }

    @Override
    public String formatPrintNumber(BigDecimal number) {
        return PrintFormat.formatNumberX(number);
    }

    @Override
    public String formatAmount(BigDecimal amount) {
        return DisplayCurrencyFormat.formatAmountInternal(amount).replace("Bs.S", "Bs");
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
