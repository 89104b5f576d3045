/*
 * Immutable record of one cash change: an amount, a note, its currency and the time it happened.
 * All of these are fixed by the constructor and exposed through getters, with no validation or
 * conversion.
 */
package com.braredex.client.report;

import java.math.BigDecimal;
import java.util.Currency;

import org.threeten.bp.LocalDateTime;

public class CashChange {
    private final BigDecimal cashChange;
    private final String note;
    private final Currency currency;
    private final LocalDateTime dateTime;

    public CashChange(BigDecimal cashChange, String note, Currency currency, LocalDateTime dateTime) {
        this.cashChange = cashChange;
        this.note = note;
        this.currency = currency;
        this.dateTime = dateTime;
    }

    public BigDecimal getCashChange() {
        return cashChange;
    }

    public String getNote() {
        return note;
    }

    public Currency getCurrency() {
        return currency;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }
}
