// Stand-in for Google sign-in: the stand-in screen asks name and e-mail.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.FormActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), FormActivity.class).putExtra("fields", new String[] {"name", "email"});
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(data == null ? null
                : new GoogleSignInAccount(data.getStringExtra("name"), data.getStringExtra("email")));
    }

    /**
     * Does nothing; Google's signOut clears the signed-in account.
     */
    public void signOut(GoogleApiClient client) {
    }
}
