// Stand-in for the AdColony SDK (not served here): keeps the app id and zone ids it was configured with.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {
    private static String appId;
    private static String[] zoneIds;

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        AdColony.appId = appId;
        AdColony.zoneIds = zoneIds;
        return true;
    }

    public static String getAppId() {
        return appId;
    }

    public static String[] getZoneIds() {
        return zoneIds;
    }
}
