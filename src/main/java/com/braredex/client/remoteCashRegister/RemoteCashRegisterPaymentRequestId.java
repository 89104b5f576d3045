/*
 * Names a remote cash register payment request by its UUID; either factory gives null for null
 * input, and this type, unlike ReceiptId, does not implement Serializable.
 */
package com.braredex.client.remoteCashRegister;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

public class RemoteCashRegisterPaymentRequestId {
    UUID id;

    private RemoteCashRegisterPaymentRequestId(UUID id) {
        this.id = id;
    }

    public static RemoteCashRegisterPaymentRequestId fromString(String s) {
        if (s != null) {
            // Text that is not a UUID throws IllegalArgumentException instead of giving null.
            UUID id = UUID.fromString(s);
            return fromUUID(id);
        } else {
            return null;
        }
    }

    public static RemoteCashRegisterPaymentRequestId fromUUID(UUID id) {
        if (id != null) {
            return new RemoteCashRegisterPaymentRequestId(id);
        } else {
            return null;
        }
    }

    public UUID getId() {
        return id;
    }

    @Override
    public String toString() {
        // The canonical UUID string round-trips through fromString to an equal id.
        return id.toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        RemoteCashRegisterPaymentRequestId that = (RemoteCashRegisterPaymentRequestId) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashing the UUID alone keeps hashCode consistent with equals.
        return Objects.hashCode(id);
    }
}
