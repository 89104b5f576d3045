/*
 * Transaction kind from the API. fromApi uppercases using the default locale and maps null or
 * unknown text to UNKNOWN.
 */
package com.braredex.client.teya.connector;

public enum TransactionType {

    SALE,
    REFUND,
    UNKNOWN;

    public static TransactionType fromApi(String value) {
        try {
            return TransactionType.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            return UNKNOWN;
        }
    }
}
