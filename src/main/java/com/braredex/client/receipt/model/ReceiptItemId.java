/*
 * Serializable UUID wrapper naming one receipt item; the private constructor leaves fromString and
 * fromUUID as the only entry points, both passing null through as null.
 */
package com.braredex.client.receipt.model;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class ReceiptItemId implements Serializable {
    UUID id;

    private ReceiptItemId(UUID id) {
        this.id = id;
    }

    public static ReceiptItemId fromString(String s) {
        if (s != null) {
            // UUID.fromString rejects malformed text with IllegalArgumentException.
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static ReceiptItemId fromUUID(UUID id) {
        if (id != null) {
            return new ReceiptItemId(id);
        } else {
            return null;
        }
    }

    public UUID getId() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Two ids are equal only when both are ReceiptItemId with equal UUIDs, so a ReceiptId with
        // the same UUID is not equal.
        if (o == null || getClass() != o.getClass()) return false;
        ReceiptItemId that = (ReceiptItemId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
