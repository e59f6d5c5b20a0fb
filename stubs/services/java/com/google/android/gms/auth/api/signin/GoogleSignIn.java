// Stand-in for Google Sign-In (not served here): the last signed-in account is kept in the app's SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    static final String ID = "account_id";
    static final String CODE = "server_auth_code";
    private static volatile Context appContext;

    /**
     * Ignores the options, unlike Google Sign-In, which requests what they ask for.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(ID, null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString(CODE, null));
    }

    // Makes the account the last signed-in one, in the app of the last getClient call.
    static void remember(GoogleSignInAccount account) {
        if (appContext != null) {
            prefs(appContext).edit().putString(ID, account.getId()).putString(CODE, account.getServerAuthCode()).commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
