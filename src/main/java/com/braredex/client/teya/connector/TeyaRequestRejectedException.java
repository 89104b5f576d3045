package com.braredex.client.teya.connector;

import java.io.IOException;

/**
 * Signals that the server understood the request but rejected it, carrying the HTTP status code.
 */
public class TeyaRequestRejectedException extends IOException {
    private final int httpCode;

    public TeyaRequestRejectedException(int httpCode, String message) {
        super(message);
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    /**
     * Returns true when the given HTTP code should be treated as a hard server rejection rather
     * than a transient error that the client is allowed to retry: any 4xx code except
     * 408 (Request Timeout), 425 (Too Early) and 429 (Too Many Requests).
     */
    static boolean isNonRetryable(int httpCode) {
        // For example, 400, 401, 404 and 422 return true. 408, 429, 500 and 503 return false and
        // may be retried.
        return httpCode >= 400 && httpCode < 500
                && httpCode != 408
                && httpCode != 425
                && httpCode != 429;
    }
}
