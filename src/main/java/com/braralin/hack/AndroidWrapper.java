/*
 * Connects the native library loaded from "hack" to Android and outside services: analytics and
 * attribution, rewarded ads, in-app purchases, callable Firebase functions, Firebase and Play
 * Games sign-in, sharing, push-notification state, haptics, and the review and terms prompts.
 * Native code calls the static methods. These mostly post their work through the Handler with
 * runTask and send results back by posting a native call with callback, returning the opaque
 * delegate and callback values unchanged. All state is static and shared, including the activity,
 * the handler, the Play Games account and the pending settings, sign-in and Twitter share state.
 * setHackActivity and setHandler must run first, and the host activity must forward its lifecycle,
 * result and permission events to the on... methods.
 */
package com.braralin.hack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.ImageViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.adcolony.sdk.AdColony;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.sdk.AppLovinSdk;
import com.braralin.cdoengine.JsonConverter;
import com.chartboost.sdk.Chartboost;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ironsource.mediationsdk.IronSource;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.solovyev.android.checkout.Billing;

public class AndroidWrapper {
    static final String TAG = AndroidWrapper.class.getCanonicalName();

    static {
        // Loads the native library when the class is first initialized, so the native methods
        // declared below can be resolved before any of them is called.
        System.loadLibrary("hack");
    }

    /**
     * Supplied by the host through setHandler. post carries ordinary work for runTask,
     * postOnPreDrawFrame carries native result deliveries for callback, and getRootView supplies
     * the view that Play Games popups attach to after sign-in.
     */
    public interface Handler {
        void post(Runnable callback);
        void postOnPreDrawFrame(Runnable callback);
        void postOnPostDrawFrame(Runnable callback);
        View getRootView();
    }

    /**
     * Native entry points. GetConstant is called synchronously to look up Firebase function names.
     * The rest receive results, and each long delegate or callback argument is a value the native
     * side passed in earlier, returned unchanged.
     */
    public static native String GetConstant(String key);
    static native void FirebaseFunctionSuccess(long delegate, long onSuccess, String result);
    static native void FirebaseFunctionError(long delegate, long onError, String code, int statusCode);
    public static native void RegisterPlayerSuccess(long delegate, long onSuccess, String id, String referrerId, String language, int timeZone, String fcmToken);
    static native void ConsumeRewardsSuccess(long delegate, long onSuccess, int referrer, int activity);
    static native void AddGiftSuccess(long delegate, long onSuccess, String code, int gold, int jelly, String image, float imageWidth, float imageHeight, String title, String description, boolean shareable);
    static native void InAppPurchasesPurchaseProductError(long delegate, long onPurchaseError, String code);
    static native void InAppPurchasesPurchaseProductSuccess(long delegate, long onPurchaseSuccess, long product);
    static native void AdMobNotifyLoad(long delegate, long onLoad, long context);
    static native void AdMobNotifySuccess(long delegate, long onSuccess, long context);
    static native void AdMobNotifyStop(long delegate, long onStop, long context, String error);
    static native void ShareToTwitterSuccess(long delegate, long onSuccess, long context);
    static native void ShareToFacebookSuccess(long delegate, long onSuccess, long context);
    static native void ShareToTwitterError(long delegate, long onError);
    static native void ShareToFacebookError(long delegate, long onError);
    static native void ShareToTwitterCancel(long delegate, long onCancel);
    static native void ShareToFacebookCancel(long delegate, long onCancel);
    public static native void GetPushNotificationStatusCallback(long delegate, int status);
    static native void GameCenterSuccess(long delegate, long onSuccess);
    static native void GameCenterError(long delegate, long onError, int code);
    static native void GameCenterLoadAchievementsSuccess(long delegate, long onSuccess, long achievements);
    static native void SignInSuccess(long delegate, long onSuccess, String uid);
    static native void SignInError(long delegate, long onError);
    static native void SettingsDismiss(long delegate, long onDismiss);

    /**
     * Supplies the Billing instance that inAppPurchasesInit passes to PurchasesManager. It must be
     * set with setBillingHolder before that call, because the holder is dereferenced there
     * whenever an activity is present.
     */
    public interface BillingHolder {
        Billing getBilling();
    }
    private static BillingHolder billingHolder;

    /**
     * Fixed version string. It is used in the fb_content_id analytics parameter and in the subject
     * of the review feedback mail.
     */
    public static String getAppVersion() {
        return "1.0";
    }

    /**
     * Placement numbers taken by adMobLoadRewardedVideo. Each one is mapped there to the ad unit
     * ID below with the matching suffix.
     */
    public static final int AdMobPlacement_Continue = 0;

    public static final int AdMobPlacement_JellyGauge = 1;
    public static final int AdMobPlacement_ShopItem = 2;
    public static final String kAdModID_Continue = "YOUR_ADMOB_CONTINUE_AD_UNIT_ID";
    public static final String kAdModID_JellyGauge = "YOUR_ADMOB_JELLY_GAUGE_AD_UNIT_ID";
    public static final String kAdModID_ShopItem = "YOUR_ADMOB_SHOP_ITEM_AD_UNIT_ID";

    /**
     * Event kinds accepted by trackEvent. Any other number makes it return without tracking
     * anything.
     */
    static final int EVENT_TYPE_IN_APP_PURCHASE = 0;
    static final int EVENT_TYPE_NOTIFICATION_OPT_IN = 1;
    static final int EVENT_TYPE_REWARDED_AD = 2;
    static final int EVENT_TYPE_SHARE = 3;
    static final int EVENT_TYPE_TUTORIAL_ENDED = 4;

    /**
     * Notification kinds for hapticTriggerNotification. HAPTIC_NONE and any unknown number produce
     * no vibration.
     */
    static final int HAPTIC_NONE = 0;
    static final int HAPTIC_SUCCESS = 1;
    static final int HAPTIC_WARNING = 2;
    static final int HAPTIC_ERROR = 3;

    /**
     * Compared with the stored TERMS_VERSION preference by shouldShowTerms and written back by
     * agreeToTerms. Raising it makes the terms show again to users who agreed under a lower value.
     */
    static final String TERMS_VERSION = "1.0";

    /**
     * Activity that every platform call goes through. It is null until setHackActivity receives
     * one and again after it is cleared. Most methods dereference it without checking, so they
     * require an activity to be set.
     */
    private static Activity hackActivity = null;
    /**
     * Null until setHandler runs. While it is null, runTask and callback log an error and drop the
     * work.
     */
    private static Handler handler = null;
    private static FirebaseAnalytics analytics;

    /**
     * Passing an activity initializes the SDKs, registers the preference listener and the Twitter
     * receiver, and handles the launch intent as a deep link. Passing null undoes those
     * registrations through the activity stored earlier, so a null call relies on a previous
     * non-null one.
     */
    public static void setHackActivity(Activity activity) {
        if (activity != null) {
            // Builds a VM policy with no detections enabled and installs it, replacing whatever VM
            // policy was active before.
            StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(policy);
            AndroidWrapper.hackActivity = activity;
            // Every firebase... method uses this analytics instance inside its posted task, so
            // those methods need an activity set before their tasks run.
            AndroidWrapper.analytics = FirebaseAnalytics.getInstance(activity);
            AdColony.configure(activity,
                    "YOUR_ADCOLONY_APP_ID",
                    "YOUR_ADCOLONY_ZONE_ID_1", "YOUR_ADCOLONY_ZONE_ID_2", "YOUR_ADCOLONY_ZONE_ID_3");
            //AppLovin
            AppLovinSdk.initializeSdk(activity);
            //AdMob
            MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");
            // The consent flags default to true when never stored, so Crashlytics and Facebook
            // collection start enabled until a consent preference is switched off.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // The values read below apply only at startup. Later changes to the consent keys are
            // applied by sharedPreferenceChangeListener.
            sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
            //Crashlytics
            if (sharedPreferences.getBoolean("crashlytics_consent", true)) {
                CrashlyticsCore core = new CrashlyticsCore.Builder().build();
                Fabric.with(activity, new Crashlytics.Builder().core(core).build());
            }
            // Facebook SDK
            FacebookSdk.setAutoLogAppEventsEnabled(sharedPreferences.getBoolean("facebook_consent", true));
            FacebookSdk.setAdvertiserIDCollectionEnabled(sharedPreferences.getBoolean("facebook_consent", true));
            // Twitter
            twitterResultReceiver = new TwitterResultReceiver();
            // Filters on the three composer outcome actions. shareToTwitter points the receiver at
            // the current share's callbacks before each share.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
            intentFilter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
            intentFilter.addAction("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL");
            // The receiver is registered on the application context, so it is not tied to this
            // activity instance. Clearing the activity unregisters it.
            activity.getApplication().getApplicationContext().registerReceiver(twitterResultReceiver, intentFilter);
            // Handle deep link
            handleDeepLink(activity.getIntent());
        }
        else {
            // Unregisters the same listener and receiver objects that the earlier non-null call
            // registered, using the activity stored by that call.
            PreferenceManager.getDefaultSharedPreferences(AndroidWrapper.hackActivity).unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
            AndroidWrapper.hackActivity.getApplication().getApplicationContext().unregisterReceiver(twitterResultReceiver);
            // After this, the product getters and isHapticFeedbackEnabled fall back to their
            // defaults, while methods that do not check hackActivity must not be called.
            AndroidWrapper.hackActivity = null;
            AndroidWrapper.analytics = null;
        }
    }

