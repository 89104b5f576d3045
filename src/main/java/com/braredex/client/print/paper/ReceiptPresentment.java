/*
 * Two receipt styles; settings and API use the constant name, and an unrecognised stored string
 * falls back to basic.
 */
package com.braredex.client.print.paper;

public enum ReceiptPresentment {
    basic,
    modern;

    public String toSettingsStorage() {
        return name();
    }

    public String toApiValue() {
        return name();
    }

    public static ReceiptPresentment fromSettingStorage(String val) {
        try {
            return ReceiptPresentment.valueOf(val);
        } catch (IllegalArgumentException e) {
            return basic;
        }
    }
}
