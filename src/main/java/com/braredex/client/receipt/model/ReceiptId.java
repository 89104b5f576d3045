/*
 * Identifies a receipt by a UUID; it is Serializable, and fromString and fromUUID return null for
 * null input, so callers must check the result.
 */
package com.braredex.client.receipt.model;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class ReceiptId implements Serializable {
    UUID id;

    private ReceiptId(UUID id) {
        this.id = id;
    }

    public static ReceiptId fromString(String s) {
        if (s != null) {
            // A string that is not a UUID throws IllegalArgumentException here rather than
            // returning null.
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static ReceiptId fromUUID(UUID id) {
        if (id != null) {
            return new ReceiptId(id);
        } else {
            return null;
        }
    }

    public UUID getId() {
        return id;
    }

    @Override
    public String toString() {
        // Gives the canonical UUID text, which fromString turns back into an equal ReceiptId.
        return id.toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ReceiptId that = (ReceiptId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
