/*
 * Immutable access token with its type and an expiry time in epoch milliseconds.
 */
package com.braredex.client.sumup.auth;

public class Token {
    private final String token;
    private final String type;
    private final long validTo;

    public Token(String token, String type, long validTo) {
        this.token = token;
        this.type = type;
        this.validTo = validTo;
    }

    public String getToken() {
        return token;
    }

    public long getValidTo() {
        return validTo;
    }

    public String getType() {
        return type;
    }

    /**
     * Turns a lifetime in seconds into an expiry 60 s early: 3600 gives now + 3,600,000 − 60,000
     * ms, about 59 minutes ahead.
     */
    public static long countValidTo(long expires) {
        return System.currentTimeMillis() + expires*1000 - 60*1000;
    }
}
