/*
 * Wraps a Google Analytics tracker for native callers. Initialize stores the context and then, on
 * the UI thread, builds the tracker with the given dispatch period. Send and SetScreenName post
 * event and screen-view hits on the UI thread. The tracker only exists after that later UI-thread
 * post, so calls made before it are logged and dropped.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class GoogleAnalytics {
    private static Context context;
    private static String logTag = "GOOGLE_ANALYTICS";
    private static Tracker tracker;
    
    /**
     * The host must be an Activity, because runOnMainThread casts it. A null host leaves the
     * tracker unbuilt, so every later call is dropped.
     */
    public static void Initialize(Context host, final String tracking_id, final int dispatch_period)
    {
        context = host;
        runOnMainThread(new Runnable()
        {
            public void run()
            {
                com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
                if(analytics == null)
                {
                    Log.e(logTag, "GoogleAnalytics.Initialize, analytics == null.");
                    return;
                }
                analytics.setLocalDispatchPeriod(dispatch_period);
                
                tracker = analytics.newTracker(tracking_id);
                
            }
        });
    }
    
    /**
     * Maps the arguments to event fields: name becomes the action, id the category, type the label
     * and value the value.
     */
    public static void Send(final String name ,final  String id, final String type , final long value)
    {
        if(tracker == null)
        {
            Log.e(logTag, "GoogleAnalytics.Send, ms_tracker == null.");
            return;
        }
        runOnMainThread(new Runnable()
        {
            public void run()
            {
                Tracker currenttracker = tracker;
                HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                event.setAction(name);
                event.setCategory(id);
                event.setLabel(type);
                event.setValue(value);
                currenttracker.send(event.build());
            }
        });
    }
    
    /**
     * Sets the screen name on the tracker, so it applies to later hits, and sends a screen-view
     * hit.
     */
    public static void SetScreenName(final String screen_name)
    {
        if(tracker == null)
        {
            Log.e(logTag, "GoogleAnalytics.Send, ms_tracker == null.");
            return;
        }
        runOnMainThread(new Runnable()
        {
            public void run()
            {
                tracker.setScreenName(screen_name);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        });
    }
    
    private static void runOnMainThread(Runnable runnable) {
        if(context == null) return;
        Activity activity = (Activity) context;
        activity.runOnUiThread(runnable);
    }
};
