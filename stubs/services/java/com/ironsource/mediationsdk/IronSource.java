// Stand-in for the ironSource SDK (not served here): keeps the consent and notes lifecycle calls by name.
package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class IronSource {
    private static final List<String> lifecycleCalls = new ArrayList<>();
    private static boolean consent;

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static boolean getConsent() {
        return consent;
    }

    public static void onResume(Activity activity) {
        lifecycleCalls.add("onResume");
    }

    public static void onPause(Activity activity) {
        lifecycleCalls.add("onPause");
    }

    // The live list: a test may clear it.
    public static List<String> getLifecycleCalls() {
        return lifecycleCalls;
    }
}
