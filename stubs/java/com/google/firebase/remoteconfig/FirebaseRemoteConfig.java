// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (works only with Google's servers), with the old
// API that com.evnevel.comunication.firebase.RemoteConfig calls. getString answers, in order: the value last
// activated, the default from the XML resource given to setDefaults (read through the application's resources;
// format <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>), or "".
// There is no remote server: fetch(long) gives an already-completed Task (the real play-services-tasks one, whose
// listeners run on the main looper), and a fetched value exists only where a test sets one with
// FirebaseRemoteConfig.setFetchedValue(key, value); it becomes active on the next activateFetched().
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> fetched = new HashMap<String, String>();

    private final Map<String, String> defaults = new HashMap<String, String>();
    private final Map<String, String> active = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** For tests: a value "fetched from the server", active after the next activateFetched(). */
    public static void setFetchedValue(String key, String value) {
        synchronized (fetched) {
            fetched.put(key, value);
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    public void setDefaults(int resourceId) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null) {
                        synchronized (defaults) {
                            defaults.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the remote config defaults " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // cacheExpirationSeconds is ignored; the real fetch reuses its cache while the cache is
        // younger than that many seconds.
        return Tasks.forResult(null);
    }

    /** Makes the values set with setFetchedValue active; false when there was none. */
    public boolean activateFetched() {
        synchronized (fetched) {
            if (fetched.isEmpty()) {
                return false;
            }
            synchronized (active) {
                // Merged into what is active, so a key activated earlier stays; the real
                // activateFetched replaces the whole active set with the fetched one.
                active.putAll(fetched);
            }
            fetched.clear();
            return true;
        }
    }

    public String getString(String key) {
        synchronized (active) {
            if (active.containsKey(key)) {
                return active.get(key);
            }
        }
        synchronized (defaults) {
            return defaults.containsKey(key) ? defaults.get(key) : "";
        }
    }
}
