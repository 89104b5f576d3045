/*
 * Lists the receipt states, stored by constant name; parsing returns null for unknown or null
 * input instead of throwing.
 */
package com.braredex.client.receipt.model;

public enum ReceiptStatus {

    VALID,
    DELETED;

    public String toDbValue() {
        return name();
    }

    public static ReceiptStatus fromDbValue(String dbValue) {
        for (ReceiptStatus receiptStatus : values()) {
            if (receiptStatus.toDbValue().equals(dbValue)) {
                return receiptStatus;
            }
        }
        return null;
    }

}
