package com.braredex.client.teya.connector;

public enum PaymentType {

    FULL,
    UNKNOWN;

    /**
     * Matching ignores case. Null stays null, because the field is absent for payments that are
     * not on a tab; an unrecognised value becomes UNKNOWN.
     */
    public static PaymentType fromApi(String value) {
        if (value == null) {
            return null;
        }
        try {
            return PaymentType.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
