/*
 * Checked exception raised when the token endpoint refuses a refresh with an OAuth error.
 */
package com.braredex.client.teya.connector;

public class RefreshTokenException extends Exception {
    public RefreshTokenException(String message) {
        super(message);
    }
}
