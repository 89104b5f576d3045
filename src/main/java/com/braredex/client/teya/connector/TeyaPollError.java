/*
 * Errors returned while polling for a token, each flagged with whether polling must stop. Only
 * AUTHORIZATION_PENDING and SLOW_DOWN allow further polls, and unrecognized text maps to UNKNOWN,
 * which stops polling.
 */
package com.braredex.client.teya.connector;

import java.util.Locale;

public enum TeyaPollError {

    AUTHORIZATION_PENDING(false),
    SLOW_DOWN(false),
    EXPIRED_TOKEN(true),
    ACCESS_DENIED(true),
    UNKNOWN(true);

    private final boolean finalState;

    TeyaPollError(boolean finalState) {
        this.finalState = finalState;
    }

    /// Returns true if clients should stop polling.
    public boolean isFinalState() {
        return this.finalState;
    }

    public static TeyaPollError fromApi(String value) {
        try {
            return TeyaPollError.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
