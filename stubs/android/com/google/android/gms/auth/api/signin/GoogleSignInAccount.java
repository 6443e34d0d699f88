// Stand-in for Google sign-in's GoogleSignInAccount: the entered name and e-mail, no photo or id token.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.UUID;

public class GoogleSignInAccount {
    private final String name, email;

    GoogleSignInAccount(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return Long.toString(UUID.nameUUIDFromBytes(email.toLowerCase().getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
    }

    public String getDisplayName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getIdToken() {
        return null;
    }
}
