// Stand-in for the Chartboost SDK (not served here): keeps the data-use consent and notes lifecycle calls by name.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {
    public enum CBPIDataUseConsent { YES_BEHAVIORAL, NO_BEHAVIORAL }

    private static final List<String> lifecycleCalls = new ArrayList<>();
    private static CBPIDataUseConsent piDataUseConsent;

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        piDataUseConsent = consent;
    }

    public static CBPIDataUseConsent getPIDataUseConsent(Context context) {
        return piDataUseConsent;
    }

    public static void onStart(Activity activity) {
        lifecycleCalls.add("onStart");
    }

    public static void onStop(Activity activity) {
        lifecycleCalls.add("onStop");
    }

    public static void onResume(Activity activity) {
        lifecycleCalls.add("onResume");
    }

    public static void onPause(Activity activity) {
        lifecycleCalls.add("onPause");
    }

    public static void onDestroy(Activity activity) {
        lifecycleCalls.add("onDestroy");
    }

    // No interstitial is ever showing, so back is never consumed.
    public static boolean onBackPressed() {
        return false;
    }

    // The live list: a test may clear it.
    public static List<String> getLifecycleCalls() {
        return lifecycleCalls;
    }
}
