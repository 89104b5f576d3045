/*
 * Immutable amount, currency and optional tip for payment requests. A null tip is left out when
 * sending, while parsed replies default a missing tip to 0.
 */
package com.braredex.client.teya.connector;

public class Money {
    private final long amount;
    private final String currency;
    private final Long tip;

    public Money(long amount, String currency, Long tip) {
        this.amount = amount;
        this.currency = currency;
        this.tip = tip;
    }

    public long getAmount() { return amount; }
    public String getCurrency() { return currency; }
    public Long getTip() { return tip; }
}
