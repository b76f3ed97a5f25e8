// Stand-in for the Facebook SDK's access token: the signed-in account's token, kept in memory.
package com.facebook;

import java.util.Date;

/**
 * A token for one signed-in account. The current token is the one the last sign-in made.
 */
public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final String email;
    private final Date expires;

    public AccessToken(String token, String userId, String email, Date expires) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Sets the signed-in token; null signs out.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The email of the account the token was issued for (null when the account has none).
     */
    public String getEmail() {
        return email;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
