/*
 * Typed identifier for a cash record that holds one UUID; the private constructor leaves the two
 * factories as the only way to build one, and both turn null into null. Equality and hash follow
 * the UUID. This class is not Serializable.
 */
package com.braredex.client.cash;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

public class CashRecordId {
    UUID id;

    private CashRecordId(UUID id) {
        this.id = id;
    }

    public static CashRecordId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static CashRecordId fromUUID(UUID id) {
        if (id != null) {
            return new CashRecordId(id);
        } else {
            return null;
        }
    }

    public UUID getId() {
        return id;
    }

    @Override
    public String toString() {
        // A factory-built instance never holds a null UUID, so this always gives the hyphenated
        // 36-character UUID form.
        return id.toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CashRecordId that = (CashRecordId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
