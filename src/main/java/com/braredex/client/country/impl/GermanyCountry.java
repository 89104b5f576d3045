/*
 * Supplies German receipt rules and formatting. It claims the "DEU" ISO3 code and rejects receipt
 * item lists whose tax types break German rules. It adds one settings menu entry and hands amount
 * and number formatting to the shared print and display formatters. The computed header, footer,
 * warning and client data are all empty strings, and totals pass through unrounded.
 */
package com.braredex.client.country.impl;

import com.braredex.client.R;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.country.ValidateException;
import com.braredex.client.receipt.generator.PrintFormat;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.fragment.SettingItem;
import com.braredex.client.settings.fragment.SettingsArrayAdapter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class GermanyCountry implements CountryInterface {

    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("DEU");
    }

    @Override
    public void validate(List<ReceiptItem> receiptItems) throws ValidateException {
        // Added-to-price tax is checked before the mix check, so any list containing it fails with
        // this message even if it also mixes the other two types.
        if (TaxCheckUtil.isTaxPresent(receiptItems, TaxType.ADDED_TO_PRICE)) {
            throw new ValidateException("Die Umsatzsteuer kann in Deutschland nicht verwendet werden. Stellen Sie eine andere Steuer ein.");
        }

        // Items with and without tax must not be mixed on one receipt
        boolean taxPresent = TaxCheckUtil.isTaxPresent(receiptItems, TaxType.NO_TAX);
        boolean taxPresent1 = TaxCheckUtil.isTaxPresent(receiptItems, TaxType.INCLUDED_IN_PRICE);
        // For example, one NO_TAX item plus one INCLUDED_IN_PRICE item throws, while a list
        // holding only NO_TAX items passes this check.
        if (taxPresent && taxPresent1) {
            throw new ValidateException("Artikel mit Mehrwertsteuer und Artikel ohne Mehrwertsteuer können nicht kombiniert werden.");
        }
    }

    @Override
    public void addMenuItems(SettingsArrayAdapter adapter) {
        // Adds exactly one entry, labelled in German, with a green colour and null in both
        // trailing arguments.
        adapter.add(new SettingItem(R.drawable.ic_baseline_view_module_24, "TSE-Einstellungen", null, R.color.okgreen, true, null));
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
        return "";
    }

    @Override
    public String getPricingURL() {
        return "https://pos.example/pricing/";
    }

    @Override
    public String getReceiptComputedFooter(Receipt receipt) {
        return "";
    }

    @Override
    public String getReceiptComputedHeader(Receipt receipt) {
        return "";
    }

    @Override
    public String getWarning(Receipt receipt) {
        return "";
    }

    @Override
    public BigDecimal roundTotal(BigDecimal amount, boolean onePriceIncTax) {
        // The amount is returned unchanged whatever onePriceIncTax is, so totals are never rounded
        // for this country.
        return amount;
    }
}
