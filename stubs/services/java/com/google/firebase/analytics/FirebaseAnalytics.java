// Stand-in for Firebase Analytics (not served here): keeps each logged event and the current screen so a run can read them back.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    public static class Event {
        public static final String LEVEL_START = "level_start";
        public static final String LEVEL_END = "level_end";
        public static final String POST_SCORE = "post_score";
        public static final String EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    }

    public static class Param {
        public static final String LEVEL_NAME = "level_name";
        public static final String SUCCESS = "success";
        public static final String LEVEL = "level";
        public static final String SCORE = "score";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
        public static final String VALUE = "value";
        public static final String ITEM_NAME = "item_name";
    }

    private static FirebaseAnalytics instance;
    private final Context app;
    private final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());
    private volatile String screenName;
    private volatile String screenClass;

    private FirebaseAnalytics(Context app) {
        this.app = app;
    }

    // One instance per application, so a fresh app starts with no events.
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    /**
     * The activity is ignored, and a null screenClassOverride is kept as null, whereas Firebase
     * falls back to the activity's class name.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        this.screenName = screenName;
        this.screenClass = screenClassOverride;
    }

    /**
     * Events are only held in memory for getLoggedEvents, with no name checks or upload.
     */
    public void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params));
    }

    public List<Pair<String, Bundle>> getLoggedEvents() {
        return events;
    }

    public String getCurrentScreenName() {
        return screenName;
    }

    public String getCurrentScreenClass() {
        return screenClass;
    }
}
