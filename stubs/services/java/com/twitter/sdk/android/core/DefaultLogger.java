// Stand-in for Twitter Kit's logger (not served here).
package com.twitter.sdk.android.core;

public class DefaultLogger {
    public DefaultLogger(int logLevel) {
    }
}
