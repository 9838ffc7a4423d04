// Stand-in for Firebase Analytics: no analytics service here, so events and user properties go to the log
// only. It also hands the application context to the remote-config stand-in, which reads its defaults with it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseRemoteConfig.getInstance().useContext(context.getApplicationContext());
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", "user property " + name + "=" + value);
    }
}
