// Stand-in for Google sign-in: the stand-in screen asks name and e-mail.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.FormActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), FormActivity.class).putExtra("fields", new String[] {"name", "email"});
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra("name");
        String email = data == null ? null : data.getStringExtra("email");
        return new GoogleSignInResult(name == null || email == null ? null : new GoogleSignInAccount(name, email));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
