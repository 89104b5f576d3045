/*
 * Immutable pair of a receipt count and a BigDecimal total, set once in the constructor and read
 * back through getters.
 */
package com.braredex.client.receipt.storage;

import java.math.BigDecimal;

public class ReceiptNumAndTotal {
    private final int receipts;
    private final BigDecimal total;

    public ReceiptNumAndTotal(int receipts, BigDecimal total) {
        this.receipts = receipts;
        this.total = total;
    }

    public int getReceipts() {
        return receipts;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
