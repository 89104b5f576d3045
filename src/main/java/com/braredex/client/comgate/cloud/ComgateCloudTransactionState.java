/*
 * Transaction states, each flagged as final or not: PAID, CANCELLED and ERROR are final, while
 * PENDING and AUTHORIZED are not. Converts to and from API strings.
 */
package com.braredex.client.comgate.cloud;

import java.util.Locale;

public enum ComgateCloudTransactionState {
    PENDING(false), PAID(true), CANCELLED(true), AUTHORIZED(false), ERROR(true);

    final boolean finalState;

    ComgateCloudTransactionState(boolean finalState) {
        this.finalState = finalState;
    }

    public boolean isFinalState() {
        return finalState;
    }

    /**
     * Matching ignores case because the text is upper-cased with the root locale, so "paid" gives
     * PAID. Unknown text throws IllegalArgumentException.
     */
    static ComgateCloudTransactionState fromApi(String type) {
        return valueOf(type.toUpperCase(Locale.ROOT));
    }

    public String toApiValue() {
        return name();
    }
}
