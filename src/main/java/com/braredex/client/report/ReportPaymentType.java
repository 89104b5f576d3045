/*
 * Pairs a payment type with its total for the report window; each instance becomes one row of the
 * printed payment section.
 */
package com.braredex.client.report;

import com.braredex.client.receipt.model.PaymentType;

import java.math.BigDecimal;

public class ReportPaymentType {

    private final PaymentType paymentType;
    private final BigDecimal total;

    public ReportPaymentType(PaymentType paymentType, BigDecimal total) {
        this.paymentType = paymentType;
        this.total = total;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
