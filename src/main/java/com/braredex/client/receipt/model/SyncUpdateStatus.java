/*
 * Update sync states stored by name. fromDbValue returns null when no name matches, null input
 * included.
 */
package com.braredex.client.receipt.model;

public enum SyncUpdateStatus {
    UPDATE_REQUIRED, UPDATE_PROCESSING, SYNCED, ERROR;

    public String toDbValue() {
        return name();
    }

    public static SyncUpdateStatus fromDbValue(String value) {
        for (SyncUpdateStatus it : SyncUpdateStatus.values()) {
            if (it.toDbValue().equals(value))
                return it;
        }
        return null;
    }
}
