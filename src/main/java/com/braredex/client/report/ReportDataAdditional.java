/*
 * Holds the extra totals computed only for SwedenCountry: taxes per rate, sold items, cancelled
 * receipts, discounts, the amount without tax and the grand totals. Values are stored exactly as
 * passed, and grandTotalNet is not recomputed here.
 */
package com.braredex.client.report;

import com.braredex.client.receipt.storage.ReceiptNumAndTotal;
import com.braredex.client.receipt.storage.TaxResult;

import java.math.BigDecimal;
import java.util.List;

public class ReportDataAdditional {

    private final List<TaxResult> taxes;
    private final ReceiptNumAndTotal cancelledReceipts;
    private final BigDecimal soldItems;
    private final BigDecimal discounts;
    private final BigDecimal totalWithoutTax;

    /**
     * The grand totals come from queries without the report's window or user, unlike the other
     * fields.
     */
    private final BigDecimal grandTotal;
    private final BigDecimal grandTotalRefund;
    private final BigDecimal grandTotalNet;

    /**
     * Parameter order differs from field order: soldItems comes before cancelledReceipts, so
     * positional callers must follow this signature.
     */
    public ReportDataAdditional(List<TaxResult> taxes, BigDecimal soldItems, ReceiptNumAndTotal cancelledReceipts,
                                BigDecimal discounts, BigDecimal totalWithoutTax, BigDecimal grandTotal,
                                BigDecimal grandTotalRefund, BigDecimal grandTotalNet) {
        this.taxes = taxes;
        this.soldItems = soldItems;
        this.cancelledReceipts = cancelledReceipts;
        this.discounts = discounts;
        this.totalWithoutTax = totalWithoutTax;
        this.grandTotal = grandTotal;
        this.grandTotalRefund = grandTotalRefund;
        this.grandTotalNet = grandTotalNet;
    }

    public List<TaxResult> getTaxes() {
        return taxes;
    }

    public BigDecimal getSoldItems() {
        return soldItems;
    }

    public ReceiptNumAndTotal getCancelledReceipts() {
        return cancelledReceipts;
    }

    public BigDecimal getDiscounts() {
        return discounts;
    }

    public BigDecimal getTotalWithoutTax() {
        return totalWithoutTax;
    }

    public BigDecimal getGrandTotal() {
        return grandTotal;
    }

    public BigDecimal getGrandTotalRefund() {
        return grandTotalRefund;
    }

    public BigDecimal getGrandTotalNet() {
        return grandTotalNet;
    }
}
