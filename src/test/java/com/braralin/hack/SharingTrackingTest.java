/*
 * Checks event tracking, Facebook and Twitter sharing, and SDK set-up at application start, each
 * driven through AndroidWrapper calls and the native callbacks they record. Sharing tests start an
 * activity for a result or a composer, then feed results or broadcasts back and settle to read the
 * callback. The Twitter image path turns a pixel buffer into a bitmap, waits for storage
 * permission, stores the bitmap in the media store and attaches its URI. Private static fields are
 * read or cleared by reflection where the public API does not expose the state.
 */
package com.braralin.hack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.braralin.memoryleak.GameTest;
import com.braralin.start.Start;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static android.preference.PreferenceManager.getDefaultSharedPreferences;
import static com.braralin.natives.HackStandIn.ShadowAndroidWrapper.calls;
import static com.twitter.sdk.android.tweetcomposer.ComposerActivity.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SharingTrackingTest extends GameTest {
    ShadowActivity shadow() {
        return shadowOf(activity);
    }

    /**
     * Reads a static field, so null is passed to Field.get.
     */
    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    void twitter(ByteBuffer image) {
        calls.clear();
        // Callbacks from this share carry some of the ids 1 to 5 given last, e.g. 1, 3 and 2 on
        // success.
        AndroidWrapper.shareToTwitter("Hi", image, 2, 1, "u", 1, 2, 3, 4, 5);
        settle();
    }

    Intent composer() {
        Intent composer = shadow().getNextStartedActivity();
        assertEquals(ComposerActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("Hi", composer.getStringExtra(EXTRA_TEXT));
        // The composer carries the logged-in session, and ann is the user name the tests log in
        // with.
        assertEquals("ann", ((TwitterSession) composer.getSerializableExtra(EXTRA_SESSION)).getUserName());
        return composer;
    }

    @Test
    public void trackEventGoesToAdjustAndFacebookByType() {
        AppEventsLogger.getLoggedEvents().clear();
        // Type 0 carries revenue and currency; types 1 to 5 carry none.
        AndroidWrapper.trackEvent(0, 1.99, "EUR");
        for (int type = 1; type <= 5; type++) AndroidWrapper.trackEvent(type, 0, null);
        settle();
        List<String> adjust = new ArrayList<>(), facebook = new ArrayList<>();
        for (AdjustEvent e : Adjust.getTrackedEvents()) adjust.add(e.getEventToken() + " " + e.getRevenue() + " " + e.getCurrency());
        for (AppEventsLogger.LoggedEvent e : AppEventsLogger.getLoggedEvents()) {
            // TreeMap sorts the parameters so their string form is stable.
            TreeMap<String, Object> map = new TreeMap<>();
            for (String key : e.parameters.keySet()) map.put(key, e.parameters.get(key));
            facebook.add(e.name + map);
        }
        // Adjust records the purchase with its revenue plus four events without revenue. Facebook
        // records four events and never the purchase, and tags all but the ad click with the app's
        // name, version and success 1.
        assertEquals(asList("YOUR_ADJUST_TOKEN_IN_APP_PURCHASE 1.99 EUR", "YOUR_ADJUST_TOKEN_NOTIFICATION_OPT_IN null null",
                "YOUR_ADJUST_TOKEN_REWARDED_AD null null", "YOUR_ADJUST_TOKEN_SHARE null null",
                "YOUR_ADJUST_TOKEN_TUTORIAL_ENDED null null"), adjust);
        String app = "{fb_content_id=Silly Memory 1.0, fb_success=1}";
        assertEquals(asList("NotificationOptIn" + app, "AdClick{ad_type=reward_video}", "Share" + app,
                "fb_mobile_tutorial_completion" + app), facebook);
    }

    @Test
    public void facebookShareResultsReachNativeCodeThroughTheActivity() {
        startGame();
        String[] expected = {"ShareToFacebookSuccess[1, 3, 2]", "ShareToFacebookCancel[1, 5]", "ShareToFacebookError[1, 4]"};
        // The third pass returns OK with an error message extra, which counts as an error, not a
        // success.
        int[] codes = {RESULT_OK, RESULT_CANCELED, RESULT_OK};
        for (int i = 0; i < 3; i++) {
            calls.clear();
            AndroidWrapper.shareToFacebook("https://studio.example/s", 1, 2, 3, 4, 5);
            settle();
            IntentForResult started = shadow().getNextStartedActivityForResult();
            assertEquals("https://studio.example/s", started.intent.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
            shadow().receiveResult(started.intent, codes[i],
                    i == 2 ? new Intent().putExtra(ShareDialog.EXTRA_ERROR_MESSAGE, "x") : null);
            assertEquals(asList(expected[i]), settle());
        }
    }

    @Test
    public void twitterLogsInOrUsesTheSessionThenTheBroadcastsReachNativeCode() {
        startGame();
        twitter(null);
        // Without a session the share first opens login, and canceling the login reports an error.
        shadow().receiveResult(shadow().getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals(asList("ShareToTwitterError[1, 4]"), settle());
        twitter(null);
        // A login result with a user name starts the composer with that session; the next share
        // reuses it without logging in again.
        shadow().receiveResult(shadow().getNextStartedActivityForResult().intent, RESULT_OK,
                new Intent().putExtra(TwitterAuthClient.EXTRA_USER_NAME, "ann"));
        settle();
        // A null image buffer attaches no image URI.
        assertNull(composer().getParcelableExtra(EXTRA_IMAGE_URI));
        twitter(null);
        assertNull(composer().getParcelableExtra(EXTRA_IMAGE_URI));
        String[] actions = {"UPLOAD_SUCCESS", "UPLOAD_FAILURE", "TWEET_COMPOSE_CANCEL"};
        String[] expected = {"ShareToTwitterSuccess[1, 3, 2]", "ShareToTwitterError[1, 4]", "ShareToTwitterCancel[1, 5]"};
        for (int i = 0; i < 3; i++) {
            calls.clear();
            // The composer's outcome arrives as broadcasts, each mapped to success, error or
            // cancel.
            activity.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer." + actions[i]));
            assertEquals(asList(expected[i]), settle());
        }
    }

    @Test
    public void twitterImageIsReorderedStoredAndAttachedOnceStorageIsGranted() throws Exception {
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession("ann"));
        // Each 4-byte group has alpha last and is moved into the bitmap's ARGB pixel: 11 22 33 FF
        // becomes 0xFF112233.
        ByteBuffer direct = ByteBuffer.allocateDirect(8).put(new byte[]{0x11, 0x22, 0x33, -1, 0x44, 0x55, 0x66, -1});
        // rewind sets the position back to 0 after the puts, so the buffer is read from its start.
        direct.rewind();
        twitter(direct);
        // Without the permission, it is requested and no composer starts, while the bitmap is held
        // in twitterBitmap.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadow().getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(ACTION_REQUEST_PERMISSIONS, shadow().getNextStartedActivity().getAction());
        assertNull(shadow().getNextStartedActivity());
        Bitmap held = (Bitmap) get(AndroidWrapper.class, "twitterBitmap");
        assertEquals(0xFF112233, held.getPixel(0, 0));
        assertEquals(0xFF445566, held.getPixel(1, 0));
        // A grant (result 0) stores the bitmap and starts the composer with a media store URI.
        activity.onRequestPermissionsResult(shadow().getLastRequestedPermission().requestCode,
                new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Uri first = composer().getParcelableExtra(EXTRA_IMAGE_URI);
        assertTrue(first.toString().startsWith(EXTERNAL_CONTENT_URI + "/"));

        // With the permission already granted, a share goes straight to the composer, with a new
        // URI each time.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        twitter(ByteBuffer.wrap(new byte[8]));
        Uri second = composer().getParcelableExtra(EXTRA_IMAGE_URI);
        assertTrue(second.toString().startsWith(EXTERNAL_CONTENT_URI + "/"));
        assertNotEquals(first, second);
    }

    @Test
    public void applicationStartConfiguresAdjustBillingAndTwitter() throws Exception {
        // Adjust is configured for production when the application starts.
        assertEquals("YOUR_ADJUST_APP_TOKEN production", Adjust.getConfig().getAppToken() + " " + Adjust.getConfig().getEnvironment());
        int resumes = Adjust.getResumeCount(), pauses = Adjust.getPauseCount();
        // Pausing the game activity pauses Adjust, and resuming any activity resumes it, so
        // tracking follows every activity.
        controller.pause();
        assertEquals(pauses + 1, Adjust.getPauseCount());
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(resumes + 1, Adjust.getResumeCount());
        // Clearing both statics and rerunning onCreate shows that the application sets
        // billingHolder to itself and creates TwitterCore again with no active session.
        clear(AndroidWrapper.class, null, "billingHolder");
        clear(TwitterCore.class, null, "instance");
        activity.getApplication().onCreate();
        assertSame(activity.getApplication(), get(AndroidWrapper.class, "billingHolder"));
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    @Test
    public void crashlyticsStartsOnlyWithConsentAndLogsPlayGamesErrors() throws Exception {
        // A Play Games error is both passed to native code and logged to Crashlytics.
        AndroidWrapper.gameCenterError(1, 2, 1);
        assertEquals(asList("GameCenterError[1, 2, 1]"), settle());
        assertEquals("The user didn't sign in Google Play Games.", Crashlytics.getInstance().getLoggedExceptions().get(0).getMessage());
        // With crashlytics consent off, a relaunch leaves Crashlytics unstarted.
        getDefaultSharedPreferences(activity).edit().putBoolean("crashlytics_consent", false).commit();
        Start.launch();
        assertNull(Crashlytics.getInstance());
    }
}
