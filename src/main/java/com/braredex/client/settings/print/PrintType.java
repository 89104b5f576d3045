/*
 * Printer connection kinds, saved by exact constant name; fromStorage throws
 * IllegalArgumentException for any other string.
 */
package com.braredex.client.settings.print;

public enum PrintType {
    SYSTEM,
    BLUETOOTH,
    USB,
    NETWORK;

    public static PrintType fromStorage(String value) {
        return PrintType.valueOf(value);
    }

    public String toStorage() {
        return this.name();
    }
}
