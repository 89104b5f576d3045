package com.braredex.client.teyasdk;

import com.braredex.client.teya.connector.TeyaPaymentStatus;

/**
 * A final or null status releases the thread waiting in TeyaSdkClient.
 */
public interface TeyaPaymentResult {
    /**
     * @param json if is null, this is state change, if is not - it could contain json from request or error message
     */
    public void onStateChange(TeyaPaymentStatus status, String json);
}
