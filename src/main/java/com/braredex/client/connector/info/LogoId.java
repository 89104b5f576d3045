/*
 * Typed logo identifier around a single UUID, built only by the factories, which return null for
 * null input. Two instances are equal exactly when their UUIDs are. The text form from toString is
 * the UUID text, so fromString(id.toString()) gives an equal id.
 */
package com.braredex.client.connector.info;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

public class LogoId {
    UUID id;

    private LogoId(UUID id) {
        this.id = id;
    }

    public static LogoId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static LogoId fromUUID(UUID id) {
        if (id != null) {
            return new LogoId(id);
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
        // Only another LogoId can be equal, because an object of any other class fails the
        // getClass test even if it holds the same UUID.
        if (o == null || getClass() != o.getClass()) return false;
        LogoId that = (LogoId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
