/*
 * Lists the fiscal modes Company reads from JSON; the API value is the constant name, and
 * fromApiValue maps any unmatched string, null included, to unknown.
 */
package com.braredex.client.connector.info;

public enum FiscalMode {
    none,
    se,
    cz,
    skLocalNine,
    unknown;

    public static FiscalMode fromApiValue(String s) {
        for (FiscalMode fiscalMode : values()) {
            if (fiscalMode.toApiValue().equals(s)) {
                return fiscalMode;
            }
        }

        return unknown;
    }

    public String toApiValue() {
        return name();
    }
}
