/*
 * Typed wrapper around a UUID for a remote order payment; the static factories are the only way to
 * build one and turn null input into a null result.
 */
package com.braredex.client.kiosk;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

public class RemoteOrderPaymentId {
    UUID id;

    private RemoteOrderPaymentId(UUID id) {
        this.id = id;
    }

    /**
     * Malformed text throws IllegalArgumentException; toString output parses back to an equal id.
     */
    public static RemoteOrderPaymentId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static RemoteOrderPaymentId fromUUID(UUID id) {
        if (id != null) {
            return new RemoteOrderPaymentId(id);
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
        // Exact class match keeps other id types with the same UUID unequal.
        if (o == null || getClass() != o.getClass()) return false;
        RemoteOrderPaymentId that = (RemoteOrderPaymentId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
