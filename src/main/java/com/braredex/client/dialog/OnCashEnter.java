/*
 * Callback that receives an entered cash value together with an exchange rate and a change amount.
 */
package com.braredex.client.dialog;

import com.braredex.client.connector.info.CashExchangeRate;

import java.math.BigDecimal;

@FunctionalInterface
public interface OnCashEnter {
    void onCashEnter(BigDecimal val, CashExchangeRate cashAmount, BigDecimal changeAmount);
}
