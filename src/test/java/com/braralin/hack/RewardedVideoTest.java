/*
 * Exercises rewarded video through AndroidWrapper.adMobLoadRewardedVideo and checks the
 * AdMobNotify callbacks recorded for native code. It uses the single RewardedVideoAd instance,
 * whose next load can be made to fail, hang, or close before the reward. load() clears the
 * recorded calls, requests placement 0 with ids 1 to 5, and settles. Timing cases advance the main
 * looper's clock by hand to cross the ten-second limit. The consent case turns per-network
 * preferences off one at a time and reads each network's consent setting back.
 */
package com.braralin.hack;

import com.braralin.memoryleak.GameTest;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.jirbo.adcolony.AdColonyAdapter;
import com.unity3d.ads.metadata.MetaData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static android.preference.PreferenceManager.getDefaultSharedPreferences;
import static com.applovin.sdk.AppLovinPrivacySettings.hasUserConsent;
import static com.braralin.natives.HackStandIn.ShadowAndroidWrapper.calls;
import static com.chartboost.sdk.Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL;
import static com.chartboost.sdk.Chartboost.getPIDataUseConsent;
import static com.vungle.mediation.VungleConsent.getCurrentVungleConsent;
import static com.vungle.warren.Vungle.Consent.OPTED_IN;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RewardedVideoTest extends GameTest {
    /**
     * This is the same instance GameTest resets before each test, so its counters start at zero.
     */
    final RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(null);
    /**
     * STOP is left open, so each test appends the message, or null, and the closing bracket.
     */
    static final String LOAD = "AdMobNotifyLoad[1, 2, 5]", STOP = "AdMobNotifyStop[1, 4, 5, ";

    @Before
    public void surface() {
        startGame();
    }

    List<String> load() {
        calls.clear();
        AndroidWrapper.adMobLoadRewardedVideo(0, 1, 2, 3, 4, 5);
        return settle();
    }

    static void same(List<String> expected, List<String> actual) {
        // Order is ignored; comparing the sizes as well keeps a missing or extra call from
        // passing.
        assertEquals(new HashSet<>(expected), new HashSet<>(actual));
        assertEquals(expected.size(), actual.size());
    }

    void idle(long ms) {
        // Advances the main looper's clock, running delayed posts that fall due within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void eachPlacementLoadsShowsRewardsAndCloses() {
        String[] ids = {"YOUR_ADMOB_CONTINUE_AD_UNIT_ID", "YOUR_ADMOB_JELLY_GAUGE_AD_UNIT_ID", "YOUR_ADMOB_SHOP_ITEM_AD_UNIT_ID"};
        // Placement p selects its own ad unit. The show count grows by one on each pass because
        // every successful load is shown.
        for (int p = 0; p < 3; p++) {
            calls.clear();
            AndroidWrapper.adMobLoadRewardedVideo(p, 1, 2, 3, 4, 5);
            // A full cycle records a load, a success and a stop with a null message.
            same(asList(LOAD, "AdMobNotifySuccess[1, 3, 5]", STOP + "null]"), settle());
            assertEquals(ids[p], ad.getAdUnitId());
            assertEquals(p + 1, ad.getShowCount());
        }
    }

    @Test
    public void closeBeforeRewardStopsWithTheMessage() {
        ad.closeNextShowBeforeReward();
        same(asList(LOAD, STOP + "PopUp_RewardedVideoCloseBeforeRewardMsg]"), load());
    }

    @Test
    public void failedLoadStopsWithTheReason() {
        String[] reasons = {"Internal error.", "The ad request is invalid.",
                "There was an error loading data from the network.",
                "The ad request was successful, but no ad was returned.", "Unknown error: 7."};
        for (int code : new int[]{0, 1, 2, 3, 7}) {
            ad.failNextLoad(code);
            // Codes above 3 map to a generic text that includes the code, so 7 uses the fifth
            // reason.
            assertEquals(asList(STOP + reasons[Math.min(code, 4)] + "]"), load());
        }
        // A failed load never shows the ad.
        assertEquals(0, ad.getShowCount());
    }

    @Test
    public void secondRequestWhilePendingIsRefusedWithItsOwnStop() {
        ad.hangNextLoad();
        // A hung load records nothing yet.
        assertTrue(load().isEmpty());
        AndroidWrapper.adMobLoadRewardedVideo(1, 6, 7, 8, 9, 10);
        // The second request is refused with its own ids 6, 9 and 10, and no second load is
        // started.
        assertEquals(asList("AdMobNotifyStop[6, 9, 10, PopUp_RewardedVideoPendingRequestMsg]"), settle());
        assertEquals(1, ad.getLoadCount());
    }

    @Test
    public void noAnswerIn10sStopsThenALateLoadIsDroppedAndTheManagerIsFree() {
        ad.hangNextLoad();
        load();
        // 9999 ms is just under the limit; the next millisecond reaches 10 s and records the
        // timeout stop.
        idle(9999);
        assertTrue(settle().isEmpty());
        idle(1);
        assertEquals(asList(STOP + "PopUp_RewardedVideoTimeoutMsg]"), settle());
        calls.clear();
        // A load that answers after the timeout is dropped without showing, and a fresh load
        // records its three calls again.
        ad.getRewardedVideoAdListener().onRewardedVideoAdLoaded();
        assertTrue(settle().isEmpty());
        assertEquals(0, ad.getShowCount());
        assertEquals(3, load().size());
    }

    @Test
    public void staleTimeoutOfAFailedLoadLeavesTheNextRequestAlone() {
        ad.failNextLoad(3);
        load();
        // The failed load ran at 0 s and the hung one starts at 5 s. At 10 s, when the first timer
        // would be due, nothing may be recorded; the stop comes at 15 s, ten seconds after the
        // second request.
        idle(5000);
        ad.hangNextLoad();
        load();
        idle(5000);
        assertTrue(settle().isEmpty());
        idle(5000);
        assertEquals(asList(STOP + "PopUp_RewardedVideoTimeoutMsg]"), settle());
    }

    @Test
    public void eachNetworkGetsItsOwnConsentDefaultingToOn() {
        String[] keys = {"admob", "adcolony", "applovin", "chartboost", "ironsource", "tapjoy", "unityads", "vungle"};
        // Pass -1 keeps every default. Each later pass turns one network off and removes the
        // previous network's key, so exactly one consent reads false.
        for (int off = -1; off < keys.length; off++) {
            if (off >= 0) getDefaultSharedPreferences(activity).edit().remove(off > 0 ? keys[off - 1] + "_consent" : "")
                    .putBoolean(keys[off] + "_consent", false).commit();
            load();
            AdRequest r = ad.getLastRequest();
            // Reads each network's consent in the keys' order: AdMob as npa "0", AdColony and
            // Tapjoy as "1", the others through their own getters.
            List<Object> on = new ArrayList<>(asList(
                    "0".equals(r.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa")),
                    "1".equals(r.getNetworkExtrasBundle(AdColonyAdapter.class).getString("gdpr_consent_string")),
                    hasUserConsent(null), getPIDataUseConsent(null) == YES_BEHAVIORAL,
                    com.ironsource.mediationsdk.IronSource.getConsent(), "1".equals(com.tapjoy.Tapjoy.getUserConsent()),
                    MetaData.getCommittedValues().get("gdpr.consent"), getCurrentVungleConsent() == OPTED_IN));
            List<Object> expected = new ArrayList<>(asList(true, true, true, true, true, true, true, true));
            if (off >= 0) expected.set(off, false);
            // The failure message names the network turned off, or admob for the all-on pass.
            assertEquals(keys[Math.max(off, 0)], expected, on);
        }
    }

    @Test
    public void activityResumePauseAndDestroyReachTheAd() {
        // Pause, resume and destroy of the activity each reach the ad exactly once.
        controller.pause();
        assertEquals(1, ad.getPauseCount());
        controller.resume();
        assertEquals(1, ad.getResumeCount());
        controller.pause().stop().destroy();
        assertEquals(1, ad.getDestroyCount());
    }
}
