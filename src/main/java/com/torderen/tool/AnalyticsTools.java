/*
 * Sends Google Analytics events, screen views and exception reports through one singleton that
 * caches a Tracker per target. initialize must run before sendEvent or sendScreenView, which throw
 * otherwise, while sendException initializes the singleton itself from the context it is given.
 * getTracker creates the APP tracker on first use from the R.xml.app_tracker config, with
 * advertising id collection on, and reuses it afterwards. Exception reports pack the version code,
 * exception type, message, a trimmed stack trace and thread name into one description string.
 */
package com.torderen.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderen.tangram2.R;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public final class AnalyticsTools {
    /**
     * Filled lazily and only inside the synchronized getTracker.
     */
    private final Map<Target, Tracker> trackers = new HashMap<>();

    private static AnalyticsTools instance;
    /**
     * Holds the application context, so a passed activity is not kept alive by the singleton.
     */
    private final Context context;

    public enum Target {
        APP
    }

    /**
     * Later calls keep the first instance and ignore their context.
     */
    public static synchronized void initialize(Context context) {
        if(instance == null) {
            instance = new AnalyticsTools(context);
        }
    }

    public static synchronized AnalyticsTools getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    private AnalyticsTools(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create and store a single tracker per target.
     */
    synchronized public Tracker getTracker(Target trackerId) {
        if (!trackers.containsKey(trackerId)) {
            switch(trackerId) {
                case APP:
                    Tracker t = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                    t.enableAdvertisingIdCollection(true);
                    trackers.put(trackerId, t);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + trackerId);
            }
        }
        return trackers.get(trackerId);
    }

    public static void sendEvent(String action) {
        sendEvent(action, "General");
    }

    public static void sendEvent(String action, String category) {
        if(instance == null) {
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        Tracker t = instance.getTracker(Target.APP);
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    public static void sendScreenView(String name) {
        if(instance == null) {
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        Tracker appTracker = instance.getTracker(Target.APP);
        appTracker.setScreenName(name);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendException(Context context, Exception e, boolean fatal) {
        if(instance == null) {
            initialize(context);
        }

        // Caps on description length, listed frames and frames always listed regardless of
        // package.
        final int MAX_EXC_LEN = 340;
        final int MAX_TRACE_EL = 8;
        final int MAX_OWN_EL0 = 4;

        StringBuilder trace = new StringBuilder();

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            trace.append("v").append(info.versionCode).append(" ");
        } catch (PackageManager.NameNotFoundException e1) {
            //supressed
        }

        trace.append(fatal ? "Fatal " : "").append(e.getClass().getSimpleName());
        if(e.getMessage() != null) {
            trace.append("(").append(e.getMessage()).append(")");
        }
        trace.append(" in: ");

        int listedFrames = 0;
        StackTraceElement[] traceTab = e.getStackTrace();
        // Length is checked before each frame is appended, so the text can run past 340 by up to
        // one frame line.
        for(int k=0; k < traceTab.length && listedFrames < MAX_TRACE_EL && trace.length() < MAX_EXC_LEN; k++) {
            // The first four frames are always listed; after that only frames from
            // com.torderen, with "..." marking where the cutoff starts.
            if(k<MAX_OWN_EL0 || traceTab[k].getClassName().contains("com.torderen")) {
                listedFrames++;
                // The app package prefix is shortened to "my", and the source line follows "f:".
                trace.append(traceTab[k].getClassName().replace(context.getPackageName(), "my")).append(".").append(traceTab[k].getMethodName()).append("(f:").append(traceTab[k].getLineNumber()).append(")").append("; ");
            }else if(k == MAX_OWN_EL0) {
                trace.append("... ");
            }
        }

        // The thread name separates reports raised from the UI thread from those raised on worker
        // threads.
        trace.append("{").append(Thread.currentThread().getName()).append("}");

        instance.getTracker(Target.APP).send(new HitBuilders.ExceptionBuilder().setDescription(trace.toString()).setFatal(fatal).build());
    }

    public static void reportException(Context context, Exception e, boolean fatal) {
        // Same as sendException, under a second name.
        sendException(context, e, fatal);
    }
}
