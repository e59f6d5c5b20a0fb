// Stand-in for the AppLovin SDK (not served here): counts initializations.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static int initializeCount;

    public static void initializeSdk(Context context) {
        initializeCount++;
    }

    public static int getInitializeCount() {
        return initializeCount;
    }
}
