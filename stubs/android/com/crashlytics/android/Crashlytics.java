// Stand-in for Crashlytics (Fabric crash reporting): no reporting service here, so it writes to the log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final Crashlytics sInstance = new Crashlytics();

    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return sInstance;
    }

    public static class Core {
        public void setUserIdentifier(String identifier) {
            Log.i("Crashlytics", "user: " + identifier);
        }

        public void log(String message) {
            Log.i("Crashlytics", message);
        }
    }
}
