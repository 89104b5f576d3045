/*
 * Wraps a UUID as a device id whose equality and hash code follow the UUID alone; equals also
 * compares classes, so a UserId or other wrapper holding the same UUID never equals it. toString
 * gives the UUID's canonical text, which fromString reads back.
 */
package com.braredex.client.settings.user;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

public class DeviceId {
    UUID id;

    private DeviceId(UUID id) {
        this.id = id;
    }

    /**
     * Only null is mapped to null; a malformed string is not caught, so UUID.fromString throws
     * IllegalArgumentException to the caller.
     */
    public static DeviceId fromString(String s) {
        if (s != null) {
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static DeviceId fromUUID(UUID id) {
        if (id != null) {
            return new DeviceId(id);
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
        DeviceId that = (DeviceId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
