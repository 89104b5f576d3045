/*
 * Holds a transaction's UUID as its own type, compared and hashed by that UUID alone; being
 * Serializable, with a UUID field that is Serializable too, it can be written through Java object
 * serialization. The factories give null for null and otherwise wrap the value.
 */
package com.braredex.client.sumup.storage;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class TransactionId implements Serializable {
    UUID id;

    private TransactionId(UUID id) {
        this.id = id;
    }

    /**
     * A string that is not a UUID makes UUID.fromString throw IllegalArgumentException, which
     * passes to the caller; only null input returns null.
     */
    public static TransactionId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static TransactionId fromUUID(UUID id) {
        if (id != null) {
            return new TransactionId(id);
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
        if (o == null || getClass() != o.getClass()) return false;
        TransactionId that = (TransactionId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
