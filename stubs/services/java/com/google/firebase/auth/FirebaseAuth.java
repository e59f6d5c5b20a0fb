// Stand-in for Firebase Authentication (not served here): signs users in locally and keeps the current one.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static volatile boolean unreachable;
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    // Test hook: while set, every sign-in fails as when the auth server cannot be reached.
    public static void setUnreachable(boolean value) {
        unreachable = value;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInAnonymously() {
        // This stub always makes a new uid; Firebase returns the current anonymous user if one is
        // signed in.
        return signIn(UUID.randomUUID().toString());
    }

    // A Play Games credential names its user by the server auth code: same code, same uid.
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String code = credential == null ? null : credential.serverAuthCode;
        return signIn(code == null || code.isEmpty() ? null : UUID.nameUUIDFromBytes(("playgames:" + code).getBytes()).toString());
    }

    private Task<AuthResult> signIn(String uid) {
        if (unreachable) {
            return Tasks.forException(new FirebaseException("A network error has occurred."));
        }
        if (uid == null) {
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed or has expired."));
        }
        FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
