// Stand-in for Google Analytics (Tracker): every hit sent is kept in memory (with the app name, version and
// current screen name set on the tracker) and logged with Log.d; nothing leaves the machine.
// getSentHits() is the stand-in's own addition, so tests can observe the hits.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker() {
    }

    /**
     * Ignored here; the real Tracker turns advertising ID collection on or off.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public synchronized void setAppVersion(String version) {
        fields.put("&av", version);
    }

    public synchronized void setAppName(String name) {
        fields.put("&an", name);
    }

    public synchronized void setScreenName(String name) {
        fields.put("&cd", name);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(fields);
        recorded.putAll(hit);
        sentHits.add(recorded);
        Log.d("Tracker", "hit " + recorded);
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
