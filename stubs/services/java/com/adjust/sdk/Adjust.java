// Stand-in for the Adjust SDK (not served here): keeps the config, session resumes and pauses, and tracked events.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls are only recorded in memory and nothing is sent to Adjust's servers, and onCreate wipes
 * the earlier records.
 */
public class Adjust {
    private static AdjustConfig config;
    private static int resumeCount;
    private static int pauseCount;
    private static final List<AdjustEvent> events = new ArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        resumeCount = 0;
        pauseCount = 0;
        events.clear();
    }

    public static void onResume() {
        resumeCount++;
    }

    public static void onPause() {
        pauseCount++;
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static AdjustConfig getConfig() {
        return config;
    }

    public static int getResumeCount() {
        return resumeCount;
    }

    public static int getPauseCount() {
        return pauseCount;
    }

    public static List<AdjustEvent> getTrackedEvents() {
        return events;
    }
}
