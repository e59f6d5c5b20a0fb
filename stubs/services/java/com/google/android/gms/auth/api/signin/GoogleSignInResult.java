// Stand-in for a Google Sign-In result (not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    // The result intent the sign-in screen returns when the user signs in with this account.
    public static Intent newResultIntent(String accountId, String serverAuthCode) {
        return new Intent().putExtra(GoogleSignIn.ID, accountId).putExtra(GoogleSignIn.CODE, serverAuthCode);
    }
}
