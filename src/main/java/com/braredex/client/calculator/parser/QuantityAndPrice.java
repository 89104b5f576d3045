package com.braredex.client.calculator.parser;

import java.math.BigDecimal;

/**
 * Quantity and unit price entered for an item that has no price of its own.
 */
public class QuantityAndPrice {
    private final BigDecimal quantity;
    private final BigDecimal price;

    public QuantityAndPrice(BigDecimal quantity, BigDecimal price) {
        this.quantity = quantity;
        this.price = price;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
