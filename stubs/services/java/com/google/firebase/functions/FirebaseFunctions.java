// Stand-in for Firebase Cloud Functions (not served here): calls go to a server stand-in, by default the game's
// server (GameServer); a run or a test may install another.
package com.google.firebase.functions;

public class FirebaseFunctions {
    public interface Server {
        Object call(String name, Object data) throws Exception;
    }

    private static final FirebaseFunctions instance = new FirebaseFunctions();
    static volatile Server server = GameServer.getInstance();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    // With no server installed (null), every call fails as unreachable.
    public static void setServer(Server value) {
        server = value;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
