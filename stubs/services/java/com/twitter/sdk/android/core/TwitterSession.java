// Stand-in for a Twitter Kit user session (not served here).
package com.twitter.sdk.android.core;

import java.io.Serializable;

public class TwitterSession implements Serializable {
    private final String userName;

    public TwitterSession(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
