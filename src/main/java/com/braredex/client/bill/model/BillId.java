/*
 * Wraps a UUID as a typed bill identifier that can only be built through the static factories, and
 * both factories return null for null input. Equality and hash follow the UUID, and toString gives
 * the UUID's standard text, which fromString parses back. Being Serializable, it can travel in
 * Intent extras.
 */
package com.braredex.client.bill.model;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class BillId implements Serializable {
    UUID id;

    private BillId(UUID id) {
        this.id = id;
    }

    public static BillId fromString(String s) {
        if (s != null) {
            // Malformed text makes UUID.fromString throw IllegalArgumentException, and nothing
            // here catches it.
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static BillId fromUUID(UUID id) {
        if (id != null) {
            return new BillId(id);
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
        BillId that = (BillId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
