/*
 * Kinds of EventBus events carried in Event; goPayTransactionError comes with its message text as
 * data.
 */
package com.braredex.client.event;

public enum EventType {
    barcodeKeyboard,
    comgatePaymentDone,
    goPayPaymentDone,
    goPayTransactionChanged,
    goPayTransactionError,
    networkStatusChanged,
    orderNotify,
    refreshCompany,
    refreshReceipts,
    showStockStatus,
    softPayPaymentDone,
    softPayPaymentStarted,
    teyaPaymentDone,
    teyaStatusUpdate,
    websocketConnect,
    websocketDisconnect,
    websocketMessage
}
