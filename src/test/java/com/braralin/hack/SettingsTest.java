/*
 * Opens SettingsActivity as native code does, through AndroidWrapper.settings with ids 7 and 8,
 * and works its PreferenceFragment by clicking preferences by key. The country set before opening
 * decides whether the consent screen exists. Tests cover how group switches and member switches
 * keep each other in step, navigation and titles, link intents, consent applied to running SDKs,
 * and the dismiss callback.
 */
package com.braralin.hack;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;

import com.braralin.cdoengine.Locale;
import com.braralin.memoryleak.GameTest;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static com.braralin.natives.HackStandIn.ShadowAndroidWrapper.calls;
import static java.util.Collections.frequency;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends GameTest {
    SettingsActivity settings;
    PreferenceFragment f;

    void open(String country) {
        // The country is set first: under US there is no consent entry, under FR there is.
        Locale.getInstance().setCountryCode(country);
        AndroidWrapper.settings(7, 8);
        settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The game activity starts settings by intent, and the test builds the activity from that
        // same intent.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    void click(String... keys) {
        for (String key : keys) {
            f.findPreference(key).performClick(f.getPreferenceScreen());
        }
        // Clicks may post work to the main looper, so it is run once after all the keys.
        shadowOf(getMainLooper()).idle();
    }

    boolean on(String key) {
        return ((SwitchPreference) f.findPreference(key)).isChecked();
    }

    @Test
    public void dismissReachesNativeOnceOnResume() {
        open("US");
        // Opening alone does not dismiss; the callback comes when the game activity resumes, and
        // only once across two resumes.
        assertFalse(calls.contains("SettingsDismiss[7, 8]"));
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(1, frequency(calls, "SettingsDismiss[7, 8]"));
    }

    @Test
    public void consentGroups() {
        open("FR");
        // Turning the advertising group off turns each of its ten networks off.
        click("global_advertising_consent");
        for (String k : "admob adcolony applovin chartboost facebookads ironsource mopub tapjoy unityads vungle".split(" ")) {
            assertFalse(k, on(k + "_consent"));
        }
        // Turning one member off clears its group without touching the other members; turning it
        // back on restores the group once every member is on again.
        click("twitter_consent");
        assertFalse(on("global_socialnetworks_consent"));
        assertTrue(on("facebook_consent"));
        click("twitter_consent");
        assertTrue(on("global_socialnetworks_consent"));
        // The analytics group is turned off, then firebase on; the group stays off until
        // crashlytics is on too.
        click("global_analytics_consent", "firebase_consent");
        assertFalse(on("global_analytics_consent"));
        click("crashlytics_consent");
        assertTrue(on("global_analytics_consent"));
        click("global_advertising_consent");
        // Turning the group back on turns its members back on.
        assertTrue(on("vungle_consent") && on("admob_consent"));
    }

    @Test
    public void consentGroupsWithSwitchesLeftOut() {
        open("FR");
        PreferenceGroup consent = (PreferenceGroup) f.findPreference("consent");
        // With the analytics group and vungle removed, firebase still toggles alone, and the
        // advertising group still reaches admob. The group returns once the nine remaining members
        // are on.
        consent.removePreference(f.findPreference("global_analytics_consent"));
        consent.removePreference(f.findPreference("vungle_consent"));
        click("firebase_consent", "global_advertising_consent");
        assertFalse(on("firebase_consent") || on("admob_consent"));
        click("admob_consent", "adcolony_consent", "applovin_consent", "chartboost_consent", "facebookads_consent",
                "ironsource_consent", "mopub_consent", "tapjoy_consent", "unityads_consent");
        assertTrue(on("global_advertising_consent"));
    }

    @Test
    public void screensAndTitles() {
        open("US");
        assertNotNull(f.findPreference("contact"));
        // US has no consent screen, and the root screen's title is About.
        assertNull(f.findPreference("consent"));
        assertEquals("About", settings.getTitle());
        open("FR");
        click("consent");
        // Clicking the consent screen replaces the fragment, so it is looked up again.
        f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("consent", f.getPreferenceScreen().getKey());
        assertEquals("Privacy and consent", settings.getTitle());
    }

    @Test
    public void linkPlaceholders() {
        open("US");
        click("contact");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The contact mail subject carries the app name and version, with the space
        // percent-encoded.
        assertEquals("mailto:support@studio.example?subject=[Silly%20Memory%20(v1.0)]", mail.getDataString());
        Preference contact = f.findPreference("contact");
        // A link set on the preference is passed on unchanged, including a part that is already
        // percent-encoded.
        for (String link : new String[]{"https://studio.example/a?b=%24{c}", "mailto:support@studio.example"}) {
            contact.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            click("contact");
            assertEquals(link, shadowOf(settings).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void consentAppliedWhileRunning() {
        open("FR");
        // Turning analytics and facebook off disables Firebase collection, Crashlytics, and
        // Facebook auto-logging with advertiser id; a second click restores all three.
        click("global_analytics_consent", "facebook_consent");
        assertFalse(FirebaseApp.getInstance().isDataCollectionDefaultEnabled());
        assertNull(Crashlytics.getInstance());
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled() || FacebookSdk.getAdvertiserIDCollectionEnabled());
        click("global_analytics_consent", "facebook_consent");
        assertTrue(FirebaseApp.getInstance().isDataCollectionDefaultEnabled());
        assertNotNull(Crashlytics.getInstance());
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled() && FacebookSdk.getAdvertiserIDCollectionEnabled());
    }
}
