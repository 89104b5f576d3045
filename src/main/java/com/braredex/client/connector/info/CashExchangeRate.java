/*
 * Pairs a currency with a BigDecimal exchange rate in final fields; Company keeps a list of these
 * and writes each one as a currency code plus plain decimal text.
 */
package com.braredex.client.connector.info;

import java.math.BigDecimal;
import java.util.Currency;

public class CashExchangeRate {
    private final Currency currency;
    private final BigDecimal exchangeRate;

    public CashExchangeRate(Currency currency, BigDecimal exchangeRate) {
        this.currency = currency;
        this.exchangeRate = exchangeRate;
    }

    public Currency getCurrency() {
        return currency;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }
}
