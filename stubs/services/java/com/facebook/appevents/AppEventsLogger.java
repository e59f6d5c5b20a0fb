// Stand-in for Facebook App Events (not served here): keeps each logged event so a run can read it back.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<LoggedEvent> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Events are kept in memory and never sent, unlike Facebook.
     */
    public void logEvent(String eventName, Bundle parameters) {
        events.add(new LoggedEvent(eventName, parameters));
    }

    // Live list of every logged event; tests may clear() it.
    public static List<LoggedEvent> getLoggedEvents() {
        return events;
    }

    public static final class LoggedEvent {
        public final String name;
        public final Bundle parameters;

        LoggedEvent(String name, Bundle parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }
}
