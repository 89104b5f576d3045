/*
 * Serializable customer identifier that holds one UUID. It is created only through fromString or
 * fromUUID, and both return null for null input. equals and hashCode depend solely on the UUID,
 * and toString returns the UUID text that fromString reads back.
 */
package com.braredex.client.connector.info.subject;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class CustomerId implements Serializable {
    UUID id;

    private CustomerId(UUID id) {
        this.id = id;
    }

    public static CustomerId fromString(String s) {
        if (s != null) {
            // A non-null string that is not UUID text throws IllegalArgumentException; only null
            // is mapped to null.
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static CustomerId fromUUID(UUID id) {
        if (id != null) {
            return new CustomerId(id);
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
        CustomerId that = (CustomerId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
