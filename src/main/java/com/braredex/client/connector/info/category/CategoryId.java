/*
 * Serializable typed category identifier around one UUID. fromString and fromUUID are the only
 * ways to build one, and both pass null through as null rather than creating an empty id. equals
 * and hashCode compare the wrapped UUID, so equal ids collide in hash maps as intended.
 */
package com.braredex.client.connector.info.category;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class CategoryId implements Serializable {
    UUID id;

    private CategoryId(UUID id) {
        this.id = id;
    }

    public static CategoryId fromString(String s) {
        if (s != null) {
            // A null string never reaches UUID.fromString, but any non-UUID text throws
            // IllegalArgumentException to the caller.
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static CategoryId fromUUID(UUID id) {
        if (id != null) {
            return new CategoryId(id);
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
        CategoryId that = (CategoryId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
