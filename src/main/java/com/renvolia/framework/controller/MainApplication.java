package com.renvolia.framework.controller;

import android.app.Activity;
import android.os.Bundle;

import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The application base of an app on the framework. At start it reads the app's configuration
 * (assets/config.json: sections of string values, and a list of stations), loads the settings,
 * starts and binds the player services (init()) and sets up casting. Activities read the
 * configuration (config, currentStation: the first station), the settings and the analytics from
 * it, and can ask isBackground().
 */
public class MainApplication extends StreamingApplication {

    private static final String TAG = "MainApplication";
    public static final String CONFIG_FILE = "config.json";
    public static final String SETTINGS_NAME = "settings";

    /**
     * Set in onCreate and null before it, so callers outside the application check getInstance for
     * null.
     */
    public static MainApplication theApp = null;

    /** Activities started and not stopped; none means the app is in the background. */
    private static int startedActivities = 0;

    public Config config = null;
    public Station currentStation = null;
    public Settings settings = null;
    public Analytics analytics = null;
    public boolean frameworkInitialised = false;

    public static MainApplication getInstance() {
        return theApp;
    }

    /**
     * A new activity starts before the previous one stops, so moving between screens never drops
     * the count to zero.
     */
    public static boolean isBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code run by init or casting setup can already reach getInstance.
        theApp = this;
        registerActivityLifecycleCallbacks(activityCounter);

        config = Config.load(this);
        // A missing config or one without stations leaves currentStation null.
        if (config != null && config.getStationCount() > 0) {
            currentStation = config.getStation(0);
        }
        settings = new Settings();
        settings.load(this, SETTINGS_NAME);
        analytics = new Analytics();

        init();
        AimChromecast.getInstance().initialise(this, null, null);

        // False only when the config could not be read. Settings, player and casting are set up
        // either way.
        frameworkInitialised = config != null;
    }

    private final ActivityLifecycleCallbacks activityCounter = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Never goes below zero, even for a stop without a matching start.
            if (startedActivities > 0) {
                startedActivities--;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * The app's configuration: named sections of string values (getValue("urls", "ratingUrl"))
     * and the stations.
     */
    public static class Config {

        private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();
        private final List<Station> stations = new ArrayList<Station>();

        /** Reads CONFIG_FILE from the app's assets; null if it is missing or not valid JSON. */
        static Config load(android.content.Context context) {
            try {
                InputStream in = context.getAssets().open(CONFIG_FILE);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reads to the end of the asset. The whole file is decoded as UTF-8 before
                // parsing.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return parse(out.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Cannot read " + CONFIG_FILE + ": " + e.getMessage());
                return null;
            }
        }

        /** An object value is a section of strings; "stations" is the array of stations. */
        static Config parse(String json) throws JSONException {
            Config config = new Config();
            JSONObject root = new JSONObject(json);
            // Every object-valued key becomes a section. The "stations" array is read separately,
            // and other top-level values are ignored.
            for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject section = root.optJSONObject(name);
                if (section != null) {
                    config.sections.put(name, strings(section));
                }
            }
            JSONArray stations = root.optJSONArray("stations");
            if (stations != null) {
                for (int i = 0; i < stations.length(); i++) {
                    // A station entry that is not an object throws, and load then returns null for
                    // the whole config.
                    config.stations.add(new Station(strings(stations.getJSONObject(i))));
                }
            }
            return config;
        }

        private static Map<String, String> strings(JSONObject object) {
            Map<String, String> values = new HashMap<String, String>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON nulls are skipped so getValue returns null, not "null". Numbers and
                // booleans are kept as text, e.g. 5 becomes "5".
                if (!object.isNull(key)) {
                    values.put(key, object.optString(key));
                }
            }
            return values;
        }

        /** The value, or null when the section or the key is missing. */
        public String getValue(String section, String key) {
            Map<String, String> values = sections.get(section);
            return values == null ? null : values.get(key);
        }

        public boolean hasValue(String section, String key) {
            return getValue(section, key) != null;
        }

        public int getStationCount() {
            return stations.size();
        }

        public Station getStation(int idx) {
            // idx must be between 0 and getStationCount() - 1.
            return stations.get(idx);
        }
    }

    /**
     * One station of the configuration: its values by key (getValue("newsFeedUrl")).
     */
    public static class Station {

        private final Map<String, String> values;

        Station(Map<String, String> values) {
            // Keeps the map it is given, not a copy.
            this.values = values;
        }

        /** The value, or null when the station has none. */
        public String getValue(String key) {
            return values.get(key);
        }
    }

    /**
     * Stand-in for the outside analytics service: the activities tell it when they start and
     * stop, and the events are written to the log.
     */
    public static class Analytics {

        /**
         * Only writes to the log; nothing is sent.
         */
        public void sendAnalyticsStartActivity(Activity activity) {
            Log.d(TAG, "Analytics: start " + activity.getClass().getSimpleName());
        }

        public void sendAnalyticsStopActivity(Activity activity) {
            Log.d(TAG, "Analytics: stop " + activity.getClass().getSimpleName());
        }
    }
}
