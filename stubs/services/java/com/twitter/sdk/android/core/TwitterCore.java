// Stand-in for Twitter Kit's core (not served here): holds the session manager of the current app start.
package com.twitter.sdk.android.core;

public class TwitterCore {
    static TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    TwitterCore() {
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
