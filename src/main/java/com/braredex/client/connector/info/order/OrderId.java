/*
 * Typed order identifier around one UUID, built only through factories that return null when given
 * null. Equality and hash follow the UUID, and toString returns the UUID text. This class is not
 * Serializable.
 */
package com.braredex.client.connector.info.order;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

public class OrderId {
    UUID id;

    private OrderId(UUID id) {
        this.id = id;
    }

    public static OrderId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            // Text that is not a valid UUID throws IllegalArgumentException here instead of giving
            // null.
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static OrderId fromUUID(UUID id) {
        if (id != null) {
            return new OrderId(id);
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
        OrderId that = (OrderId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
