package com.braredex.client.teya.connector;

public enum PaymentMethod {

    CARD,
    UNKNOWN;

    /**
     * Matching ignores case. Null stays null, because the field is absent until the payment is
     * made; an unrecognised value becomes UNKNOWN.
     */
    public static PaymentMethod fromApi(String value) {
        if (value == null) {
            return null;
        }
        try {
            return PaymentMethod.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
