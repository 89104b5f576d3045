/*
 * Lists the kinds of receipt line. The database and API forms are both the constant name, and
 * parsing uses valueOf, which throws IllegalArgumentException for any other string.
 */
package com.braredex.client.receipt.model;

public enum ReceiptItemType {

    selected,
    calculator,
    discount,
    modifier;

    public String toDbValue() {
        return name();
    }

    public String toApiValue() {
        return name();
    }

    public static ReceiptItemType fromApiValue(String value) {
        return ReceiptItemType.valueOf(value);
    }

    public static ReceiptItemType fromDbValue(String dbValue) {
        return ReceiptItemType.valueOf(dbValue);
    }

}
