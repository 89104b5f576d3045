/*
 * Lists the remote cash register states and turns them into strings by enum name, for both the API
 * and storage. fromApiValue returns null for null or unknown text, while fromDbValue lets valueOf
 * throw.
 */
package com.braredex.client.remoteCashRegister;

public enum RemoteCashRegisterState {
    waiting,
    processing,
    finished,
    cancelled,
    error;

    public static RemoteCashRegisterState fromApiValue(String value) {
        try {
            return RemoteCashRegisterState.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
        }
        return null;
    }

    public String toApiValue() {
        return name();
    }

    public String toDbValue() {
        return name();
    }

    public static RemoteCashRegisterState fromDbValue(String value) {
        return RemoteCashRegisterState.valueOf(value);
    }
}
