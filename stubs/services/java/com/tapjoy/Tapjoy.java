// Stand-in for the Tapjoy SDK (not served here): keeps the user consent string.
package com.tapjoy;

public class Tapjoy {
    private static String userConsent;

    public static void setUserConsent(String userConsent) {
        Tapjoy.userConsent = userConsent;
    }

    public static String getUserConsent() {
        return userConsent;
    }
}
