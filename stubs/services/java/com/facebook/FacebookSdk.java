// Stand-in for the Facebook SDK settings (not served here): keeps the two consent flags.
package com.facebook;

public final class FacebookSdk {
    private static boolean autoLogAppEvents = true;
    private static boolean advertiserIdCollection = true;

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEvents = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEvents;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollection = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIdCollection;
    }
}
