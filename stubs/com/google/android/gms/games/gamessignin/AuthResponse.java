/*
 * Stand-in for Google Play Games v2 sign-in: the answer to requestServerSideAccess.
 */
package com.google.android.gms.games.gamessignin;

public class AuthResponse {
    private final String authCode;

    public AuthResponse(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
