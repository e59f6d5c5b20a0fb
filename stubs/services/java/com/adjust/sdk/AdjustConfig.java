// Stand-in for the Adjust SDK configuration (not served here).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    private final String appToken;
    private final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    /**
     * The body is empty, whereas the real config stores the app secret.
     */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
    }

    public String getAppToken() {
        return appToken;
    }

    public String getEnvironment() {
        return environment;
    }
}
