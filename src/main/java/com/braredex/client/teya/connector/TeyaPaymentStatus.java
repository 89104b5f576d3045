/*
 * Payment states reported by the Teya API, parsed leniently. SUCCESSFUL, CANCELLED and FAILED are
 * terminal.
 */
package com.braredex.client.teya.connector;

import java.util.Locale;

public enum TeyaPaymentStatus {

    NEW,
    IN_PROGRESS,
    SUCCESSFUL,
    CANCELLING,
    CANCELLED,
    FAILED,
    UNKNOWN;

    public static TeyaPaymentStatus fromApi(String value) {
        try {
            // Locale.ROOT keeps uppercasing independent of the device locale. For example,
            // "successful" becomes SUCCESSFUL, while null or unknown text becomes UNKNOWN.
            return TeyaPaymentStatus.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            return UNKNOWN;
        }
    }

    public boolean isFinal() {
        return this == SUCCESSFUL || this == CANCELLED || this == FAILED;
    }

    public String toApiValue() {
        return this.name();
    }
}
