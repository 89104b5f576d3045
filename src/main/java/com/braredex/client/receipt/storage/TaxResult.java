/*
 * Immutable pair of a tax percentage and a BigDecimal total, both set in the constructor and read
 * back through the two getters.
 */
package com.braredex.client.receipt.storage;

import java.math.BigDecimal;

public class TaxResult {
    private final BigDecimal taxPercent;
    private final BigDecimal total;

    public TaxResult(BigDecimal taxPercent, BigDecimal total) {
        this.taxPercent = taxPercent;
        this.total = total;
    }

    public BigDecimal getTaxPercent() {
        return taxPercent;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
