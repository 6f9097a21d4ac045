// Replacement for Firebase Remote Config (com.google.firebase.remoteconfig), not the real SDK: values
// come from the app's defaults XML (defaultsMap/entry/key,value); there is no server, so a fetch
// succeeds with nothing new. Absent keys read as 0, false and "".
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds every key and value read by setDefaults in one map, which getString reads under the same
 * lock; getLong and getBoolean parse its result.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The settings are ignored, unlike the SDK, which applies them.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public synchronized void setDefaults(int resourceId) {
        values.clear();
        try (XmlResourceParser xml = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String key = null, value = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && xml.getName().equals("key")) key = xml.nextText();
                else if (event == XmlPullParser.START_TAG && xml.getName().equals("value")) value = xml.nextText();
                else if (event == XmlPullParser.END_TAG && xml.getName().equals("entry")) {
                    values.put(key, value);
                    key = value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("remote config defaults", e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        return getString(key).trim().toLowerCase().matches("1|true|t|yes|y|on");
    }
}
