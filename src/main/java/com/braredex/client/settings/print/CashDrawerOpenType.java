/*
 * Cash drawer open modes, saved as the exact constant name; fromStorage throws
 * IllegalArgumentException for any other string.
 */
package com.braredex.client.settings.print;

public enum CashDrawerOpenType {
    none,
    cash,
    cashCard,
    print;

    public static CashDrawerOpenType fromStorage(String value) {
        return CashDrawerOpenType.valueOf(value);
    }

    public String toStorage() {
        return this.name();
    }
}