    /**
     * Must be set before any call that goes through runTask or callback. Replacing it affects only
     * later posts.
     */
    public static void setHandler(Handler handler) {
        AndroidWrapper.handler = handler;
    }

    public static void setBillingHolder(BillingHolder billingHolder) {
        AndroidWrapper.billingHolder = billingHolder;
    }

    /**
     * Posts general work with Handler.post. Without a handler the work is logged and dropped, so
     * no result or error ever reaches native code for it.
     */
    static void runTask(Runnable callback) {
        if (handler == null) {
            Log.e(TAG, "No handler.");
            return;
        }

        handler.post(callback);
    }

    /**
     * Native result deliveries go through postOnPreDrawFrame instead of post, so each one reaches
     * native code at the host's pre-draw step. Without a handler the result is dropped after
     * logging.
     */
    static void callback(Runnable callback) {
        if (handler == null) {
            Log.e(TAG, "No handler.");
            return;
        }

        handler.postOnPreDrawFrame(callback);
    }

    public static void openURL(String url) {
        runTask(new Runnable() {
            @Override
            public void run() {
                // Opens the URL in whatever app handles ACTION_VIEW for it. The store link from
                // askForReview also comes through here.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AndroidWrapper.hackActivity.startActivity(intent);
            }
        });
    }

    /**
     * Picks an Adjust token and a Facebook event for the event type, then posts one task. With a
     * currency, value is attached to the Adjust event as revenue and no Facebook event is logged.
     * Without a currency, the Facebook event is logged and value is unused. For example,
     * EVENT_TYPE_SHARE with a null currency logs Share with fb_success and fb_content_id, then
     * tracks the share token.
     */
    public static void trackEvent(int eventType, double value, String currency) {
        final String token;
        final String facebookEvent;
        final Bundle parameters = new Bundle();
        // Runs on the calling thread before anything is posted, so the activity must already be
        // set when trackEvent is called.
        ApplicationInfo applicationInfo = AndroidWrapper.hackActivity.getApplicationInfo();
        String appName = AndroidWrapper.hackActivity.getPackageManager().getApplicationLabel(applicationInfo).toString();
        // This value is sent as fb_content_id, in the form "<app label> <app version>".
        String appVersion = appName + " " + getAppVersion();
        // Notification opt-in, share and tutorial end carry fb_success and fb_content_id, the
        // rewarded ad carries only ad_type, and the purchase carries no parameters.
        switch (eventType) {
            case EVENT_TYPE_IN_APP_PURCHASE:
                token = "YOUR_ADJUST_TOKEN_IN_APP_PURCHASE";
                facebookEvent = null;
                break;
            case EVENT_TYPE_NOTIFICATION_OPT_IN:
                token = "YOUR_ADJUST_TOKEN_NOTIFICATION_OPT_IN";
                facebookEvent = "NotificationOptIn";
                parameters.putString("fb_success", "1");
                parameters.putString("fb_content_id", appVersion);
                break;
            case EVENT_TYPE_REWARDED_AD:
                token = "YOUR_ADJUST_TOKEN_REWARDED_AD";
                facebookEvent = "AdClick";
                parameters.putString("ad_type", "reward_video");
                break;
            case EVENT_TYPE_SHARE:
                token = "YOUR_ADJUST_TOKEN_SHARE";
                facebookEvent = "Share";
                parameters.putString("fb_success", "1");
                parameters.putString("fb_content_id", appVersion);
                break;
            case EVENT_TYPE_TUTORIAL_ENDED:
                token = "YOUR_ADJUST_TOKEN_TUTORIAL_ENDED";
                facebookEvent = "fb_mobile_tutorial_completion";
                parameters.putString("fb_success", "1");
                parameters.putString("fb_content_id", appVersion);
                break;
            default:
                token = null;
                facebookEvent = null;
        }
        // Unknown event types stop here, so no task is posted.
        if (token == null) {
            return;
        }

        runTask(new Runnable() {
            @Override
            public void run() {
                // The revenue is set on the event before Adjust.trackEvent at the end, so it is
                // sent with that event.
                AdjustEvent event = new AdjustEvent(token);
                if (currency != null) {
                    event.setRevenue(value, currency);
                }
                else {
                    AppEventsLogger logger = AppEventsLogger.newLogger(hackActivity);
                    logger.logEvent(facebookEvent, parameters);
                }
                Adjust.trackEvent(event);
            }
        });
    }

    /**
     * Leaderboard that reportGameCenterEndlessScore submits scores to.
     */
    private static final String GAME_CENTER_ENDLESS_LEADERBOARD_ID = "YOUR_ENDLESS_LEADERBOARD_ID";

    public static void shareApplication() {
        runTask(new Runnable() {
            @Override
            public void run() {
                // Sends plain and HTML share text from DeepLinkManager, built with a null code,
                // through a system chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Silly Memory");
                intent.putExtra(Intent.EXTRA_TEXT, DeepLinkManager.getInstance().getShareText(null));
                intent.putExtra(Intent.EXTRA_HTML_TEXT, DeepLinkManager.getInstance().getShareHtmlText(null));
                AndroidWrapper.hackActivity.startActivity(Intent.createChooser(intent, "Silly Memory"));
            }
        });
    }

    public static void shareGift(String code) {
        runTask(new Runnable() {
            @Override
            public void run() {
                // Builds the same intent as shareApplication, except that the gift code is passed
                // to the share text builders.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Silly Memory");
                intent.putExtra(Intent.EXTRA_TEXT, DeepLinkManager.getInstance().getShareText(code));
                intent.putExtra(Intent.EXTRA_HTML_TEXT, DeepLinkManager.getInstance().getShareHtmlText(code));
                AndroidWrapper.hackActivity.startActivity(Intent.createChooser(intent, "Silly Memory"));
            }
        });
    }

    /**
     * Native callback pair for the settings screen. settings stores it, and the next
     * onActivityResume of the host calls SettingsDismiss once and zeroes both values. Zero in
     * either field means nothing is pending.
     */
    private static long settingsDelegate = 0;
    private static long settingsOnDismiss = 0;

