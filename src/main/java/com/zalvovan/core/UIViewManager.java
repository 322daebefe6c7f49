/*
 * Maps integer codes to the view service that handles them, using inclusive code ranges.
 * registerView stores each range in a TreeMap keyed by its lower bound. findView picks the entry
 * with the greatest lower bound not above the code and accepts it only if the code is within that
 * entry's upper bound. show forwards to the found service or reports failure to the listener.
 */
package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.plugin.IUIView;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class UIViewManager {
    private static final String logTag = UIViewManager.class.getCanonicalName();

    private class UIViewRange {
        public IUIView iUIView;
        public int upper;
    }

    private static class UIViewManagerSingleton {
        static final UIViewManager instance = new UIViewManager();
    }

    private class ViewEntry {
        public int upper;
        public IUIView view;
    }

    private NavigableMap<Integer, ViewEntry> views = new TreeMap<Integer, ViewEntry>();

    /**
     * Example: with ranges 100–199 and 300–399, code 250 floors to the 100 entry, and 250 > 199
     * gives null. Code 50 has no floor entry, which also gives null. With overlapping ranges, only
     * the one with the nearest lower bound is ever checked.
     */
    private IUIView findView(int code) {
        Map.Entry<Integer, ViewEntry> entry = views.floorEntry(code);
        return entry == null || code > entry.getValue().upper ? null : entry.getValue().view;
    }

    public static UIViewManager getInstance() {
        return UIViewManagerSingleton.instance;
    }

    public void show(int code, UIView.UIViewListener listener) {
        IUIView service = findView(code);
        if (service == null) {
            // A null listener means an unsupported code is dropped with no log and no callback.
            if (listener != null) {
                Log.e(logTag, "Not Supported UIView: " + code);
                listener.onFailed();
            }
            return;
        }
        service.show(code, listener);
    }

    /**
     * Both bounds are inclusive; registering again with the same lower bound replaces the earlier
     * range whatever its upper bound.
     */
    void registerView(int lower, int upper, IUIView service) {
        ViewEntry viewEntry = new ViewEntry();
        viewEntry.upper = upper;
        viewEntry.view = service;
        views.put(lower, viewEntry);
    }

    private UIViewManager() {
    }

    private static class UIViewManagerHolder {
        static final UIViewManager instance = new UIViewManager();
    }
}
