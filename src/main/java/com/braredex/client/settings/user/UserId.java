/*
 * Holds a user's UUID as its own type. The private constructor is reached only through the two
 * factories, which turn a null argument into a null result, so every instance they build starts
 * with a non-null UUID.
 */
package com.braredex.client.settings.user;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

public class UserId {
    UUID id;

    private UserId(UUID id) {
        this.id = id;
    }

    public static UserId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static UserId fromUUID(UUID id) {
        if (id != null) {
            return new UserId(id);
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
        // The class test keeps a UserId from equalling a DeviceId or other id type that wraps the
        // same UUID.
        if (o == null || getClass() != o.getClass()) return false;
        UserId that = (UserId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
