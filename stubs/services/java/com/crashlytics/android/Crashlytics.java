// Stand-in for Crashlytics (not served here): the kit Fabric was last started with keeps each logged exception.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

/**
 * Exceptions stay in memory, whereas real Crashlytics reports them as non-fatals, and they are
 * dropped when Fabric holds no Crashlytics kit.
 */
public class Crashlytics extends Kit {
    private final List<Throwable> loggedExceptions = new ArrayList<>();

    public static Crashlytics getInstance() {
        for (Kit kit : Fabric.getKits()) {
            if (kit instanceof Crashlytics) {
                return (Crashlytics) kit;
            }
        }
        return null;
    }

    public static void logException(Throwable throwable) {
        Crashlytics instance = getInstance();
        if (instance != null) {
            instance.loggedExceptions.add(throwable);
        }
    }

    public List<Throwable> getLoggedExceptions() {
        return loggedExceptions;
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
