/*
 * Creation sync states stored by name. fromDbValue returns null for an unknown or null value
 * instead of throwing.
 */
package com.braredex.client.receipt.model;

public enum SyncCreateStatus {
    SYNC_REQUIRED, SYNCED, ERROR;

    public String toDbValue() {
        return name();
    }

    public static SyncCreateStatus fromDbValue(String value) {
        for (SyncCreateStatus it : SyncCreateStatus.values()) {
            if (it.toDbValue().equals(value))
                return it;
        }
        return null;
    }
}
