/*
 * Serializable typed tax identifier around one UUID. The two factories are the only constructors
 * callers can reach, and they return null when given null. Equality and hash are those of the
 * UUID, and toString gives its standard text form.
 */
package com.braredex.client.connector.info.tax;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class TaxId implements Serializable {
    UUID id;

    private TaxId(UUID id) {
        this.id = id;
    }

    public static TaxId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static TaxId fromUUID(UUID id) {
        if (id != null) {
            return new TaxId(id);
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
        TaxId that = (TaxId) o;
        // The exact class test means a TaxId never equals another id type, even one holding the
        // same UUID.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
