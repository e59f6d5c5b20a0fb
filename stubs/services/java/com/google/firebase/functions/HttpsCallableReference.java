// Stand-in for a Firebase callable function reference (not served here): asks the installed server.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        FirebaseFunctions.Server server = FirebaseFunctions.server;
        if (server == null) {
            return Tasks.forException(new FirebaseException("UNAVAILABLE"));
        }
        try {
            return Tasks.forResult(new HttpsCallableResult(server.call(name, data)));
        } catch (Exception e) {
            // Failures become a plain FirebaseException, not the coded FirebaseFunctionsException
            // that Firebase gives.
            return Tasks.forException(new FirebaseException(e.getMessage() != null ? e.getMessage() : "INTERNAL", e));
        }
    }
}
