/*
 * Immutable record of one payment request's result as the Teya connector reports it: requested
 * amount, status, transaction and payment kind, timestamps, and store, terminal and tab
 * identifiers. An instance is built through one of the two constructors, read through its getters,
 * and turned into a flat JSON string by serialize. In that JSON the Money value is split into
 * top-level amount, currency and tip keys, not written as a nested object.
 */
package com.braredex.client.teya.connector;

import org.json.JSONException;
import org.json.JSONObject;

public class TeyaPaymentResult {
    private final String paymentRequestId;
    private final Money requestedAmount;
    private final TeyaPaymentStatus status;
    private final TransactionType transactionType;
    /**
     * Timestamps stay as the strings given and pass to the JSON unchanged, with no parsing or
     * format check.
     */
    private final String createdAt;
    private final String updatedAt;
    private final String merchantReference;
    private final String terminalId;
    private final String storeId;
    private final String eposInstanceId;
    private final String tabId;
    private final PaymentType paymentType;
    private final PaymentMethod paymentMethod;
    private final String statusReason;
    private final String gatewayPaymentId;
    private final ProgressStatus progressStatus;

    /**
     * Delegates to the full constructor and leaves statusReason, gatewayPaymentId and
     * progressStatus as null.
     */
    public TeyaPaymentResult(String paymentRequestId, Money requestedAmount, TeyaPaymentStatus status, TransactionType transactionType, String createdAt, String updatedAt, String merchantReference, String terminalId, String storeId, String eposInstanceId, String tabId, PaymentType paymentType, PaymentMethod paymentMethod) {
        this(paymentRequestId, requestedAmount, status, transactionType, createdAt, updatedAt, merchantReference, terminalId, storeId, eposInstanceId, tabId, paymentType, paymentMethod, null, null, null);
    }

    public TeyaPaymentResult(String paymentRequestId,
                             Money requestedAmount,
                             TeyaPaymentStatus status,
                             TransactionType transactionType,
                             String createdAt,
                             String updatedAt,
                             String merchantReference,
                             String terminalId,
                             String storeId,
                             String eposInstanceId,
                             String tabId,
                             PaymentType paymentType,
                             PaymentMethod paymentMethod,
                             String statusReason,
                             String gatewayPaymentId,
                             ProgressStatus progressStatus) {
        this.paymentRequestId = paymentRequestId;
        this.requestedAmount = requestedAmount;
        this.status = status;
        this.transactionType = transactionType;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.merchantReference = merchantReference;
        this.terminalId = terminalId;
        this.storeId = storeId;
        this.eposInstanceId = eposInstanceId;
        this.tabId = tabId;
        this.paymentType = paymentType;
        this.paymentMethod = paymentMethod;
        this.statusReason = statusReason;
        this.gatewayPaymentId = gatewayPaymentId;
        this.progressStatus = progressStatus;
    }

    public String getPaymentRequestId() {
        return paymentRequestId;
    }

    public Money getRequestedAmount() {
        return requestedAmount;
    }

    public TeyaPaymentStatus getStatus() {
        return status;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getEposInstanceId() {
        return eposInstanceId;
    }

    public String getTabId() {
        return tabId;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Writes a key only when its value is non-null, so a missing field has no key rather than a
     * JSON null. Any JSONException from org.json put is passed on to the caller.
     */
    public String serialize() throws JSONException {
        JSONObject data = new JSONObject();

        if (getPaymentRequestId() != null) {
            data.put("paymentRequestId", getPaymentRequestId());
        }
        // Currency and tip are looked at only when an amount object exists. Each of them is also
        // skipped on its own when it is null, while the amount itself is always written.
        if (getRequestedAmount() != null) {
            data.put("requestedAmount", getRequestedAmount().getAmount());
            if (getRequestedAmount().getCurrency() != null) {
                data.put("currency", getRequestedAmount().getCurrency());
            }
            if (getRequestedAmount().getTip() != null) {
                data.put("tip", getRequestedAmount().getTip());
            }
        }

        if (getStatus() != null) {
            // Status goes through toApiValue, which returns the constant name, so it matches the
            // text that fromApi reads back.
            data.put("status", getStatus().toApiValue());
        }
        if (getTransactionType() != null) {
            // Enum fields are written by their Java constant name, for example SALE or REFUND.
            data.put("transactionType", getTransactionType().name());
        }
        if (getCreatedAt() != null) {
            data.put("createdAt", getCreatedAt());
        }
        if (getUpdatedAt() != null) {
            data.put("updatedAt", getUpdatedAt());
        }
        if (getMerchantReference() != null) {
            data.put("merchantReference", getMerchantReference());
        }
        if (getTerminalId() != null) {
            data.put("terminalId", getTerminalId());
        }
        if (getStoreId() != null) {
            data.put("storeId", getStoreId());
        }
        if (getEposInstanceId() != null) {
            data.put("eposInstanceId", getEposInstanceId());
        }
        if (getTabId() != null) {
            data.put("tabId", getTabId());
        }
        if (getPaymentType() != null) {
            data.put("paymentType", getPaymentType().name());
        }
        if (getPaymentMethod() != null) {
            data.put("paymentMethod", getPaymentMethod().name());
        }

        // Returns compact JSON text with no indentation.
        return data.toString();
    }
}
