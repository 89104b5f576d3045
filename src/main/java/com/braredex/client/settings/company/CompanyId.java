/*
 * Wraps a UUID as a company identifier, built only through factories that return null for null
 * input and compared by the wrapped UUID value.
 */
package com.braredex.client.settings.company;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

public class CompanyId {
    UUID id;

    private CompanyId(UUID id) {
        this.id = id;
    }

    /**
     * A null string gives null, but a non-null string that is not a valid UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public static CompanyId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static CompanyId fromUUID(UUID id) {
        if (id != null) {
            return new CompanyId(id);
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
        CompanyId companyId = (CompanyId) o;
        return Objects.equals(id, companyId.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same UUID that equals compares, so equal ids land in the same hash bucket.
        return Objects.hashCode(id);
    }
}
