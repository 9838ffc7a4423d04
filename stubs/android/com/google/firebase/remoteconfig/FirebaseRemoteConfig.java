// Stand-in for Firebase Remote Config: no config service here, so every value comes from the defaults the
// app sets (an XML resource of <entry><key/><value/></entry> pairs) and a fetch completes at once with
// nothing new. The resource is read with the application context that FirebaseAnalytics.getInstance(Context)
// passes on; until that context is known, the resource id is kept and read at the first lookup.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private final Map<String, String> mDefaults = new HashMap<String, String>();
    private Context mContext;
    private int mPendingDefaultsResId;

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public synchronized void useContext(Context context) {
        mContext = context;
    }

    public synchronized void setDefaults(int resourceId) {
        mPendingDefaultsResId = resourceId;
        readPendingDefaults();
    }

    // As in the real API, these defaults replace the ones set before (tests set their own values this way).
    public synchronized void setDefaults(Map<String, Object> defaults) {
        mPendingDefaultsResId = 0;
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    private void readPendingDefaults() {
        if (mPendingDefaultsResId == 0 || mContext == null) {
            return;
        }
        mDefaults.clear();
        XmlResourceParser parser = mContext.getResources().getXml(mPendingDefaultsResId);
        mPendingDefaultsResId = 0;
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    if (key != null) {
                        mDefaults.put(key, value == null ? "" : value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults: " + e);
        } finally {
            parser.close();
        }
    }

    private synchronized String getValue(String key) {
        readPendingDefaults();
        String value = mDefaults.get(key);
        return value == null ? "" : value.trim();
    }

    public String getString(String key) {
        return getValue(key);
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getValue(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        String value = getValue(key);
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        return false;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo();
    }
}
