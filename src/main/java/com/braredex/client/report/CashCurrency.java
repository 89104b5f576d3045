/*
 * Groups cash data for a single currency: a cash change amount, the list of individual CashChange
 * entries and a cash record total. The fields are final, but the list is stored and returned as
 * the same reference, so changes a caller makes through it are visible here.
 */
package com.braredex.client.report;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

public class CashCurrency {
    private final Currency currency;
    private final BigDecimal cashChange;
    private final List<CashChange> cashChangeList;
    private final BigDecimal cashRecordTotal;

    /**
     * Nothing ties cashChange or cashRecordTotal to the entries in cashChangeList. The constructor
     * stores every value as given.
     */
    public CashCurrency(Currency currency, BigDecimal cashChange, List<CashChange> cashChangeList,
                        BigDecimal cashRecordTotal) {
        this.currency = currency;
        this.cashChange = cashChange;
        this.cashChangeList = cashChangeList;
        this.cashRecordTotal = cashRecordTotal;
    }

    public Currency getCurrency() {
        return currency;
    }

    public BigDecimal getCashChange() {
        return cashChange;
    }

    public List<CashChange> getCashChangeList() {
        return cashChangeList;
    }

    public BigDecimal getCashRecordTotal() {
        return cashRecordTotal;
    }
}
