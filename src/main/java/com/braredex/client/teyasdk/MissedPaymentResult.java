package com.braredex.client.teyasdk;

import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.teya.connector.TeyaPaymentStatus;

/**
 * Registered through TeyaSdkInterface.init. TeyaSdkClient finalizes only final statuses.
 */
public interface MissedPaymentResult {
    /**
     * Called for a transaction whose result was missed by the SDK.
     */
    void onMissedPaymentResponse(TeyaPaymentStatus status, TransactionId transactionId);
}
