// Stand-in for the native game library hack (not rebuilt): Robolectric shadows of the Java classes that
// hold its native methods. Each call is kept in static state, so a run or a test can read it back.
package com.braralin.natives;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.braralin.hack.AndroidWrapper;
import com.braralin.natives.CdoEngineStandIn.ShadowBase;

public class HackStandIn {
    /** Robolectric calls no resetter of shadows it was not built with: a run or a test starts clean with this. */
    public static void reset() {
        ShadowAndroidWrapper.reset();
        ShadowDeepLinkManager.reset();
        ShadowMainScreen.reset();
        ShadowPlayerController.reset();
        ShadowStartScreen.reset();
        ShadowStoryScreenController.reset();
    }

    @Implements(className = "com.braralin.hack.AndroidWrapper", isInAndroidSdk = false)
    public static class ShadowAndroidWrapper {
        /** Every native callback, in order, as its name followed by its arguments, e.g. "SignInSuccess[1, 2, uid]". */
        public static final List<String> calls = new ArrayList<>();

        public static void reset() {
            calls.clear();
        }

        static void keep(String name, Object... arguments) {
            calls.add(name + Arrays.asList(arguments));
        }

        @Implementation
        protected static String GetConstant(String key) {
            return key;
        }

        @Implementation
        protected static void FirebaseFunctionSuccess(long delegate, long onSuccess, String result) {
            keep("FirebaseFunctionSuccess", delegate, onSuccess, result);
        }

        @Implementation
        protected static void FirebaseFunctionError(long delegate, long onError, String code, int statusCode) {
            keep("FirebaseFunctionError", delegate, onError, code, statusCode);
        }

        @Implementation
        protected static void RegisterPlayerSuccess(long delegate, long onSuccess, String id, String referrerId, String language, int timeZone, String fcmToken) {
            keep("RegisterPlayerSuccess", delegate, onSuccess, id, referrerId, language, timeZone, fcmToken);
        }

        @Implementation
        protected static void ConsumeRewardsSuccess(long delegate, long onSuccess, int referrer, int activity) {
            keep("ConsumeRewardsSuccess", delegate, onSuccess, referrer, activity);
        }

        @Implementation
        protected static void AddGiftSuccess(long delegate, long onSuccess, String code, int gold, int jelly, String image, float imageWidth, float imageHeight, String title, String description, boolean shareable) {
            keep("AddGiftSuccess", delegate, onSuccess, code, gold, jelly, image, imageWidth, imageHeight, title, description, shareable);
        }

        @Implementation
        protected static void InAppPurchasesPurchaseProductError(long delegate, long onError, String code) {
            keep("InAppPurchasesPurchaseProductError", delegate, onError, code);
        }

        @Implementation
        protected static void InAppPurchasesPurchaseProductSuccess(long delegate, long onSuccess, long product) {
            keep("InAppPurchasesPurchaseProductSuccess", delegate, onSuccess, product);
        }

        @Implementation
        protected static void AdMobNotifyLoad(long delegate, long onLoad, long context) {
            keep("AdMobNotifyLoad", delegate, onLoad, context);
        }

        @Implementation
        protected static void AdMobNotifySuccess(long delegate, long onSuccess, long context) {
            keep("AdMobNotifySuccess", delegate, onSuccess, context);
        }

        @Implementation
        protected static void AdMobNotifyStop(long delegate, long onStop, long context, String error) {
            keep("AdMobNotifyStop", delegate, onStop, context, error);
        }

        @Implementation
        protected static void ShareToTwitterSuccess(long delegate, long onSuccess, long context) {
            keep("ShareToTwitterSuccess", delegate, onSuccess, context);
        }

        @Implementation
        protected static void ShareToFacebookSuccess(long delegate, long onSuccess, long context) {
            keep("ShareToFacebookSuccess", delegate, onSuccess, context);
        }

        @Implementation
        protected static void ShareToTwitterError(long delegate, long onError) {
            keep("ShareToTwitterError", delegate, onError);
        }

        @Implementation
        protected static void ShareToFacebookError(long delegate, long onError) {
            keep("ShareToFacebookError", delegate, onError);
        }

        @Implementation
        protected static void ShareToTwitterCancel(long delegate, long onCancel) {
            keep("ShareToTwitterCancel", delegate, onCancel);
        }

        @Implementation
        protected static void ShareToFacebookCancel(long delegate, long onCancel) {
            keep("ShareToFacebookCancel", delegate, onCancel);
        }

        @Implementation
        protected static void GetPushNotificationStatusCallback(long delegate, int status) {
            keep("GetPushNotificationStatusCallback", delegate, status);
        }

        @Implementation
        protected static void GameCenterSuccess(long delegate, long onSuccess) {
            keep("GameCenterSuccess", delegate, onSuccess);
        }

        @Implementation
        protected static void GameCenterError(long delegate, long onError, int code) {
            keep("GameCenterError", delegate, onError, code);
        }

