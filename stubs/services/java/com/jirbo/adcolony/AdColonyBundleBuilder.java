// Stand-in for the AdColony mediation extras builder (not served here): static setters kept until set again; build() copies them.
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    private static final Bundle extras = new Bundle();

    public static void setGdprConsentString(String consentString) {
        extras.putString("gdpr_consent_string", consentString);
    }

    public static void setGdprRequired(boolean required) {
        extras.putBoolean("gdpr_required", required);
    }

    public static void setUserId(String userId) {
        extras.putString("user_id", userId);
    }

    public static void setShowPrePopup(boolean showPrePopup) {
        extras.putBoolean("show_pre_popup", showPrePopup);
    }

    public static void setShowPostPopup(boolean showPostPopup) {
        extras.putBoolean("show_post_popup", showPostPopup);
    }

    public static Bundle build() {
        return new Bundle(extras);
    }
}
