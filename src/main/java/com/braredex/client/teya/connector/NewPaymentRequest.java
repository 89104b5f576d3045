/*
 * Immutable parameters for TeyaConnector.createPaymentRequest, which turns each getter into one
 * field of the JSON request body. storeId and terminalId must be non-blank, or the request is
 * rejected before anything is sent. requestedAmount and transactionType are read unconditionally,
 * so both must be non-null. The other strings are optional and are omitted from the body when
 * null.
 */
package com.braredex.client.teya.connector;

public class NewPaymentRequest {
    private final String storeId;
    private final String terminalId;
    private final Money requestedAmount;
    private final TransactionType transactionType;
    private final String merchantReference;
    private final String eposInstanceId;
    private final String basketTransactionId;
    /**
     * paymentType is sent only when tabId is non-null, and in that case paymentType must itself be
     * non-null.
     */
    private final String tabId;
    private final PaymentType paymentType;

    public NewPaymentRequest(String storeId, String terminalId, Money requestedAmount,
                              TransactionType transactionType, String merchantReference,
                              String eposInstanceId, String basketTransactionId,
                              String tabId, PaymentType paymentType) {
        this.storeId = storeId;
        this.terminalId = terminalId;
        this.requestedAmount = requestedAmount;
        this.transactionType = transactionType;
        this.merchantReference = merchantReference;
        this.eposInstanceId = eposInstanceId;
        this.basketTransactionId = basketTransactionId;
        this.tabId = tabId;
        this.paymentType = paymentType;
    }

    public String getStoreId() { return storeId; }
    public String getTerminalId() { return terminalId; }
    public Money getRequestedAmount() { return requestedAmount; }
    public TransactionType getTransactionType() { return transactionType; }
    public String getMerchantReference() { return merchantReference; }
    public String getEposInstanceId() { return eposInstanceId; }
    public String getBasketTransactionId() { return basketTransactionId; }
    public String getTabId() { return tabId; }
    public PaymentType getPaymentType() { return paymentType; }
}
