/*
 * Adds up the sales-type taxes of a receipt's items into one TaxLine per tax id. It covers each
 * item's primary tax and its additional taxes, but only for the added-to-price and constant types.
 * processSalesTaxLines walks the items, and processTax merges each tax into the shared map. The
 * result is then sorted by tax type and by percent. The map lives as long as the instance, so
 * every call adds to the totals of earlier calls.
 */
package com.braredex.client.receipt.generator;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.CountryService;
import com.braredex.client.receipt.model.AdditionalReceiptItemTax;
import com.braredex.client.receipt.model.ReceiptItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxGeneratorHelper {
    /**
     * Running totals by tax id, shared by all calls on this instance.
     */
    private final Map<TaxId, TaxLine> taxes = new HashMap<>();

    public List<TaxLine> processSalesTaxLines(List<ReceiptItem> items) {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        for (ReceiptItem ri : items) {
            TaxType taxType = ri.getTaxType();
            // An item without its own tax type falls back to the type of the company tax it refers
            // to.
            if (taxType == TaxType.UNKNOWN) {
                Tax tax = company.getTax(ri.getTaxId());
                taxType = tax.getTaxType();
            }

            // first primary tax
            processTax(ri.getTaxId(), taxType, ri.getTaxPercent(), ri.getTaxValue());

            // second secondary tax
            for (AdditionalReceiptItemTax at : ri.getAdditionalTaxes()) {
                // Additional taxes carry their own type and are never resolved through the
                // company.
                processTax(at.getTaxId(), at.getTaxType(), at.getPercent(), at.getTaxValue());
            }
        }

        // sorting in customized way
        List<TaxLine> list = new ArrayList<>(taxes.values());
        // inside one tax type, sort percent descending
        Collections.sort(list, (t1, t2) -> t2.getPercent().compareTo(t1.getPercent()));
        // between tax types, sort by priority
        Collections.sort(list, (t1, t2) -> getTaxOrder(t1.getTaxType()).compareTo(getTaxOrder(t2.getTaxType())));
        // Both sorts are stable, so lines are grouped with types of order 0 before constant taxes,
        // and the percent-descending order is kept inside each group.
        return list;
    }

    private void processTax(TaxId taxId, TaxType taxType, BigDecimal taxPercent, BigDecimal taxValue) {
        // Any other tax type is ignored here.
        if (taxType == TaxType.ADDED_TO_PRICE || taxType == TaxType.CONSTANT) {
            TaxLine tl = taxes.get(taxId);
            if (tl == null) {
                String title;
                if (taxType == TaxType.CONSTANT) {
                    // For a constant tax, the percent field holds an amount per item, so it is
                    // formatted as a price.
                    title = "Tax (" + formatPrice(taxPercent) + " per item)";
                } else {
                    // percent
                    title = "Tax (" + formatNumber(taxPercent.multiply(new BigDecimal("100"))) + "%)";
                }

                tl = new TaxLine(title, taxType, taxPercent, taxValue);
            } else {
                // Later occurrences add their value to the total; the title, type and percent come
                // from the first one.
                tl = new TaxLine(tl.getTaxTitle(), tl.getTaxType(), tl.getPercent(), tl.getTotalTax().add(taxValue));
            }
            taxes.put(taxId, tl);
        }
    }

    /**
     * Constant taxes sort after all other types.
     */
    private Integer getTaxOrder(TaxType taxType) {
        if (taxType == TaxType.CONSTANT) {
            return 1;
        }
        return 0;
    }

    private String formatNumber(BigDecimal amount) {
        return CountryService.getInstance().findCountry().formatPrintNumber(amount);
    }

    private String formatPrice(BigDecimal amount) {
        return CountryService.getInstance().findCountry().formatPrintAmount(amount);
    }

    public static class TaxLine {
        String taxTitle;
        TaxType taxType;
        BigDecimal percent;
        BigDecimal totalTax;

        public TaxLine(String taxTitle, TaxType taxType, BigDecimal percent, BigDecimal totalTax) {
            this.taxTitle = taxTitle;
            this.taxType = taxType;
            this.percent = percent;
            this.totalTax = totalTax;
        }

        public String getTaxTitle() {
            return taxTitle;
        }

        public BigDecimal getTotalTax() {
            return totalTax;
        }

        public TaxType getTaxType() {
            return taxType;
        }

        public BigDecimal getPercent() {
            return percent;
        }
    }
}
