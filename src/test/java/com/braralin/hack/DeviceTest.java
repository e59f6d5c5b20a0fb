/*
 * Exercises the device-facing static helpers of AndroidWrapper inside the running activity from
 * GameTest. These cover URL and share intents, app lookup and launch, haptic patterns, the review
 * dialog with its star buttons and the rules for asking again, the terms flag, version comparison,
 * push-permission status, deep links, time zone and app version. Each call is followed by settle()
 * before checking, and the intents it started are then taken one by one from the activity's queue.
 * Native callbacks are read through last(), and deep-link data through the recorded queries and
 * notifications.
 */
package com.braralin.hack;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.braralin.cdoengine.SurfaceView;
import com.braralin.memoryleak.GameTest;
import com.braralin.memoryleak.MemoryLeakActivity;
import com.braralin.start.Start;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVibrator;

import static com.braralin.hack.AndroidWrapper.*;
import static com.braralin.natives.HackStandIn.ShadowDeepLinkManager.notifications;
import static com.braralin.natives.HackStandIn.ShadowDeepLinkManager.queries;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends GameTest {
    /**
     * Takes the next intent the activity started, or null when none is left, so each call consumes
     * one.
     */
    Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A null code shares the app and any other code shares a gift. Both wrap the share intent in a
     * chooser, so this checks the chooser and returns the intent inside it.
     */
    Intent shared(String code) {
        if (code == null) shareApplication(); else shareGift(code);
        settle();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void openUrlAndShare() {
        openURL("https://studio.example/x");
        settle();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://studio.example/x", view.getDataString());
        Intent app = shared(null), gift = shared("G1");
        assertEquals("Play Silly Memory with me: https://studio.example/memoryleak", app.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(DeepLinkManager.getInstance().getShareHtmlText(null), app.getStringExtra(Intent.EXTRA_HTML_TEXT));
        // The gift share appends the code to the link as a giftcode query.
        assertTrue(gift.getStringExtra(Intent.EXTRA_TEXT).endsWith("?giftcode=G1"));
        assertEquals(DeepLinkManager.getInstance().getShareHtmlText("G1"), gift.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }

    @Test
    public void installedApps() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (String id : new String[]{"on.app", "off.app"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = id;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = id;
            // Only the package whose id starts with "on" is enabled, giving one enabled, one
            // disabled and one absent package to test against.
            info.applicationInfo.enabled = id.startsWith("on");
            pm.installPackage(info);
        }
        ComponentName main = new ComponentName("on.app", "on.app.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter lets the package manager find a main activity for the enabled
        // package.
        pm.addIntentFilterForActivity(main, filter);
        assertTrue(isAppInstalled("on.app"));
        // A disabled package counts as not installed, just as an absent one does.
        assertFalse(isAppInstalled("off.app") || isAppInstalled("no.app"));
        // Opening the disabled app starts nothing, so after the one launch of the enabled app the
        // queue is empty.
        openApp("off.app");
        openApp("on.app");
        settle();
        assertEquals(main, next().getComponent());
        assertNull(next());
    }

    @Test
    public void haptics() {
        initHaptics();
        ShadowVibrator v = shadowOf((Vibrator) activity.getSystemService(Vibrator.class));
        hapticTriggerNotification(HAPTIC_SUCCESS);
        hapticTriggerImpact();
        // Nothing vibrates before the haptic feedback setting is on, and neither HAPTIC_NONE nor
        // the unknown type 9 vibrates after it.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        hapticTriggerNotification(HAPTIC_NONE);
        hapticTriggerNotification(9);
        assertFalse(v.isVibrating());
        long[][] patterns = {{0, 20, 100, 20}, {0, 20, 100, 20, 100, 20}, {0, 20, 100, 200}};
        // Notification types 1 to 3 map to the patterns in order. Type 2 adds a third 20 ms pulse
        // and type 3 makes the second pulse 200 ms, and an impact is one 20 ms vibration.
        for (int type = 1; type <= 3; type++) {
            hapticTriggerNotification(type);
            assertArrayEquals(patterns[type - 1], v.getPattern());
        }
        hapticTriggerImpact();
        assertEquals(20, v.getMilliseconds());
    }

    /**
     * Opens the review dialog, picks the given star button and confirms.
     */
    void rate(int star) {
        askForReview();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(star).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void askForReviewDialog() {
        askForReview();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirm stays disabled until a star is picked.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.findViewById(R.id.vote_one).performClick();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        int[] drawn = new int[5];
        int[] ids = {R.id.vote_zero, R.id.vote_one, R.id.vote_two, R.id.vote_three, R.id.vote_four};
        for (int i = 0; i < 5; i++) {
            drawn[i] = shadowOf(((ImageView) dialog.findViewById(ids[i])).getDrawable()).getCreatedFromResId();
        }
        int s = R.drawable.star, e = R.drawable.star_empty;
        // Picking vote_one fills stars zero and one, so every star up to the chosen one shows the
        // full drawable and the rest show the empty one.
        assertArrayEquals(new int[]{s, s, e, e, e}, drawn);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent mail = next();
        // A rating of vote_one leads to a support mail rather than the store.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support@studio.example?subject=[Silly%20Memory%20(v1.0)]&body="));
    }

    @Test
    public void reviewRules() {
        rate(R.id.vote_two);
        // A rating of vote_two opens the store page.
        assertEquals("market://details?id=YOUR_APPLICATION_ID", next().getDataString());
        Object shown = ShadowAlertDialog.getLatestAlertDialog();
        askForReview();
        settle();
        // After a rating, asking again shows no new dialog, because the latest dialog is still the
        // same object.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        // Setting the stored version back to an older one makes the dialog appear again, and a
        // vote_zero rating then leads to mail.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ASK_FOR_REVIEW_VERSION", "0.9").commit();
        rate(R.id.vote_zero);
        assertTrue(next().getDataString().startsWith("mailto:"));
    }

    @Test
    public void terms() {
        assertTrue(shouldShowTerms());
        agreeToTerms();
        assertFalse(shouldShowTerms());
    }

    @Test
    public void compareVersionsRules() {
        assertEquals(0, compareVersions("1.0.2", "1.0.2"));
        assertEquals(-1, compareVersions("1.0", "1.0.1"));
        assertEquals(1, compareVersions("1.0.1", "1.0"));
        assertEquals(1, compareVersions("2.0", "1.5"));
        // Components are compared as numbers, so 9 is less than 10 even though "9" sorts after
        // "10" as text. A missing component makes the shorter version the smaller one.
        assertEquals(-1, compareVersions("1.9.9", "1.10.0"));
    }

    @Test
    public void pushNotificationStatus() {
        // The status reported back for request 5 is 0 before push is initialised, 1 after
        // initialisation and 2 after it is disallowed.
        getPushNotificationStatus(5);
        assertEquals("GetPushNotificationStatusCallback[5, 0]", last());
        initPushNotification();
        settle();
        getPushNotificationStatus(5);
        assertEquals("GetPushNotificationStatusCallback[5, 1]", last());
        disallowPushNotification();
        settle();
        getPushNotificationStatus(5);
        assertEquals("GetPushNotificationStatusCallback[5, 2]", last());
    }

    /** The link the game shares, as the package manager resolves it through the manifest. */
    Intent link(String code) {
        // Builds the browsable view intent for the shared URL. It checks that the manifest routes
        // it to MemoryLeakActivity, then makes the intent explicit so the controller can deliver
        // it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(DeepLinkManager.getInstance().getShareUrl(code)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo info = activity.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(MemoryLeakActivity.class.getName(), info.name);
        return link.setClassName(info.packageName, info.name);
    }

    @Test
    public void deepLinkAtStart() throws Exception {
        MemoryLeakActivity other = Robolectric.buildActivity(MemoryLeakActivity.class, link("A")).setup().get();
        Start.waitFor(() -> other.getRootView() != null);
        ((SurfaceView) other.getRootView()).getRenderer().onDrawFrame(Start.GL);
        assertEquals(List.of("giftcode=A"), queries);
    }

    @Test
    public void deepLinkOnNewIntent() {
        // The link's query reaches the native side as "giftcode=B", without the referrer extra.
        controller.newIntent(link("B").putExtra("referrer", "X"));
        // An intent carrying only extras becomes a notification holding just giftcode and
        // referrer, and the other extra is dropped.
        controller.newIntent(new Intent().putExtra("giftcode", "G").putExtra("referrer", "R").putExtra("other", "o"));
        // A link without a code adds neither a query nor a notification.
        controller.newIntent(link(null).putExtra("other", "o"));
        settle();
        assertEquals(List.of("giftcode=B"), queries);
        assertEquals(List.of(Map.of("giftcode", "G", "referrer", "R")), notifications);
    }

    @Test
    public void timeZoneAndVersion() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            // The offset is given in whole hours cut toward zero, so +5:30 gives 5 and -3:30 gives
            // -3. The default zone is restored in finally so other tests keep it.
            assertEquals(5, getUTCTimeZone());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals(-3, getUTCTimeZone());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("1.0", getAppVersion());
    }
}
