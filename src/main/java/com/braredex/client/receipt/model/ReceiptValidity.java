/*
 * Receipt validity states, stored and sent under their exact constant names.
 */
package com.braredex.client.receipt.model;

public enum ReceiptValidity {
    prepared,
    valid,
    unnumbered,
    deleted;

    public String toDbValue() {
        return name();
    }

    /**
     * An unknown name throws IllegalArgumentException instead of returning null.
     */
    public static ReceiptValidity fromDbValue(String value) {
        return valueOf(value);
    }

    public static ReceiptValidity fromApiValue(String value) {
        return valueOf(value);
    }

    public String toApiValue() {
        return name();
    }
}
