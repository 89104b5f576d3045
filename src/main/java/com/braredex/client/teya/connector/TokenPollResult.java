/*
 * Outcome of one token poll: either a token, or a poll error with its description. The private
 * constructor forces creation through the two factories, so a success carries null error fields
 * and an error carries a null token.
 */
package com.braredex.client.teya.connector;

public class TokenPollResult {
    private final boolean success;
    private final TokenResponse token;
    private final TeyaPollError error;
    private final String errorDescription;

    private TokenPollResult(boolean success,
                            TokenResponse token,
                            TeyaPollError error,
                            String errorDescription) {
        this.success = success;
        this.token = token;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public static TokenPollResult success(TokenResponse token) {
        return new TokenPollResult(true, token, null, null);
    }

    public static TokenPollResult error(TeyaPollError error, String errorDescription) {
        return new TokenPollResult(false, null, error, errorDescription);
    }

    /**
     * Check this before reading the other getters, because getToken is null for errors and
     * getError is null for successes.
     */
    public boolean isSuccess() {
        return success;
    }

    public TokenResponse getToken() {
        return token;
    }

    public TeyaPollError getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
