/*
 * Works out an item's price to pay, price without tax and tax value for each tax type. Percentages
 * are fractions added to one, so 0.20 means 20%. A MULTIPLE tax looks up its related taxes in the
 * company settings, computes each on the same price by recursion and sums them into one TaxResult
 * tree. toAdditionalTaxes flattens that tree into AdditionalReceiptItemTax entries and expands
 * nested MULTIPLE taxes.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class TaxCalculator {

    /**
     * No tax, NO_TAX and TAX_EXEMPT leave the price unchanged with a null tax value. Only the last
     * two record a tax id and type.
     */
    public static TaxResult calculateWhenReceiptCreated(BigDecimal originalPrice, BigDecimal priceWithoutDiscount, Tax tax, ReceiptItemType itemType) {
        if (tax == null) {
            return new TaxResult(originalPrice, originalPrice, null, null, null, null, new ArrayList<>());
        } else if (tax.getTaxType() == TaxType.NO_TAX) {
            return new TaxResult(originalPrice, originalPrice, null, tax.getTaxId(), null, tax.getTaxType(), new ArrayList<>());
        } else if (tax.getTaxType() == TaxType.TAX_EXEMPT) {
            return new TaxResult(originalPrice, originalPrice, null, tax.getTaxId(), null, tax.getTaxType(), new ArrayList<>());
        } else if (tax.getTaxType() == TaxType.INCLUDED_IN_PRICE) {
            BigDecimal priceToPay = originalPrice;
            // The net price is rounded HALF_UP to two decimals and the tax takes the remainder, so
            // the two add up exactly. For example, 10.00 at 0.07 gives 9.35 and 0.65.
            BigDecimal priceWithoutTax = priceToPay.divide(BigDecimal.ONE.add(tax.getPercent()), 2, RoundingMode.HALF_UP);
            BigDecimal taxValue = priceToPay.subtract(priceWithoutTax);
            return new TaxResult(priceToPay, priceWithoutTax, taxValue, tax.getTaxId(), tax.getPercent(), tax.getTaxType(), new ArrayList<>());
        } else if (tax.getTaxType() == TaxType.ADDED_TO_PRICE) {
            BigDecimal priceWithoutTax = originalPrice;
            // This product is not rounded: 10.00 at 0.20 gives 12.0000 with tax 2.0000.
            BigDecimal priceToPay = priceWithoutTax.multiply(BigDecimal.ONE.add(tax.getPercent()));
            BigDecimal taxValue = priceToPay.subtract(priceWithoutTax);
            return new TaxResult(priceToPay, priceWithoutTax, taxValue, tax.getTaxId(), tax.getPercent(), tax.getTaxType(), new ArrayList<>());
        } else if (tax.getTaxType() == TaxType.CONSTANT) {
            // налог считается от priceWithoutDiscount, для скидок не начисляется
            BigDecimal taxForOriginalPrice = itemType == ReceiptItemType.discount ? BigDecimal.ZERO : priceWithoutDiscount.multiply(tax.getPercent());
            BigDecimal priceToPay = originalPrice.add(taxForOriginalPrice);
            return new TaxResult(priceToPay, originalPrice, taxForOriginalPrice, tax.getTaxId(), tax.getPercent(), tax.getTaxType(), new ArrayList<>());
        } else if (tax.getTaxType() == TaxType.MULTIPLE) {
            List<TaxResult> additionalTaxes = new ArrayList<>();
            BigDecimal taxValue = BigDecimal.ZERO;
            Company company = PosApplication.get().getSettingsStorage().getCompany();
            // Each related tax is computed on the same base, and an included-in-price one throws.
            // For example, added taxes of 0.05 and 0.10 on 10.00 sum to 1.5000, giving 11.5000.
            for (TaxId relatedTaxId : tax.getRelatedTaxes()) {
                Tax relatedTax = company.getTax(relatedTaxId);
                if (relatedTax.getTaxType() == TaxType.INCLUDED_IN_PRICE) {
                    throw new RuntimeException("VAT is not supported");
                }
                TaxResult relatedTaxResult = calculateWhenReceiptCreated(originalPrice, priceWithoutDiscount, relatedTax, itemType);
                additionalTaxes.add(relatedTaxResult);
                // Null values, as from NO_TAX or TAX_EXEMPT related taxes, add nothing.
                if (relatedTaxResult.getTaxValue() != null) {
                    taxValue = taxValue.add(relatedTaxResult.getTaxValue());
                }
            }
            BigDecimal priceToPay = originalPrice.add(taxValue);
            // The combined result records a percent of zero and keeps the per-tax results as its
            // children.
            return new TaxResult(priceToPay, originalPrice, taxValue, tax.getTaxId(), BigDecimal.ZERO, tax.getTaxType(), additionalTaxes);
        } else {
            throw new RuntimeException("unknown tax type");
        }
    }

    public static List<AdditionalReceiptItemTax> toAdditionalTaxes(TaxResult taxResult) {
        ArrayList<AdditionalReceiptItemTax> additionalTaxes = new ArrayList<>();
        processAdditionalTaxes(taxResult, additionalTaxes);
        return additionalTaxes;
    }

    /**
     * Walks the children depth first and looks up each tax's type in the company. Non-MULTIPLE
     * children are appended and MULTIPLE children are expanded. The top-level result is never
     * added, so a plain tax gives an empty list.
     */
    public static void processAdditionalTaxes(TaxResult taxResult, List<AdditionalReceiptItemTax> additionalTaxes) {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        for (TaxResult relatedTax : taxResult.getAdditionalTaxes()) {
            Tax tax = company.getTax(relatedTax.taxId);
            if (tax.getTaxType() != TaxType.MULTIPLE)
                additionalTaxes.add(new AdditionalReceiptItemTax(tax.getTaxId(), relatedTax.getTaxValue(), relatedTax.getTaxPercent(), tax.getTaxType(), relatedTax.getPriceWithoutTax()));
            else
                processAdditionalTaxes(relatedTax, additionalTaxes);
        }
    }

    /**
     * Immutable result of one tax computation. Tax value and percent are null for untaxed cases,
     * and the additional-tax list is stored as given.
     */
    public static class TaxResult {
        private final BigDecimal priceToPay;
        private final BigDecimal priceWithoutTax;
        private final BigDecimal taxValue;
        private final TaxId taxId;
        private final BigDecimal taxPercent;
        private final TaxType taxType;
        private final List<TaxResult> additionalTaxes;

        public TaxResult(BigDecimal priceToPay, BigDecimal priceWithoutTax, BigDecimal taxValue, TaxId taxId, BigDecimal taxPercent, TaxType taxType, List<TaxResult> additionalTaxes) {
            this.priceToPay = priceToPay;
            this.priceWithoutTax = priceWithoutTax;
            this.taxValue = taxValue;
            this.taxId = taxId;
            this.taxPercent = taxPercent;
            this.taxType = taxType;
            this.additionalTaxes = additionalTaxes;
        }

        public BigDecimal getPriceToPay() {
            return priceToPay;
        }

        public BigDecimal getPriceWithoutTax() {
            return priceWithoutTax;
        }

        public BigDecimal getTaxValue() {
            return taxValue;
        }

        public TaxId getTaxId() {
            return taxId;
        }

        public BigDecimal getTaxPercent() {
            return taxPercent;
        }

        public TaxType getTaxType() {
            return taxType;
        }

        public List<TaxResult> getAdditionalTaxes() {
            return additionalTaxes;
        }
    }


}
