// Stand-in for the AdMob mediation adapter (not served here): only used as a network extras key.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
