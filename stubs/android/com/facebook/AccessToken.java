// Stand-in for the Facebook SDK's AccessToken: the account entered in the LoginButton dialog.
package com.facebook;

import java.util.UUID;

public class AccessToken {
    private static AccessToken current;
    /**
     * Random here; the SDK's token string comes from Facebook's login.
     */
    private final String token = UUID.randomUUID().toString();
    final String name, email, userId;

    public AccessToken(String name, String email) {
        this.name = name;
        this.email = email;
        userId = Long.toString(UUID.nameUUIDFromBytes(email.toLowerCase().getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