    public static void settings(final long delegate, final long onDismiss) {
        runTask(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.settingsDelegate = delegate;
                AndroidWrapper.settingsOnDismiss = onDismiss;
                // The pair is stored before the screen starts, so the host's resume after the
                // screen closes finds it.
                Intent intent = new Intent(hackActivity, SettingsActivity.class);
                AndroidWrapper.hackActivity.startActivity(intent);
            }
        });
    }

    /**
     * Whole hours of the raw offset, without daylight saving. Integer division drops the minutes,
     * so +5:30 (19,800,000 ms) gives 5 and -3:30 gives -3.
     */
    public static int getUTCTimeZone() {
        return TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
    }

    /**
     * Runs on the calling thread. A package that is installed but disabled returns false, and so
     * does one the package manager cannot find.
     */
    public static boolean isAppInstalled(String id) {
        try {
            ApplicationInfo info = hackActivity.getPackageManager().getApplicationInfo(id, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(final String id) {
        runTask(new Runnable() {
            @Override
            public void run() {
                // getLaunchIntentForPackage returns null for a package with no launcher entry or
                // one that is not installed, and then nothing starts.
                Intent intent = hackActivity.getPackageManager().getLaunchIntentForPackage(id);
                if (intent != null) {
                    AndroidWrapper.hackActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Like the other firebase... methods, this posts its logging through runTask and uses the
     * analytics instance set by setHackActivity.
     */
    public static void firebaseSetScreenName(final String name, final String clazz) {
        runTask(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.analytics.setCurrentScreen(AndroidWrapper.hackActivity, name, clazz);
            }
        });
    }

    /**
     * The level is sent as a string in LEVEL_NAME, so level 7 becomes "7". firebasePostScore sends
     * the level as an int in LEVEL instead.
     */
    public static void firebaseLevelStart(final int level) {
        runTask(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, "" + level);
                AndroidWrapper.analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
            }
        });
    }

    /**
     * LEVEL_END carries the same string level name as LEVEL_START, plus the success flag.
     */
    public static void firebaseLevelEnd(final int level, final boolean success) {
        runTask(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, "" + level);
                bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, success);
                AndroidWrapper.analytics.logEvent(FirebaseAnalytics.Event.LEVEL_END, bundle);
            }
        });
    }

    public static void firebasePostScore(final int level, final int score) {
        runTask(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putInt(FirebaseAnalytics.Param.LEVEL, level);
                bundle.putInt(FirebaseAnalytics.Param.SCORE, score);
                AndroidWrapper.analytics.logEvent(FirebaseAnalytics.Event.POST_SCORE, bundle);
            }
        });
    }

    /**
     * Earning sends only the currency name and amount. firebaseSpendVirtualCurrency below also
     * names the item bought.
     */
    public static void firebaseEarnVirtualCurrency(final String name, final int value) {
        runTask(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, name);
                bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
                AndroidWrapper.analytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
            }
        });
    }

    public static void firebaseSpendVirtualCurrency(final String item, final String name, final int value) {
        runTask(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
                bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, name);
                bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
                AndroidWrapper.analytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
            }
        });
    }

    /**
     * The result forwarders in this class post the native call through callback, so a sign-in
     * result reaches native code at the pre-draw step rather than directly from the Firebase
     * completion listener.
     */
    public static void signInSuccess(final long delegate, final long onSuccess, final String uid) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.SignInSuccess(delegate, onSuccess, uid);
            }
        });
    }

    public static void signInError(final long delegate, final long onError) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.SignInError(delegate, onError);
            }
        });
    }

    /**
     * Signs in to Firebase with no credentials and reports the user's uid on success. Any failure
     * reports onError with no detail.
     */
    public static void signInAnonymously(final long delegate, final long onSuccess, final long onError) {
        runTask(new Runnable() {
            @Override
            public void run() {
                final FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.signInAnonymously()
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // After a successful sign-in the auth instance holds the new user,
                                // so getCurrentUser supplies the uid that is sent to native code.
                                FirebaseUser user = auth.getCurrentUser();
                                signInSuccess(delegate, onSuccess, user.getUid());
                            }
                            else {
                                signInError(delegate, onError);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Play Games account shared by the sign-in, leaderboard and achievement methods.
     * initGameCenter and the explicit sign-in result in onActivityResult set it. Other methods
     * fill it from the last signed-in account while it is still null.
     */
    private static GoogleSignInAccount signInAccount = null;

    public static void signIn(final long delegate, final long onSuccess, final long onError) {
        runTask(new Runnable() {
            @Override
            public void run() {
                // This falls back to the last signed-in account when initGameCenter has not stored
                // one. The server auth code exchanged for a Firebase credential comes from that
                // account; without one, the sign-in fails.
                if (signInAccount == null) {
                    signInAccount = GoogleSignIn.getLastSignedInAccount(hackActivity);
                }

                if (signInAccount == null) {
                    signInError(delegate, onError);
                    return;
                }

                final FirebaseAuth auth = FirebaseAuth.getInstance();
                // Exchanges the account's server auth code for a Play Games credential. The auth
                // code is requested by the sign-in options built in initGameCenter.
                auth.signInWithCredential(PlayGamesAuthProvider.getCredential(signInAccount.getServerAuthCode()))
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                FirebaseUser user = auth.getCurrentUser();
                                signInSuccess(delegate, onSuccess, user.getUid());
                            }
                            else {
                                signInError(delegate, onError);
                            }
                        }
                    });
            }
        });
    }

    /**
     * The three adMobNotify methods forward an ad load, success or stop to native code through
     * callback, returning the request's context value unchanged.
     */
    public static void adMobNotifyLoad(final long delegate, final long onLoad, final long context) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.AdMobNotifyLoad(delegate, onLoad, context);
            }
        });
    }

    public static void adMobNotifySuccess(final long delegate, final long onSuccess, final long context) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.AdMobNotifySuccess(delegate, onSuccess, context);
            }
        });
    }

    public static void adMobNotifyStop(final long delegate, final long onStop, final long context, final String error) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.AdMobNotifyStop(delegate, onStop, context, error);
            }
        });
    }

    /**
     * Turns the placement into an ad unit ID and gives a Request carrying every callback value and
     * the context to this activity's AdMobManager, all inside one posted task.
     */
    public static void adMobLoadRewardedVideo(final int placement, final long delegate, final long onLoad, final long onSuccess, final long onStop, final long context) {
        runTask(new Runnable() {
            @Override
            public void run() {
                String adUnitID = "";
                // A placement outside 0 to 2 matches no case, so adUnitID keeps its initial value
                // and the request is still made.
                switch (placement) {
                    case AdMobPlacement_Continue:
                        adUnitID = kAdModID_Continue;
                        break;
                    case AdMobPlacement_JellyGauge:
                        adUnitID = kAdModID_JellyGauge;
                        break;
                    case AdMobPlacement_ShopItem:
                        adUnitID = kAdModID_ShopItem;
                        break;
                }

                AdMobManager manager = AdMobManager.getInstance(hackActivity);
                AdMobManager.Request request = new AdMobManager.Request(adUnitID, delegate, onLoad, onSuccess, onStop, context);
                manager.loadRequest(request);
            }
        });
    }

    /**
     * The billing and SKU list are set on the calling thread and only init is posted, so both are
     * in place before init runs. Arrays.asList wraps the array, and the new ArrayList copies it.
     */
    public static void inAppPurchasesInit(String[] skus) {
        PurchasesManager manager = null;
        if (hackActivity != null) {
            manager = PurchasesManager.getInstance(hackActivity);
        }
        // manager stays null without an activity, and then nothing is opened.
        if (manager != null) {
            // billingHolder must be set by now, because it is read on every call made while an
            // activity exists.
            manager.setBilling(billingHolder.getBilling());
            manager.setSkus(new ArrayList<>(Arrays.asList(skus)));
        }

        final PurchasesManager finalManager = manager;
        runTask(new Runnable() {
            @Override
            public void run() {
                if (finalManager != null) {
                    finalManager.init();
                }
            }
        });
    }

    /**
     * The product getters answer synchronously on the calling thread. Without an activity they log
     * and return an empty string, false or 0, and they never wait for inAppPurchasesInit's posted
     * init.
     */
    public static String getInAppPurchasesProductLocalizedName(String sku) {
        if (hackActivity == null) {
            Log.e(TAG, "No activity.");
            return "";
        }

        return PurchasesManager.getInstance(hackActivity).getProductLocalizedInfo(sku, PurchasesManager.ProductInfo.Title);
    }

    public static String getInAppPurchasesProductLocalizedPrice(String sku) {
        if (hackActivity == null) {
            Log.e(TAG, "No activity.");
            return "";
        }

        return PurchasesManager.getInstance(hackActivity).getProductLocalizedInfo(sku, PurchasesManager.ProductInfo.Price);
    }

    public static String getInAppPurchasesProductLocalizedDescription(String sku) {
        if (hackActivity == null) {
            Log.e(TAG, "No activity.");
            return "";
        }

        return PurchasesManager.getInstance(hackActivity).getProductLocalizedInfo(sku, PurchasesManager.ProductInfo.Description);
    }

    public static String getInAppPurchasesProductCurrency(String sku) {
        if (hackActivity == null) {
            Log.e(TAG, "No activity.");
            return "";
        }

        return PurchasesManager.getInstance(hackActivity).getProductLocalizedInfo(sku, PurchasesManager.ProductInfo.Currency);
    }

    public static boolean isInAppPurchasesProductBought(String sku) {
        if (hackActivity == null) {
            Log.e(TAG, "No activity.");
            return false;
        }

        return PurchasesManager.getInstance(hackActivity).isProductBought(sku);
    }

    /**
     * Numeric price from PurchasesManager, alongside the localized text returned by
     * getInAppPurchasesProductLocalizedPrice.
     */
    public static double getInAppPurchasesPrice(String sku) {
        if (hackActivity == null) {
            Log.e(TAG, "No activity.");
            return 0;
        }

        return PurchasesManager.getInstance(hackActivity).getProductPrice(sku);
    }

    /**
     * Forwards a purchase success to native code through callback, carrying the opaque product
     * value.
     */
    public static void inAppPurchasesPurchaseProductSuccess(final long delegate, final long onSuccess, final long product) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.InAppPurchasesPurchaseProductSuccess(delegate, onSuccess, product);
            }
        });
    }

    public static void inAppPurchasesPurchaseProductError(final long delegate, final long onPurchaseError, final String code) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.InAppPurchasesPurchaseProductError(delegate, onPurchaseError, code);
            }
        });
    }

    /**
     * Passes the SKU, the consumable flag and every callback value to PurchasesManager in a posted
     * task. Nothing is reported from this method itself.
     */
    public static void inAppPurchasesPurchaseProduct(final String sku, final boolean consumable, final long delegate, final long onPurchaseSuccess, final long onPurchaseError, final long product) {
        runTask(new Runnable() {
            @Override
            public void run() {
                PurchasesManager.getInstance(hackActivity).purchaseProduct(sku, consumable, delegate, onPurchaseSuccess, onPurchaseError, product);
            }
        });
    }

    /**
     * Success and error reporters shared by every Firebase function call below.
     */
    public static void firebaseFunctionSuccess(final long delegate, final long onSuccess, final String result) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.FirebaseFunctionSuccess(delegate, onSuccess, result);
            }
        });
    }

    /**
     * When called from runFirebaseFunction, code holds the server's message text and statusCode
     * holds its numeric code, or 0 when there is none.
     */
    public static void firebaseFunctionError(final long delegate, final long onError, final String code, final int statusCode) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.FirebaseFunctionError(delegate, onError, code, statusCode);
            }
        });
    }

    private static String convertToUTF8(String str) {
        String convert = null;
        try {
            convert = new String(str.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        return convert;
    }

    /**
     * Turns the response value of a successful call into a native report. It receives the delegate
     * and callback values as arguments, so one listener object can serve many calls, as
     * registerPlayerResponseListener does.
     */
    interface FirebaseFunctionResponseListener {
        void onResponse(long delegate, Object response, long onSuccess, long onError);
    }

    /**
     * Calls the named HTTPS callable with params in a posted task and sorts the outcome into at
     * most one report: an error built from the failure message, a generic error when the data has
     * no response value, or the listener's handling of that value. With a null listener a valid
     * response produces no report.
     */
    public static void runFirebaseFunction(final String name, final Object params, final long delegate, final long onSuccess, final long onError, final FirebaseFunctionResponseListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                FirebaseFunctions.getInstance().getHttpsCallable(name).call(params)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            // Used only to test the shape of the result below. The listener
                            // receives the inner response value, not this map.
                            Object response = null;
                            if (task.isSuccessful()) {
                                response = task.getResult().getData();
                            }

                            boolean failed = false;
                            if (!task.isSuccessful()) {
                                // The failure message is converted with JsonConverter. If that
                                // yields a map such as code 404 with message "Not found", the
                                // error reports "Not found" with status 404. A map with only a
                                // message reports status 0. A map with neither key, or no map at
                                // all, falls through to the generic error.
                                Object object = JsonConverter.toJsonObject(task.getException().getMessage());
                                if (object instanceof Map) {
                                    Map result = (Map) object;
                                    Number code = (Number) result.get("code");
                                    String message = (String) result.get("message");
                                    if (code != null || message != null) {
                                        firebaseFunctionError(delegate, onError, message, code != null ? code.intValue() : 0);
                                    }
                                    else {
                                        failed = true;
                                    }
                                }
                                else {
                                    failed = true;
                                }
                            }
                            else if (response instanceof Map) {
                                // A successful result must be a map with a non-null response
                                // entry. Its value, not the whole map, goes to the listener. A map
                                // without that entry, or a non-map result, gives the generic
                                // error.
                                Object data = ((Map) task.getResult().getData()).get("response");
                                if (data != null) {
                                    if (listener != null) {
                                        listener.onResponse(delegate, data, onSuccess, onError);
                                    }
                                }
                                else {
                                    failed = true;
                                }
                            }
                            else {
                                failed = true;
                            }

                            // Every path that set failed ends in this single error, with an empty
                            // message and status 0.
                            if (failed) {
                                firebaseFunctionError(delegate, onError, "", 0);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Passes the gift fields to native code through callback, with the image size as floats.
     */
    public static void addGiftSuccess(final long delegate, final long onSuccess, final String code, final int gold, final int jelly, final String image, final float imageWidth, final float imageHeight, final String title, final String description, final boolean shareable) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.AddGiftSuccess(delegate, onSuccess, code, gold, jelly, image, imageWidth, imageHeight, title, description, shareable);
            }
        });
    }

    /**
     * Sends the code, OS, app version, player ID and language as string parameters to the function
     * whose name GetConstant returns for FirebaseFunction_AddGift.
     */
    public static void addGift(String code, String os, String version, String user, String language, long delegate, long onSuccess, long onError) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("appVersion", version);
        params.put("os", os);
        params.put("playerId", user);
        params.put("language", language);

        runFirebaseFunction(GetConstant("FirebaseFunction_AddGift"), params, delegate, onSuccess, onError, new FirebaseFunctionResponseListener() {
            @Override
            public void onResponse(long delegate, Object response, long onSuccess, long onError) {
                // The response must be a map. gold and jelly are narrowed with intValue and the
                // image size with floatValue, so a gold of 120 that arrives as a Double becomes
                // 120.
                Map output = (Map) response;
                String code = (String) output.get("code");
                Number gold = (Number) output.get("gold");
                Number jelly = (Number) output.get("jelly");
                String image = (String) output.get("image");
                Number imageWidth = (Number) output.get("imageWidth");
                Number imageHeight = (Number) output.get("imageHeight");
                String title = (String) output.get("title");
                String description = (String) output.get("description");
                Boolean shareable = (Boolean) output.get("shareable");

                addGiftSuccess(delegate, onSuccess, code,
                        gold.intValue(),
                        jelly.intValue(),
                        image,
                        imageWidth.floatValue(),
                        imageHeight.floatValue(),
                        title,
                        description,
                        shareable);
            }
        });
    }

    /**
     * Sentinel time zone. The request builders below leave out timeZone when given this value, and
     * registerPlayerResponseListener sends it to native code when a response has no timeZone, so
     * it marks an unknown zone in both directions.
     */
    private static final int TIME_ZONE_UNKNOWN = 1970170734;

    /**
     * Forwards a player record to native code through callback, with the fields as the response
     * listener extracted them.
     */
    public static void registerPlayerSuccess(final long delegate, final long onSuccess, final String id, final String referrerId, final String language, final int timeZone, final String fcmToken) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.RegisterPlayerSuccess(delegate, onSuccess, id, referrerId, language, timeZone, fcmToken);
            }
        });
    }

    /**
     * Shared by registerPlayer, getPlayerInfo and editPlayerInfo, so all three report a player
     * record the same way. A response without a string id is a generic error. referrerId, language
     * and fcmToken may be null, and a missing timeZone becomes TIME_ZONE_UNKNOWN.
     */
    static FirebaseFunctionResponseListener registerPlayerResponseListener = new FirebaseFunctionResponseListener() {
        @Override
        public void onResponse(long delegate, Object response, long onSuccess, long onError) {
            Map data = (Map) response;
            if (data.get("id") instanceof String) {
                String id = (String) data.get("id");
                String referrerId = (String) data.get("referrerId");
                String language = (String) data.get("language");
                Number timeZone = (Number) data.get("timeZone");
                String fcmToken = (String) data.get("fcmToken");
                registerPlayerSuccess(delegate,
                        onSuccess,
                        id,
                        referrerId,
                        language,
                        timeZone != null ? timeZone.intValue() : TIME_ZONE_UNKNOWN,
                        fcmToken);
            }
            else {
                firebaseFunctionError(delegate, onError, "", 0);
            }
        }
    };

    /**
     * Only playerId is always sent. A null referrer or language and the sentinel time zone are
     * left out of the parameters instead of being sent as empty values.
     */
    public static void registerPlayer(String playerId, String referrerId, String language, int timeZone, long delegate, long onSuccess, long onError) {
        Map<String, Object> params = new HashMap<>();
        params.put("playerId", playerId);
        if (referrerId != null) {
            params.put("referrerId", referrerId);
        }
        if (language != null) {
            params.put("language", language);
        }
        if (timeZone != TIME_ZONE_UNKNOWN) {
            params.put("timeZone", timeZone);
        }
        runFirebaseFunction(GetConstant("FirebaseFunction_RegisterPlayer"), params, delegate, onSuccess, onError, registerPlayerResponseListener);
    }

    /**
     * Sends only the player ID and reads the full record back through the shared listener.
     */
    public static void getPlayerInfo(String playerId, long delegate, long onSuccess, long onError) {
        Map<String, Object> params = new HashMap<>();
        params.put("playerId", playerId);
        runFirebaseFunction(GetConstant("FirebaseFunction_GetPlayerInfo"), params, delegate, onSuccess, onError, registerPlayerResponseListener);
    }

    /**
     * Same as registerPlayer, but an FCM token can be sent too. Each null or sentinel field is
     * omitted, so only the given fields are sent.
     */
    public static void editPlayerInfo(String playerId, String referrerId, String language, int timeZone, String fcmToken, long delegate, long onSuccess, long onError) {
        Map<String, Object> params = new HashMap<>();
        params.put("playerId", playerId);
        if (referrerId != null) {
            params.put("referrerId", referrerId);
        }
        if (language != null) {
            params.put("language", language);
        }
        if (timeZone != TIME_ZONE_UNKNOWN) {
            params.put("timeZone", timeZone);
        }
        if (fcmToken != null) {
            params.put("fcmToken", fcmToken);
        }
        runFirebaseFunction(GetConstant("FirebaseFunction_EditPlayerInfo"), params, delegate, onSuccess, onError, registerPlayerResponseListener);
    }

    /**
     * The response is reported as its toString text, so native code receives a string form of
     * whatever object the function returned.
     */
    public static void sendReward(String playerId, int reward, long delegate, long onSuccess, long onError) {
        Map<String, Object> params = new HashMap<>();
        params.put("playerId", playerId);
        params.put("reward", reward);
        runFirebaseFunction(GetConstant("FirebaseFunction_SendReward"), params, delegate, onSuccess, onError, new FirebaseFunctionResponseListener() {
            @Override
            public void onResponse(long delegate, Object response, long onSuccess, long onError) {
                firebaseFunctionSuccess(delegate, onSuccess, response.toString());
            }
        });
    }

    public static void consumeRewardsSuccess(final long delegate, final long onSuccess, final int referrer, final int activity) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.ConsumeRewardsSuccess(delegate, onSuccess, referrer, activity);
            }
        });
    }

    /**
     * Missing counts are reported as 0, so a response holding only referrer 3 reports 3 and 0.
     */
    public static void consumeRewards(String playerId, long delegate, long onSuccess, long onError) {
        Map<String, Object> params = new HashMap<>();
        params.put("playerId", playerId);
        runFirebaseFunction(GetConstant("FirebaseFunction_ConsumeRewards"), params, delegate, onSuccess, onError, new FirebaseFunctionResponseListener() {
            @Override
            public void onResponse(long delegate, Object response, long onSuccess, long onError) {
                Map data = (Map) response;
                Number referrer = (Number) data.get("referrer");
                Number activity = (Number) data.get("activity");
                consumeRewardsSuccess(delegate, onSuccess, referrer != null ? referrer.intValue() : 0, activity != null ? activity.intValue() : 0);
            }
        });
    }

    /**
     * The outcome is only logged, and no native callback is made for it.
     */
    public static void subscribeToTopic(final String topic) {
        runTask(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                String msg = "Subscribed to topic " + topic + " with " + (task.isSuccessful() ? "no error" : "error");
                                Log.d("AndroidWrapper", msg);
                            }
                        });
            }
        });
    }

    /**
     * Created in setHackActivity. Before each Twitter share, shareToTwitter sets it to that
     * share's native callbacks.
     */
    private static TwitterResultReceiver twitterResultReceiver;
    /**
     * Pending image and composer for a share that is waiting on the storage permission. Launching
     * the composer and a denied permission both clear them, and a second share started meanwhile
     * replaces them.
     */
    private static Bitmap twitterBitmap = null;
    private static ComposerActivity.Builder twitterComposer = null;
    /**
     * Active session, taken from the session manager or from the authorization in shareToTwitter.
     */
    static TwitterSession twitterSession = null;
    /**
     * Set only when shareToTwitter has to authorize. onActivityResult forwards results to it so
     * that the authorization flow can finish.
     */
    static TwitterAuthClient twitterAuthClient = null;
    /**
     * Created once for the class. shareToFacebook registers each dialog's callback on it, and
     * onActivityResult forwards results to it.
     */
    private static CallbackManager facebookCallbackManager = CallbackManager.Factory.create();

    /**
     * Share outcomes reach native code through callback. Success carries the share's context
     * value, while error and cancel carry only their callback.
     */
    public static void shareToTwitterSuccess(final long delegate, final long onSuccess, final long context) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.ShareToTwitterSuccess(delegate, onSuccess, context);
            }
        });
    }

    public static void shareToFacebookSuccess(final long delegate, final long onSuccess, final long context) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.ShareToFacebookSuccess(delegate, onSuccess, context);
            }
        });
    }

    public static void shareToTwitterError(final long delegate, final long onError) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.ShareToTwitterError(delegate, onError);
            }
        });
    }

    public static void shareToFacebookError(final long delegate, final long onError) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.ShareToFacebookError(delegate, onError);
            }
        });
    }

    public static void shareToTwitterCancel(final long delegate, final long onCancel) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.ShareToTwitterCancel(delegate, onCancel);
            }
        });
    }

    public static void shareToFacebookCancel(final long delegate, final long onCancel) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.ShareToFacebookCancel(delegate, onCancel);
            }
        });
    }

    /**
     * Request code for the storage permission. onRequestPermissionsResult compares against it, and
     * it differs from the activity request codes 9001 to 9003.
     */
    private static final int TWITTER_COMPOSER = 9004;

    /**
     * Saves the bitmap to the media store to get a content URI, attaches it to the composer,
     * launches the composer and then clears both pending fields. Callers reach this only once the
     * storage permission is granted, either checked in performShareToTwitter or granted in
     * onRequestPermissionsResult.
     */
    private static void addBitmapToTwitterComposer() {
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(hackActivity.getContentResolver(), twitterBitmap, "Silly Memory", "Shared on Twitter"));
        twitterComposer = twitterComposer.image(uri);
        hackActivity.startActivity(twitterComposer.createIntent());

        // Cleared after launch, so a later permission result cannot reuse a share that already
        // started.
        twitterBitmap = null;
        twitterComposer = null;
    }

    /**
     * Builds the composer for the session, with text when a message is given. Without an image it
     * launches at once. With one it builds the bitmap, then attaches it now or waits for the
     * storage permission.
     */
    private static void performShareToTwitter(final TwitterSession session, final String message, final int[] capturedImageBytes, final float imageWidth, final float imageHeight, final String url) {
        twitterComposer = new ComposerActivity.Builder(hackActivity).session(session);
        if (message != null) {
            twitterComposer = twitterComposer.text(message);
        }
        if (capturedImageBytes != null) {
            // The ints are read as rows of imageWidth pixels, starting at offset 0 with a stride
            // equal to the width, so a 100 by 50 image needs 5,000 ints. Float sizes are
            // truncated, so 99.9 becomes 99.
            twitterBitmap = Bitmap.createBitmap(capturedImageBytes, 0, (int) imageWidth, (int) imageWidth, (int) imageHeight, Bitmap.Config.ARGB_8888);
            if (ActivityCompat.checkSelfPermission(hackActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The bitmap and the composer stay in static fields while the permission dialog is
                // open. onRequestPermissionsResult picks them up under the TWITTER_COMPOSER
                // request code. If permission is denied, it clears them and reports a cancel.
                ActivityCompat.requestPermissions(hackActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, TWITTER_COMPOSER);
                return;
            }

            addBitmapToTwitterComposer();
        }
        else {
            hackActivity.startActivity(twitterComposer.createIntent());
        }
    }

    /**
     * Copies and reorders the pixels on the calling thread. Then, in a posted task, it points the
     * receiver at this share's callbacks and shares with the active session, authorizing first
     * when there is none. An authorization failure reports an error, and composer outcomes arrive
     * as the broadcast actions registered in setHackActivity.
     */
    public static void shareToTwitter(final String message, ByteBuffer capturedImageBytes, float imageWidth, float imageHeight, final String url, final long delegate, final long context, final long onSuccess, final long onError, final long onCancel) {
        // asIntBuffer reads four bytes per int in the ByteBuffer's byte order, starting at its
        // position. Copying into a newly allocated IntBuffer gives an array-backed buffer, so
        // array() can be used.
        IntBuffer sourceBuffer = (capturedImageBytes != null) ? capturedImageBytes.asIntBuffer() : null;
        IntBuffer intBuffer = (sourceBuffer != null) ? IntBuffer.allocate(sourceBuffer.capacity()) : null;
        if (intBuffer != null) {
            intBuffer.put(sourceBuffer);
        }
        final int[] bytes = (intBuffer != null) ? intBuffer.array() : null;
        if (bytes != null) {
            // Rotate the channels of each pixel into the order the bitmap expects
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i];
                // Moves the low byte to the top, so 0x11223344 becomes 0x44112233. Bytes laid out
                // R, G, B, A and read big-endian therefore come out as the A, R, G, B int that
                // ARGB_8888 takes.
                bytes[i] = Color.argb(Color.blue(value), Color.alpha(value), Color.red(value), Color.green(value));
            }
        }
        runTask(new Runnable() {
            @Override
            public void run() {
                // Set before any of the paths below, so the composer's broadcast or the cancel
                // from a denied permission reaches this share's callbacks.
                twitterResultReceiver.setup(delegate, context, onSuccess, onError, onCancel);

                // An existing session is reused. Without one, authorize starts the login flow, and
                // its result comes back through onActivityResult.
                twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
                if (twitterSession == null) {
                    twitterAuthClient = new TwitterAuthClient();
                    twitterAuthClient.authorize(AndroidWrapper.hackActivity, new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {
                            twitterSession = result.data;
                            performShareToTwitter(twitterSession, message, bytes, imageWidth, imageHeight, url);
                        }

                        @Override
                        public void failure(TwitterException e) {
                            shareToTwitterError(delegate, onError);
                        }
                    });
                }
                else {
                    performShareToTwitter(twitterSession, message, bytes, imageWidth, imageHeight, url);
                }
            }
        });
    }

    /**
     * Shows a link share dialog in automatic mode. Its outcome reaches the registered callback
     * through facebookCallbackManager after onActivityResult forwards the dialog's result, and
     * each outcome maps to one native callback.
     */
    public static void shareToFacebook(final String url, final long delegate, final long context, final long onSuccess, final long onError, final long onCancel) {
        runTask(new Runnable() {
            @Override
            public void run() {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
                ShareDialog dialog = new ShareDialog(hackActivity);
                dialog.registerCallback(facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        shareToFacebookSuccess(delegate, onSuccess, context);
                    }

                    @Override
                    public void onCancel() {
                        shareToFacebookCancel(delegate, onCancel);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        shareToFacebookError(delegate, onError);
                    }
                });
                dialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
        });
    }

    /**
     * Answers synchronously rather than through callback. The value is 0 when never set, 1 after
     * initPushNotification and 2 after disallowPushNotification.
     */
    public static void getPushNotificationStatus(long delegate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hackActivity);
        int status = prefs.getInt("PUSH_NOTIFICATION_STATUS", 0);
        GetPushNotificationStatusCallback(delegate, status);
    }

    /**
     * The write is posted, so getPushNotificationStatus sees 1 only after this task has run. From
     * then on apply updates the in-memory preferences at once, even though the disk write happens
     * later.
     */
    public static void initPushNotification() {
        runTask(new Runnable() {
            @Override
            public void run() {
                PreferenceManager.getDefaultSharedPreferences(hackActivity)
                    .edit()
                    .putInt("PUSH_NOTIFICATION_STATUS", 1)
                    .apply();
            }
        });
    }

    /**
     * Stores 2, the declined state read by getPushNotificationStatus. Like initPushNotification,
     * the write runs as a posted task.
     */
    public static void disallowPushNotification() {
        runTask(new Runnable() {
            @Override
            public void run() {
                PreferenceManager.getDefaultSharedPreferences(hackActivity)
                    .edit()
                    .putInt("PUSH_NOTIFICATION_STATUS", 2)
                    .apply();
            }
        });
    }

    public static String getFCMToken() {
        return MessagingService.getToken();
    }

    /**
     * Codes passed to GameCenterError. gameCenterError maps them to a logged message.
     */
    private static final int GAME_CENTER_ERROR_CODE_UNKNOWN = 0;
    private static final int GAME_CENTER_ERROR_CODE_NOT_AUTHENTICATED = 1;

    /**
     * Lets gameCenterError build an exception carrying a stack trace for printing and for
     * Crashlytics.
     */
    static class GameCenterException extends Exception {
        public GameCenterException(String text) {
            super(text);
        }
    }

    public static void gameCenterSuccess(final long delegate, final long onSuccess) {
        callback(new Runnable() {
            @Override
            public void run() {
                AndroidWrapper.GameCenterSuccess(delegate, onSuccess);
            }
        });
    }

    /**
     * Picks a message for the code, then throws and catches a GameCenterException so it can be
     * printed and logged with a stack trace before the code is reported to native code. The
     * Crashlytics log is skipped when Crashlytics.getInstance returns null.
     */
    public static void gameCenterError(final long delegate, final long onError, final int code) {
        String errorMessage = null;
        switch (code) {
            case GAME_CENTER_ERROR_CODE_UNKNOWN:
                errorMessage = "An unknown error occured when trying to sign in Google Play Games.";
                break;
            case GAME_CENTER_ERROR_CODE_NOT_AUTHENTICATED:
                errorMessage = "The user didn't sign in Google Play Games.";
                break;
            // Unknown codes are logged with a null message but are still reported with their own
            // value.
            default:
                errorMessage = null;
                break;
        }

        try {
            throw new GameCenterException(errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
            if (Crashlytics.getInstance() != null) {
                Crashlytics.logException(e);
            }
            callback(new Runnable() {
                @Override
                public void run() {
                    AndroidWrapper.GameCenterError(delegate, onError, code);
                }
            });
        }
    }

    /**
     * Converts the list to a native array inside the posted task, passes the pointer and frees it
     * right after the native call returns. Native code must copy whatever it needs during that
     * call.
     */
    public static void gameCenterLoadAchievementsSuccess(final long delegate, final long onSuccess, final List<Achievement> achievements) {
        callback(new Runnable() {
            @Override
            public void run() {
                long achievementsPointer = PlayerController.getInstance().getAchievementsArray(achievements);
                AndroidWrapper.GameCenterLoadAchievementsSuccess(delegate, onSuccess, achievementsPointer);
                PlayerController.getInstance().freeAchievementsArray(achievementsPointer);
            }
        });
    }

    /**
     * Callback values for the explicit sign-in that initGameCenter starts. onActivityResult reads
     * them when the 9001 result arrives, and a second explicit sign-in before then replaces them.
     */
    private static long gameCenterExplicitSignInDelegate = 0;
    private static long gameCenterExplicitSignInOnSuccess = 0;
    private static long gameCenterExplicitSignInOnError = 0;
    private static final int GAME_CENTER_EXPLICIT_SIGN_IN = 9001;

    /**
     * Tries a silent Play Games sign-in that also requests a server auth code for the later
     * Firebase sign-in. Success stores the account and reports at once. Failure stores the
     * callbacks and opens the sign-in screen, whose result completes in onActivityResult.
     */
    public static void initGameCenter(final long delegate, final long onSuccess, final long onError) {
        runTask(new Runnable() {
            @Override
            public void run() {
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode("YOUR_SERVER_CLIENT_ID")
                    .build();

                final GoogleSignInClient signInClient = GoogleSignIn.getClient(AndroidWrapper.hackActivity, options);
                signInClient
                    .silentSignIn()
                    .addOnCompleteListener(hackActivity, new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                signInAccount = task.getResult();
                                gameCenterSuccess(delegate, onSuccess);
                                // The popup view comes from handler, so a handler must be set
                                // here. Success has already been posted by this point.
                                Games.getGamesClient(hackActivity, signInAccount).setViewForPopups(handler.getRootView());
                            } else {
                                gameCenterExplicitSignInDelegate = delegate;
                                gameCenterExplicitSignInOnSuccess = onSuccess;
                                gameCenterExplicitSignInOnError = onError;

                                hackActivity.startActivityForResult(signInClient.getSignInIntent(), GAME_CENTER_EXPLICIT_SIGN_IN);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Uses the last signed-in account instead of signInAccount and also requires a non-empty
     * server auth code, so an account without one counts as not authenticated.
     */
    public static boolean isGameCenterAuthenticated() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(hackActivity);
        return account != null && !TextUtils.isEmpty(account.getServerAuthCode());
    }

    /**
     * The authentication check runs on the calling thread and reports NOT_AUTHENTICATED at once.
     * Otherwise success is reported as soon as the score is handed to the leaderboards client,
     * without waiting for the submission to finish.
     */
    public static void reportGameCenterEndlessScore(final int score, final long delegate, final long onSuccess, final long onError) {
        if (!isGameCenterAuthenticated()) {
            gameCenterError(delegate, onError, GAME_CENTER_ERROR_CODE_NOT_AUTHENTICATED);
            return;
        }

        runTask(new Runnable() {
            @Override
            public void run() {
                // Fills in the account that the check on the calling thread found.
                if (signInAccount == null) {
                    signInAccount = GoogleSignIn.getLastSignedInAccount(hackActivity);
                }

                Games.getLeaderboardsClient(hackActivity, signInAccount)
                        .submitScore(GAME_CENTER_ENDLESS_LEADERBOARD_ID, score);
                gameCenterSuccess(delegate, onSuccess);
            }
        });
    }

    /**
     * Request codes for the Play Games screens. No branch in onActivityResult matches them, so
     * their results are only passed through the general forwarding.
     */
    private static final int GAME_CENTER_LEADERBOARDS = 9002;
    private static final int GAME_CENTER_ACHIEVEMENTS = 9003;

    /**
     * Returns with no report when there is no account. Otherwise it shows a dialog whose positive
     * button opens all leaderboards and whose negative button opens achievements, each through an
     * intent fetched asynchronously.
     */
    public static void showGameCenterEndlessLeaderboard() {
        runTask(new Runnable() {
            @Override
            public void run() {
                if (signInAccount == null) {
                    signInAccount = GoogleSignIn.getLastSignedInAccount(hackActivity);
                }

                if (signInAccount == null) {
                    return;
                }

                // Lollipop and later use the device default light alert dialog style, and older
                // versions use the AlertDialog theme constant.
                int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                AlertDialog alertDialog = new AlertDialog.Builder(hackActivity, theme)
                    .setTitle(hackActivity.getString(R.string.google_play_games_title))
                    .setMessage(hackActivity.getString(R.string.google_play_games_message))
                    .setPositiveButton(hackActivity.getString(R.string.google_play_games_leaderboards), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Games.getLeaderboardsClient(hackActivity, signInAccount)
                                    .getAllLeaderboardsIntent()
                                    .addOnSuccessListener(
                                            new OnSuccessListener<Intent>() {
                                                @Override
                                                public void onSuccess(Intent intent) {
                                                    hackActivity.startActivityForResult(intent, GAME_CENTER_LEADERBOARDS);
                                                }
                                            }
                                    );
                        }
                    })
                    .setNegativeButton(hackActivity.getString(R.string.google_play_games_achievements), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Games.getAchievementsClient(hackActivity, signInAccount)
                                    .getAchievementsIntent()
                                    .addOnSuccessListener(
                                            new OnSuccessListener<Intent>() {
                                                @Override
                                                public void onSuccess(Intent intent) {
                                                    hackActivity.startActivityForResult(intent, GAME_CENTER_ACHIEVEMENTS);
                                                }
                                            });
                        }
                    })
                    .create();

                // The buttons exist only after the dialog is shown, so the icons are added in
                // onShow. The padding is 10 dp converted to pixels, so 20 px at density 2.0, and
                // API 23 and later tint each icon with its button's text colors.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface di) {
                        AlertDialog dialog = (AlertDialog) di;
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_games_badge_leaderboards_green, 0, 0, 0);
                        button.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, button.getResources().getDisplayMetrics()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            button.setCompoundDrawableTintList(button.getTextColors());
                        }
                        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_games_badge_achievements_green, 0, 0, 0);
                        button.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, button.getResources().getDisplayMetrics()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            button.setCompoundDrawableTintList(button.getTextColors());
                        }
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Tracks the pending unlocks of one report call and reports once the queue has emptied: an
     * error if any unlock failed, success otherwise.
     */
    static class UnlockAchievementsQueue {
        List<Achievement> queue = new ArrayList<>();
        boolean error = false;

        /**
         * Does nothing while unlocks are still outstanding. The error flag is never reset, so one
         * failure turns the final report into an UNKNOWN error.
         */
        void checkQueueEmpty(long delegate, long onSuccess, long onError) {
            if (queue.size() > 0) {
                return;
            }

            if (error) {
                gameCenterError(delegate, onError, GAME_CENTER_ERROR_CODE_UNKNOWN);
                return;
            }

            gameCenterSuccess(delegate, onSuccess);
        }

        /**
         * Only achievements at 100 percent completion are unlocked, and each is queued before its
         * request is made. The last check reports success at once when nothing qualified, for
         * example a list with completions of 40 and 80.
         */
        public void report(AchievementsClient client, List<Achievement> achievements, long delegate, long onSuccess, long onError) {
            for (final Achievement achievement : achievements) {
                if (achievement.completion < 100) {
                    continue;
                }

                queue.add(achievement);

                client.unlockImmediate(achievement.getIdentifier())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            queue.remove(achievement);
                            if (!task.isSuccessful()) {
                                error = true;
                            }
                            checkQueueEmpty(delegate, onSuccess, onError);
                        }
                    });
            }
            checkQueueEmpty(delegate, onSuccess, onError);
        }
    }

    public static void reportGameCenterAchievements(final List<Achievement> achievements, final long delegate, final long onSuccess, final long onError) {
        runTask(new Runnable() {
            @Override
            public void run() {
                if (signInAccount == null) {
                    signInAccount = GoogleSignIn.getLastSignedInAccount(hackActivity);
                }

                // Unlike showGameCenterEndlessLeaderboard, a missing account here is reported as
                // NOT_AUTHENTICATED.
                if (signInAccount == null) {
                    gameCenterError(delegate, onError, GAME_CENTER_ERROR_CODE_NOT_AUTHENTICATED);
                    return;
                }

                AchievementsClient client = Games.getAchievementsClient(hackActivity, signInAccount);
                // Each call gets a new queue, so overlapping reports track their own unlocks and
                // results.
                UnlockAchievementsQueue queue = new UnlockAchievementsQueue();
                queue.report(client, achievements, delegate, onSuccess, onError);
            }
        });
    }

    /**
     * load(false) allows cached data. Each achievement becomes 100 when unlocked and 0 otherwise,
     * and the buffer is released only after the list is built, because its entries are invalid
     * after release.
     */
    public static void loadGameCenterAchievements(final long delegate, final long onSuccess, final long onError) {
        runTask(new Runnable() {
            @Override
            public void run() {
                if (signInAccount == null) {
                    signInAccount = GoogleSignIn.getLastSignedInAccount(hackActivity);
                }

                if (signInAccount == null) {
                    gameCenterError(delegate, onError, GAME_CENTER_ERROR_CODE_NOT_AUTHENTICATED);
                    return;
                }

                Games.getAchievementsClient(hackActivity, signInAccount).
                        load(false).
                        addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                        if (!task.isSuccessful()) {
                            gameCenterError(delegate, onError, GAME_CENTER_ERROR_CODE_UNKNOWN);
                            return;
                        }

                        List<Achievement> achievements = new ArrayList<>();
                        AchievementBuffer buffer = task.getResult().get();
                        for (com.google.android.gms.games.achievement.Achievement achievement : buffer) {
                            achievements.add(new Achievement(achievement.getAchievementId(), achievement.getState() == com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED ? 100 : 0));
                        }
                        buffer.release();

                        gameCenterLoadAchievementsSuccess(delegate, onSuccess, achievements);
                    }
                });
            }
        });
    }

    /**
     * Vibration effects built by initHaptics. They stay null until it runs on API 26 or later, so
     * it must run before the trigger methods.
     */
    static VibrationEffect hapticSuccess;
    static VibrationEffect hapticWarning;
    static VibrationEffect hapticError;
    static VibrationEffect hapticImpact;

    /**
     * Follows the system haptic feedback setting. A missing setting counts as off, and so does a
     * missing activity.
     */
    static boolean isHapticFeedbackEnabled() {
        if (hackActivity == null) {
            return false;
        }

        return Settings.System.getInt(hackActivity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
    }

    public static void initHaptics() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Timings alternate off and on periods in milliseconds with amplitudes 0 and 1, and a
            // repeat of -1 plays once. Success is two 20 ms pulses 100 ms apart, warning is three,
            // and error is a 20 ms pulse followed by a 200 ms one.
            hapticSuccess = VibrationEffect.createWaveform(new long[] { 0, 20, 100, 20 }, new int[] { 0, 1, 0, 1 }, -1);
            hapticWarning = VibrationEffect.createWaveform(new long[] { 0, 20, 100, 20, 100, 20 }, new int[] { 0, 1, 0, 1, 0, 1 }, -1);
            hapticError = VibrationEffect.createWaveform(new long[] { 0, 20, 100, 200 }, new int[] { 0, 1, 0, 1 }, -1);
            hapticImpact = VibrationEffect.createOneShot(20, 1);
        }
    }

    /**
     * Acts only on API 26 and later, where VibrationEffect exists. Older devices get no vibration.
     */
    public static void hapticTriggerNotification(int type) {
        if (!isHapticFeedbackEnabled()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator vibrator = (Vibrator) hackActivity.getSystemService(Context.VIBRATOR_SERVICE);
            switch (type) {
                case HAPTIC_SUCCESS:
                    vibrator.vibrate(hapticSuccess);
                    break;
                case HAPTIC_WARNING:
                    vibrator.vibrate(hapticWarning);
                    break;
                case HAPTIC_ERROR:
                    vibrator.vibrate(hapticError);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A single 20 ms pulse at the lowest amplitude, under the same setting and API level checks as
     * notifications.
     */
    public static void hapticTriggerImpact() {
        if (!isHapticFeedbackEnabled()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator vibrator = (Vibrator) hackActivity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(hapticImpact);
        }
    }

    /**
     * Compares dot-separated integer versions and returns -1, 0 or 1. When every shared component
     * matches, the version with more components is greater, so "1.2" is below "1.2.0". A
     * non-numeric component makes Integer.parseInt throw.
     */
    static int compareVersions(String a, String b) {
        int d = 0;
        String[] aComponents = a.split("\\.");
        String[] bComponents = b.split("\\.");
        // The first differing component decides, so "2.0" against "1.5" gives 1.
        for (int i = 0; i < Math.min(aComponents.length, bComponents.length) && d == 0; ++i) {
            int aComponent = Integer.parseInt(aComponents[i]);
            int bComponent = Integer.parseInt(bComponents[i]);
            if (aComponent < bComponent) {
                d = -1;
            } else if (aComponent > bComponent) {
                d = 1;
            }
        }
        if (d == 0) {
            if (aComponents.length < bComponents.length) {
                d = -1;
            }
            else if (aComponents.length > bComponents.length) {
                d = 1;
            }
        }
        return d;
    }

    /**
     * Raising this shows the prompt again to users who rated when it was lower.
     */
    static String ASK_FOR_REVIEW_VERSION = "1.0";

    public static void askForReview() {
        // The dialog is shown while the stored version compares lower than ASK_FOR_REVIEW_VERSION.
        // The default "0.0" means a first launch always qualifies. Sending a rating writes
        // ASK_FOR_REVIEW_VERSION back, so the dialog is not shown again.
        if (compareVersions(PreferenceManager.getDefaultSharedPreferences(hackActivity).getString("ASK_FOR_REVIEW_VERSION", "0.0"), ASK_FOR_REVIEW_VERSION) < 0) {
            runTask(new Runnable() {
                @Override
                public void run() {
                    final int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                    // The review layout holds the five star views, vote_zero to vote_four, that
                    // onShow wires up.
                    final View view = hackActivity.getLayoutInflater().inflate(R.layout.review, null, false);
                    AlertDialog dialog = new AlertDialog.Builder(hackActivity, theme)
                            .setView(view)
                            .setTitle(hackActivity.getString(R.string.review_title))
                            .setMessage(hackActivity.getString(R.string.review_message))
                            .setNegativeButton(hackActivity.getString(R.string.review_negative_button), null)
                            .setPositiveButton(hackActivity.getString(R.string.review_positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceManager.getDefaultSharedPreferences(hackActivity)
                                            .edit()
                                            .putString("ASK_FOR_REVIEW_VERSION", ASK_FOR_REVIEW_VERSION)
                                            .apply();
                                    // The tag holds the id of the last star tapped. The button is
                                    // enabled only after a tap, so the tag is set by now. The
                                    // three highest stars open the store page and the two lowest
                                    // open a feedback mail.
                                    int value = (int) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getTag();
                                    if (value == R.id.vote_four || value == R.id.vote_three || value == R.id.vote_two) {
                                        openURL("market://details?id=YOUR_APPLICATION_ID");
                                    }
                                    else {
                                        ApplicationInfo applicationInfo = AndroidWrapper.hackActivity.getApplicationInfo();
                                        String appName = Uri.encode(AndroidWrapper.hackActivity.getPackageManager().getApplicationLabel(applicationInfo).toString());
                                        String appVersion = Uri.encode(getAppVersion());
                                        String body = Uri.encode(hackActivity.getString(R.string.review_mail_body));
                                        // Each part is URI-encoded before joining, so an app label
                                        // "Memo App" with version 1.0 gives the subject
                                        // [Memo%20App%20(v1.0)].
                                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "support@studio.example" + "?subject=[" + appName + "%20(v" + appVersion + ")]&body=" + body));
                                        AndroidWrapper.hackActivity.startActivity(intent);
                                    }
                                }
                            })
                            .create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface di) {
                            // The stars are stored in ascending order, which the click handler
                            // relies on to fill every star up to the tapped one.
                            ImageView[] stars = new ImageView[5];
                            stars[0] = view.findViewById(R.id.vote_zero);
                            stars[1] = view.findViewById(R.id.vote_one);
                            stars[2] = view.findViewById(R.id.vote_two);
                            stars[3] = view.findViewById(R.id.vote_three);
                            stars[4] = view.findViewById(R.id.vote_four);
                            final Button sendButton = ((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE);
                            ColorStateList colorStateList = sendButton.getTextColors();
                            // The send button starts dimmed and disabled, so no rating can be sent
                            // before a star is picked. The negative button stores nothing, so the
                            // dialog appears again on a later call.
                            sendButton.setAlpha(0.5f);
                            sendButton.setEnabled(false);
                            for (final ImageView star : stars) {
                                ImageViewCompat.setImageTintList(star, colorStateList);
                                star.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Stars up to and including the tapped one get the filled
                                        // image and later ones the empty image. For example,
                                        // tapping vote_two fills the first three stars and stores
                                        // vote_two's id as the tag.
                                        boolean empty = false;
                                        for (ImageView otherStar : stars) {
                                            otherStar.setImageResource(empty ? R.drawable.star_empty : R.drawable.star);
                                            if (otherStar == v) {
                                                sendButton.setTag(v.getId());
                                                empty = true;
                                            }
                                        }
                                        sendButton.setEnabled(true);
                                        sendButton.setAlpha(1.0f);
                                    }
                                });
                            }
                        }
                    });

                    dialog.show();
                }
            });
        }
    }

    /**
     * The terms show while the stored version is below TERMS_VERSION. A first launch reads the
     * default "0.0", so it shows them.
     */
    public static boolean shouldShowTerms() {
        return compareVersions(PreferenceManager.getDefaultSharedPreferences(hackActivity).getString("TERMS_VERSION", "0.0"), TERMS_VERSION) < 0;
    }

    /**
     * Stores TERMS_VERSION, so shouldShowTerms returns false afterward.
     */
    public static void agreeToTerms() {
        PreferenceManager.getDefaultSharedPreferences(hackActivity)
                .edit()
                .putString("TERMS_VERSION", TERMS_VERSION)
                .apply();
    }

    /**
     * A URI query takes priority: it goes to processUrlQuery and the extras are ignored. Otherwise
     * giftcode and referrer extras go to processNotification when at least one is present, and an
     * intent with neither is ignored.
     */
    private static void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (data != null) {
            String query = data.getQuery();
            if (query != null) {
                DeepLinkManager.getInstance().processUrlQuery(query);
                return;
            }
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Map<String, String> values = new HashMap<>();
            if (extras.containsKey("giftcode")) {
                // containsKey is checked first, so the map holds only keys that were sent. A key
                // whose value is not a string maps to null.
                values.put("giftcode", extras.getString("giftcode"));
            }
            if (extras.containsKey("referrer")) {
                values.put("referrer", extras.getString("referrer"));
            }
            if (values.size() > 0) {
                DeepLinkManager.getInstance().processNotification(values);
                return;
            }
        }
    }

    /**
     * Kept in a static field because SharedPreferences holds its listeners only weakly, and
     * without a strong reference the listener could be collected and stop firing. Each consent key
     * defaults to true, as in setHackActivity.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            switch (key) {
                case "firebase_consent":
                    // Firebase consent takes effect only when it changes, because setHackActivity
                    // does not read this key at startup.
                    FirebaseApp.getInstance().setDataCollectionDefaultEnabled(preferences.getBoolean("firebase_consent", true));
                    break;
                case "facebook_consent":
                    FacebookSdk.setAutoLogAppEventsEnabled(preferences.getBoolean("facebook_consent", true));
                    FacebookSdk.setAdvertiserIDCollectionEnabled(preferences.getBoolean("facebook_consent", true));
                    break;
                case "crashlytics_consent":
                    // Re-initializes Fabric with or without the Crashlytics kit to match the new
                    // consent value.
                    if (preferences.getBoolean("crashlytics_consent", true)) {
                        Fabric.with(hackActivity, new Crashlytics());
                    }
                    else {
                        Fabric.with(hackActivity);
                    }
            }
        }
    };

    /**
     * New intents sent to the running activity get the same deep-link handling as the launch
     * intent.
     */
    public static void onNewIntent(Intent intent) {
        handleDeepLink(intent);
    }

    /**
     * Each lifecycle method ignores calls from any activity other than the current one and logs an
     * error instead.
     */
    public static void onActivityStart(Activity activity) {
        if (activity != hackActivity) {
            Log.e(TAG, "Not the current activity.");
            return;
        }

        Chartboost.onStart(hackActivity);
    }

    public static void onActivityStop(Activity activity) {
        if (activity != hackActivity) {
            Log.e(TAG, "Not the current activity.");
            return;
        }

        Chartboost.onStop(hackActivity);
    }

    public static void onActivityResume(Activity activity) {
        if (activity != hackActivity) {
            Log.e(TAG, "Not the current activity.");
            return;
        }

        // A pending settings dismiss is sent to native code directly, not through callback. Both
        // values are then zeroed, so it fires only once.
        if (settingsDelegate != 0 && settingsOnDismiss != 0) {
            SettingsDismiss(settingsDelegate, settingsOnDismiss);
            settingsOnDismiss = settingsDelegate = 0;
        }

        IronSource.onResume(hackActivity);
        Chartboost.onResume(hackActivity);
        AdMobManager.getInstance(hackActivity).onResume();
    }

    public static void onActivityPause(Activity activity) {
        if (activity != hackActivity) {
            Log.e(TAG, "Not the current activity.");
            return;
        }

        IronSource.onPause(hackActivity);
        Chartboost.onPause(hackActivity);
        AdMobManager.getInstance(hackActivity).onPause();
    }

    /**
     * Forwards destruction to Chartboost, AdMobManager and PurchasesManager. hackActivity stays
     * set until setHackActivity(null) is called.
     */
    public static void onActivityDestroy(Activity activity) {
        if (activity != hackActivity) {
            Log.e(TAG, "Not the current activity.");
            return;
        }

        Chartboost.onDestroy(hackActivity);
        AdMobManager.getInstance(hackActivity).onDestroy();
        PurchasesManager.getInstance(hackActivity).onDestroy();
    }

    /**
     * Only the Twitter storage request is handled, and the activity is not checked. A denial
     * clears the pending share and passes the receiver a cancel intent with the same action as the
     * composer's cancel broadcast.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        if (requestCode == TWITTER_COMPOSER) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                addBitmapToTwitterComposer();
            }
            else {
                twitterBitmap = null;
                twitterComposer = null;
                twitterResultReceiver.onReceive(activity, new Intent("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL"));
            }
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity != hackActivity) {
            Log.e(TAG, "Not the current activity.");
            return;
        }

        // Every result goes to purchases, then to Facebook, then to Twitter when an auth client
        // exists, before the Play Games sign-in code is checked.
        PurchasesManager.getInstance(hackActivity).onActivityResult(requestCode, resultCode, data);

        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == GAME_CENTER_EXPLICIT_SIGN_IN) {
            // Missing data or a failed sign-in reports NOT_AUTHENTICATED to the callbacks that
            // initGameCenter stored.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                signInAccount = result.getSignInAccount();
                gameCenterSuccess(gameCenterExplicitSignInDelegate, gameCenterExplicitSignInOnSuccess);
                Games.getGamesClient(hackActivity, signInAccount).setViewForPopups(handler.getRootView());
            }
            else {
                gameCenterError(gameCenterExplicitSignInDelegate, gameCenterExplicitSignInOnError, GAME_CENTER_ERROR_CODE_NOT_AUTHENTICATED);
            }
        }
    }

    /**
     * Returns what Chartboost reports for the back press, or false when the activity is not the
     * current one.
     */
    public static boolean onActivityBackPressed(Activity activity) {
        if (activity != hackActivity) {
            Log.e(TAG, "Not the current activity.");
            return false;
        }

        return Chartboost.onBackPressed();
    }
}
