// Stand-in for the Kochava tracker SDK (com.kochava.base.Tracker), which Maven Central does not
// serve. Once configured with an app GUID it records each event it is sent, as "name data", in
// events; events sent before that are dropped, as the SDK drops them.
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Tracker {
    /** Each event the tracker got, as "name data". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static String appGuid;

    private Tracker() {
    }

    public static void configure(Configuration configuration) {
        appGuid = configuration.appGuid;
    }

    public static void sendEvent(String eventName, String eventData) {
        if (appGuid == null || appGuid.isEmpty()) {
            return;
        }
        // Recorded in memory only; the real tracker sends the event to its servers.
        events.add(eventName + " " + eventData);
    }

    public static final class Configuration {
        private String appGuid;

        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        /**
         * The level is ignored and nothing is logged.
         */
        public Configuration setLogLevel(int logLevel) {
            return this;
        }
    }
}
