// Stand-in for Twitter Kit's entry point (not served here): initialize starts a fresh, logged-out TwitterCore.
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
        TwitterCore.instance = new TwitterCore();
    }
}
