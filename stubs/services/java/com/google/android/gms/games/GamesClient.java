// Stand-in for the Play Games client (not served here): keeps the view set for pop-ups.
package com.google.android.gms.games;

import android.content.Context;
import android.view.View;

public class GamesClient {
    private static Context popupsApp;
    private static View popupsView;
    private final Context app;

    GamesClient(Context app) {
        this.app = app;
    }

    /**
     * This stub only stores the view; the real client shows its pop-ups in it.
     */
    public void setViewForPopups(View view) {
        synchronized (GamesClient.class) {
            popupsApp = app;
            popupsView = view;
        }
    }

    // Read-back: the view last set for pop-ups in this context's app, or null.
    public static synchronized View getViewForPopups(Context context) {
        return popupsApp == context.getApplicationContext() ? popupsView : null;
    }
}
