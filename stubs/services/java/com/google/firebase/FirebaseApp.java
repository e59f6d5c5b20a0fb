// Stand-in for the Firebase default app (not served here): keeps the data collection switch.
package com.google.firebase;

public class FirebaseApp {
    private static final FirebaseApp instance = new FirebaseApp();
    private volatile boolean dataCollectionDefaultEnabled = true;

    public static FirebaseApp getInstance() {
        return instance;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        dataCollectionDefaultEnabled = enabled;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }
}
