/*
 * Supplies the country rules for the ISO3 code DEU: it validates the tax types on receipt items,
 * adds a settings menu entry that opens the TSE settings screen, and formats amounts by delegating
 * to shared helpers. Header, footer, warning and client-computed data are all empty strings, and
 * totals pass through unrounded.
 */
package com.braredex.client.country.impl.de;

import com.braredex.client.R;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.country.ValidateException;
import com.braredex.client.country.impl.TaxCheckUtil;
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
    public void validate(List<ReceiptItem> items) throws ValidateException {
        // Any item whose tax is added on top of the price rejects the whole list, and this check
        // runs before the mixing check.
        if (TaxCheckUtil.isTaxPresent(items, TaxType.ADDED_TO_PRICE)) {
            throw new ValidateException("Die Umsatzsteuer kann in Deutschland nicht verwendet werden."
                    + " Stellen Sie eine andere Steuer ein.");
        }
        // Items without tax and items with tax included in the price may each appear alone, but
        // not together; e.g. one NO_TAX item plus one INCLUDED_IN_PRICE item throws, while two
        // INCLUDED_IN_PRICE items pass.
        boolean taxfreePresent = TaxCheckUtil.isTaxPresent(items, TaxType.NO_TAX);
        boolean taxPresent = TaxCheckUtil.isTaxPresent(items, TaxType.INCLUDED_IN_PRICE);
        if (taxfreePresent && taxPresent) {
            throw new ValidateException("Artikel mit Mehrwertsteuer und Artikel ohne Mehrwertsteuer können nicht kombiniert werden.");
        }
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
    public void addMenuItems(SettingsArrayAdapter settingsArrayAdapter) {
        // Adds a single entry whose destination id is R.id.TSESettingsFragment, which is how the
        // screen below is reached from settings.
        settingsArrayAdapter.add(new SettingItem(R.drawable.ic_baseline_view_module_24,
                "TSE-Einstellungen",
                R.id.TSESettingsFragment,
                R.color.infoblue,
                true,
                null)
        );
    }

    @Override
    public String getPricingURL() {
        return "https://braredex.com/pricing/";
    }

    @Override
    public String formatPrintAmount(BigDecimal amount) {
        return PrintFormat.formatAmountX(amount);
    }

    @Override
    public String formatPrintNumber(BigDecimal amount) {
        return PrintFormat.formatNumberX(amount);
    }

    @Override
    public String formatAmount(BigDecimal amount) {
        return DisplayCurrencyFormat.formatAmountInternal(amount);
    }

    @Override
    public BigDecimal roundTotal(BigDecimal total, boolean ignoreRound) {
        // Returns the total unchanged whatever ignoreRound says, so no rounding is applied for
        // this country.
        return total;
    }
}
