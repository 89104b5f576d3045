/*
 * Slovak profile that implements the country interface directly and enforces VAT rules on
 * receipts. Validation rejects sales tax and mixed VAT and no-VAT items. Header, footer and
 * warning texts depend on included-in-price tax, the sign of the amount and a 100 threshold above
 * which a buyer is required. Totals round to cents with optional 0.05 cash rounding, and
 * recalculateTaxes spreads included tax per tax id so that cent rounding balances in each group.
 */
package com.braredex.client.country.impl;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.country.ValidateException;
import com.braredex.client.receipt.generator.PrintFormat;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.settings.fragment.SettingsArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SlovakCountry implements CountryInterface {
    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("SVK");
    }

    @Override
    public void validate(List<ReceiptItem> items) throws ValidateException {
        if (TaxCheckUtil.isTaxPresent(items, TaxType.ADDED_TO_PRICE)) {
            throw new ValidateException("Sales tax nie je možné použiť na Slovensku. Nastavte inú daň.");
        }
        boolean taxNo = TaxCheckUtil.isTaxPresent(items, TaxType.NO_TAX);
        boolean taxIncluded = TaxCheckUtil.isTaxPresent(items, TaxType.INCLUDED_IN_PRICE);
        if (taxNo && taxIncluded) {
            throw new ValidateException("Nie je možné kombinovať položky, ktoré majú DPH a položky, ktoré DPH nemajú.");
        }
    }

    @Override
    public String computeClientComputedData(Receipt receipt) {
        return "";
    }

    @Override
    public String getReceiptComputedHeader(Receipt receipt) {
        if (!TaxCheckUtil.isTaxPresent(receipt.getItems(), TaxType.INCLUDED_IN_PRICE)) {
            return "";
        }
        if (receipt.getAmount().compareTo(BigDecimal.ZERO) >= 0) {
            if (receipt.getAmount().compareTo(new BigDecimal("100")) > 0) {
                if (receipt.getBuyer() == null || receipt.getBuyer().isEmpty()) {
                    return "";
                }
                return "Daňový doklad"; //"Tax Invoice"
            } else {
                return "Zjednodušený daňový doklad"; //"Tax Invoice for retail customers"
            }
        } else {
            if (receipt.getAmount().compareTo(new BigDecimal("-100")) < 0) {
                if (receipt.getBuyer() == null || receipt.getBuyer().isEmpty()) {
                    return "";
                }
                return "Opravný daňový doklad"; //"Tax adjustment document"
            } else {
                return "Zjednodušený opravný daňový doklad"; // "Tax adjustment for retail customers"
            }
        }
    }

    @Override
    public String getReceiptComputedFooter(Receipt receipt) {
        if (!TaxCheckUtil.isTaxPresent(receipt.getItems(), TaxType.INCLUDED_IN_PRICE)) {
            return "";
        }
        if (receipt.getAmount().compareTo(BigDecimal.ZERO) >= 0 || receipt.getOriginalReceiptId() == null) {
            return "";
        }
        String receiptNote = PosApplication.get().getDbStorage().getReceiptStorage()
                .getReceiptById(receipt.getOriginalReceiptId()).getReceiptNumber();
        if (receipt.getAmount().compareTo(new BigDecimal("-100")) < 0) {
            if (receipt.getBuyer() == null || receipt.getBuyer().isEmpty()) {
                return "";
            }
            return "Opravný daňový doklad k dokladu "+receiptNote;
        } else {
            return "Zjednodušený opravný daňový doklad k dokladu "+receiptNote;
        }
    }

    @Override
    public String getWarning(Receipt receipt) {
        if (!TaxCheckUtil.isTaxPresent(receipt.getItems(), TaxType.INCLUDED_IN_PRICE)) // not tax invoice
        {
            return "";
        }
        if (receipt.getAmount().compareTo(new BigDecimal("100")) > 0) {
            if (receipt.getBuyer() == null || receipt.getBuyer().isEmpty()) {
                return "Pokiaľ potvrdenka má byť daňovým dokladom, je potrebné pri sume nad 100 EUR pridať informáciu o kupujúcom.";
            }
        }
        if (receipt.getAmount().compareTo(new BigDecimal("-100")) < 0) {
            if (receipt.getBuyer() == null || receipt.getBuyer().isEmpty()) {
                return "Pokiaľ potvrdenka má byť daňovým dokladom, je potrebné pri sume nad 100 EUR pridať informáciu o kupujúcom.";
            }
        }
        return "";
    }

    @Override
    public String getPricingURL() {
        return "https://braredex.com/cs/pricing-cz/";
    }

    @Override
    public BigDecimal roundTotal(BigDecimal totalUnrounded, boolean roundCash) {
        BigDecimal val = totalUnrounded.setScale(2, RoundingMode.HALF_UP);
        if (!roundCash || val.signum() == 0) {
            return val;
        }
        BigDecimal step = new BigDecimal("0.05");
        BigDecimal res = val.divide(step, 0, RoundingMode.HALF_UP).multiply(step).setScale(2, RoundingMode.HALF_UP);
        // A nonzero total that would round to zero, such as 0.02 (0.4 steps, which rounds to 0),
        // becomes 0.05 or -0.05 according to its sign.
        if (res.signum() == 0) {
            if (val.signum() > 0) {
                res = step;
            } else {
                res = step.negate();
            }
        }
        return res;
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
    public List<ReceiptItem> recalculateTaxes(List<ReceiptItem> items) {
        final Map<TaxId, List<ReceiptItem>> reversePriceTaxGroup = new LinkedHashMap<>();
        {
            for (ReceiptItem item : items) {
                if (item.getTaxType() == TaxType.INCLUDED_IN_PRICE) {
                    List<ReceiptItem> taxGroup = reversePriceTaxGroup.get(item.getTaxId());
                    if (taxGroup == null) {
                        taxGroup = new ArrayList<>();
                        reversePriceTaxGroup.put(item.getTaxId(), taxGroup);
                    }
                    taxGroup.add(item);
                }
            }
        }
        Map<ReceiptItemId, ReceiptItem> findMap = new HashMap<>();
        for (List<ReceiptItem> changedItems : reversePriceTaxGroup.values()) {
            // The rate of the first item in a group stands for the whole group.
            BigDecimal taxPercent = changedItems.get(0).getTaxPercent();
            BigDecimal overallSum = BigDecimal.ZERO;
            for (ReceiptItem ri : changedItems) {
                overallSum = overallSum.add(ri.getPriceToPay());
            }
            // OVERALL * (P/(1+P)) where P = TAX PERCENT
            BigDecimal expectedTax = overallSum.multiply(taxPercent).divide(BigDecimal.ONE.add(taxPercent), 2, RoundingMode.HALF_UP);
            // With rate 0.20 and a group sum of 12.00, expected tax is 2.40 / 1.20 = 2.00, rounded
            // to cents.
            BigDecimal processedTax = BigDecimal.ZERO;
            for (int i = 0; i < changedItems.size(); i++) {
                ReceiptItem changed = changedItems.get(i);
                BigDecimal currentTax;
                // Each item except the last gets a price-proportional share rounded to cents, and
                // the last takes the remainder so that the group's tax equals expectedTax exactly:
                // items of 10.00 and 2.00 sharing 2.00 get 1.67 and 0.33.
                if (i == changedItems.size() - 1) {
                    currentTax = expectedTax.subtract(processedTax);
                } else {
                    // Dividing by a zero sum would fail, so such items get zero tax; the last item
                    // then gets expectedTax, which is also zero.
                    if (overallSum.compareTo(BigDecimal.ZERO) == 0) {
                        currentTax = BigDecimal.ZERO;
                    } else {
                        currentTax = changed.getPriceToPay().multiply(expectedTax).divide(overallSum, 2, RoundingMode.HALF_UP);
                        processedTax = processedTax.add(currentTax);
                    }
                }
                // The net price is the paid price minus the item's tax share, for example 10.00 -
                // 1.67 = 8.33.
                BigDecimal priceWithoutTax = changed.getPriceToPay().subtract(currentTax);
                ReceiptItem recalculated = changed.updateCalculatedTax(currentTax, priceWithoutTax);
                findMap.put(changed.getReceiptItemId(), recalculated);
            }
        }
        // With no included-in-price items the input list is returned as is; otherwise a new list
        // keeps the input order and swaps in recalculated items by id.
        if (findMap.isEmpty()) {
            return items;
        }
        List<ReceiptItem> recalculated = new ArrayList<>(items.size());
        for (ReceiptItem ri : items) {
            ReceiptItem localRi = findMap.get(ri.getReceiptItemId());
            if (localRi != null) {
                ri = localRi;
            }
            recalculated.add(ri);
        }
        return recalculated;
    }

    @Override
    public void addMenuItems(SettingsArrayAdapter adapter) {

    }
}
