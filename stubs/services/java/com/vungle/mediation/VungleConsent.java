// Stand-in for Vungle mediation consent (not served here): keeps the consent status and message version.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    private static Vungle.Consent currentVungleConsent;
    private static String consentMessageVersion;

    public static void updateConsentStatus(Vungle.Consent consent, String consentMessageVersion) {
        currentVungleConsent = consent;
        VungleConsent.consentMessageVersion = consentMessageVersion;
    }

    public static Vungle.Consent getCurrentVungleConsent() {
        return currentVungleConsent;
    }

    public static String getCurrentVungleConsentMessageVersion() {
        return consentMessageVersion;
    }
}
