// Stand-in for a Firebase Authentication credential (not served here): carries a Play Games server auth code.
package com.google.firebase.auth;

public class AuthCredential {
    final String serverAuthCode;

    AuthCredential(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }
}
