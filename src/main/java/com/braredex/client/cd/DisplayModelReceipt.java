/*
 * Immutable value holder for a finished payment as shown on the customer display: preformatted
 * amount strings, receipt texts, payment type, a timestamp, two flags, a bill name and an exchange
 * rate. Every field is set once in the constructor and only read back through getters. copy is the
 * only way to derive a changed instance from an existing one.
 */
package com.braredex.client.cd;

public class DisplayModelReceipt {
    private final String total;

    private final String amountReceived;

    private final String amountReturned;

    private final String receipt;

    private final String paymentType;

    /**
     * Boxed Long, so it may be null when the caller passes none; copy always fills it with the
     * current time in milliseconds.
     */
    private final Long timestamp;

    private final boolean cashPayment;

    private final boolean allowAnimation;

    private final String receipt2;

    private final String billName;

    private final String exchangeRate;

    /**
     * Stores each argument exactly as given, with no null checks or validation; amounts arrive as
     * already formatted strings, not numbers.
     */
    public DisplayModelReceipt(String total, String amountReceived, String amountReturned, String receipt, String paymentType, Long timestamp, boolean cashPayment, boolean allowAnimation, String receipt2, String billName, String exchangeRate) {
        this.total = total;
        this.amountReceived = amountReceived;
        this.amountReturned = amountReturned;
        this.receipt = receipt;
        this.paymentType = paymentType;
        this.timestamp = timestamp;
        this.cashPayment = cashPayment;
        this.allowAnimation = allowAnimation;
        this.receipt2 = receipt2;
        this.billName = billName;
        this.exchangeRate = exchangeRate;
    }

    /**
     * Keeps every other field, takes the given payment type, stamps the current wall-clock time
     * and sets the exchange rate to null, so a copy never carries the source's rate.
     */
    public DisplayModelReceipt copy(String paymentType) {
        return new DisplayModelReceipt(total, amountReceived, amountReturned, receipt, paymentType, System.currentTimeMillis(), cashPayment, allowAnimation, receipt2, billName, null);
    }

    public String getTotal() {
        return total;
    }

    public String getAmountReceived() {
        return amountReceived;
    }

    public String getAmountReturned() {
        return amountReturned;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean isCashPayment() {
        return cashPayment;
    }

    public boolean isAllowAnimation() {
        return allowAnimation;
    }

    public String getReceipt2() {
        return receipt2;
    }

    public String getBillName() {
        return billName;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }
}
