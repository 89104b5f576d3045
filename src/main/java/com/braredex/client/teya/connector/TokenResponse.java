package com.braredex.client.teya.connector;

/**
 * Tokens from the OAuth token endpoint. The refresh token, scope and token type are null when
 * absent; expiresIn is the access token's lifetime in seconds.
 */
public class TokenResponse {
    private final String accessToken;
    private final String refreshToken;
    private final int expiresIn;
    private final String scope;
    private final String tokenType;

    public TokenResponse(String accessToken, String refreshToken, int expiresIn, String scope, String tokenType) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.scope = scope;
        this.tokenType = tokenType;
    }

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public int getExpiresIn() { return expiresIn; }
}