        /** Keeps the achievements in the array at the time of the call. */
        @Implementation
        protected static void GameCenterLoadAchievementsSuccess(long delegate, long onSuccess, long achievements) {
            keep("GameCenterLoadAchievementsSuccess", delegate, onSuccess, new ArrayList<>((List<?>) ShadowBase.get(achievements)));
        }

        @Implementation
        protected static void SignInSuccess(long delegate, long onSuccess, String uid) {
            keep("SignInSuccess", delegate, onSuccess, uid);
        }

        @Implementation
        protected static void SignInError(long delegate, long onError) {
            keep("SignInError", delegate, onError);
        }

        @Implementation
        protected static void SettingsDismiss(long delegate, long onDismiss) {
            keep("SettingsDismiss", delegate, onDismiss);
        }
    }

    @Implements(className = "com.braralin.hack.DeepLinkManager", isInAndroidSdk = false)
    public static class ShadowDeepLinkManager {
        static final String SHARE_URL = "https://studio.example/memoryleak";

        public static int pushInits = 0;
        public static final List<String> queries = new ArrayList<>();
        public static final List<Map<String, Object>> notifications = new ArrayList<>();

        public static void reset() {
            pushInits = 0;
            queries.clear();
            notifications.clear();
        }

        @Implementation
        protected void InitPushNotifications() {
            pushInits++;
        }

        @Implementation
        protected String GetShareUrl(String link) {
            return link != null ? SHARE_URL + "?giftcode=" + link : SHARE_URL;
        }

        @Implementation
        protected String GetShareText(String link) {
            return "Play Silly Memory with me: " + GetShareUrl(link);
        }

        @Implementation
        protected String GetShareHtmlText(String link) {
            return "<a href=\"" + GetShareUrl(link) + "\">Play Silly Memory with me</a>";
        }

        @Implementation
        protected String GetShareLevelText() {
            return "I cleared a level of Silly Memory: " + SHARE_URL;
        }

        @Implementation
        protected void ProcessUrlQuery(String query) {
            queries.add(query);
        }

        @Implementation
        protected void ProcessNotification(long notification) {
            notifications.add(new LinkedHashMap<>(ShadowBase.map(notification)));
        }
    }

    /** The game's screens: MainScreen pushes and releases them, NavigationStack pops them on back. */
    @Implements(className = "com.braralin.hack.MainScreen", isInAndroidSdk = false)
    public static class ShadowMainScreen {
        public static final Deque<Long> screens = new ArrayDeque<>();

        public static void reset() {
            screens.clear();
        }

        @Implementation
        protected long CreateScreen() {
            long screen = ShadowBase.alloc("screen");
            screens.push(screen);
            return screen;
        }

        @Implementation
        protected void ReleaseScreen(long screen) {
            screens.remove(screen);
            ShadowBase.objects.remove(screen);
        }
    }

    @Implements(className = "com.braralin.hack.NavigationStack", isInAndroidSdk = false)
    public static class ShadowNavigationStack {
        @Implementation
        protected boolean IsEmpty() {
            return ShadowMainScreen.screens.isEmpty();
        }

        /** Pops the top screen; false when there was none. */
        @Implementation
        protected boolean OnBackPressed() {
            return ShadowMainScreen.screens.poll() != null;
        }
    }

    @Implements(className = "com.braralin.hack.PlayerController", isInAndroidSdk = false)
    public static class ShadowPlayerController {
        public static String fcmToken;

        public static void reset() {
            fcmToken = null;
        }

        @Implementation
        protected void AddAchievement(long achievements, String identifier, float completionRate) {
            ShadowBase.list(achievements).add(Arrays.asList(identifier, completionRate));
        }

        @Implementation
        protected void FreeAchievements(long achievements) {
            ShadowBase.list(achievements).clear();
        }

        @Implementation
        protected void SetFCMToken(String value) {
            fcmToken = value;
        }
    }

    /** The game's start: with its root set up, the native game opens the shop's billing. */
    @Implements(className = "com.braralin.hack.StartScreen", isInAndroidSdk = false)
    public static class ShadowStartScreen {
        public static long root = 0;
        public static int cleans = 0;
        /** The shop's product ids, which live in the native game: empty unless a run or a test sets them first. */
        public static final List<String> products = new ArrayList<>();

        public static void reset() {
            root = 0;
            cleans = 0;
            products.clear();
        }

        @Implementation
        protected void SetupGameRoot(long root) {
            ShadowStartScreen.root = root;
            AndroidWrapper.inAppPurchasesInit(products.toArray(new String[0]));
        }

        @Implementation
        protected void Clean() {
            cleans++;
        }
    }

    @Implements(className = "com.braralin.hack.StoryScreenController", isInAndroidSdk = false)
    public static class ShadowStoryScreenController {
        public static int registrations = 0;

        public static void reset() {
            registrations = 0;
        }

        @Implementation
        protected static void RegisterAnimationValues() {
            registrations++;
        }
    }
}
