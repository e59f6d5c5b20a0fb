// Stand-in for the Google Sign-In API (not served here): reads the account from the sign-in screen's result intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignIn.ID);
        if (TextUtils.isEmpty(id)) {
            return new GoogleSignInResult(null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(GoogleSignIn.CODE));
        GoogleSignIn.remember(account);
        return new GoogleSignInResult(account);
    }
}
