// Stand-in for Google Analytics for Android's tracker (play-services-analytics), which Maven
// Central does not serve: each hit it is sent, with the tracker's own fields (tracking id, screen
// name), is recorded in hits instead of being dispatched.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    /** Each hit any tracker sent, its fields by their parameter names ("&t", "&ec", …). */
    public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, String> fields = new TreeMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(fields);
        hit.putAll(params);
        hits.add(hit);
    }
}
