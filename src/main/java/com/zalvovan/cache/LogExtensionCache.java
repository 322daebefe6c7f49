package com.zalvovan.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A process-wide map of string values keyed by name. Listeners are told of each new key, overwrite
 * and removal.
 */
public class LogExtensionCache {
    private Map<String, Object> entries = Collections.synchronizedMap(new HashMap<>());
    private Vector<CacheEventListener> listeners = new Vector<>();

    private static class SingletonHolder {
        static final LogExtensionCache instance = new LogExtensionCache();
    }

    /**
     * Returns the singleton instance of LogExtensionCache.
     */
    public static LogExtensionCache getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Private constructor to prevent usage of class constructor from other classes.
     */
    private LogExtensionCache() {

    }

    /**
     * Returns the cached element with the key {@code key} from the cache.
     *
     * @param key the key of the requested cache element
     * @return the cached element or {@code null}, if the requested element is not stored in this cache manager
     */
    public String get(String key) {

        if (entries == null)
            return null;

        // A missing key and a stored null both give null, so get cannot tell them apart.
        Object entry = entries.get(key);
        if (entry == null)
            return null;
        else if (entry instanceof String) {
            return (String) entry;
        } else
            return null;
    }

    /**
     * Returns a set of the keys in the cache.
     *
     * @return a set containing the keys in the cache.
     */
    public Set<String> keySet() {

        if (entries == null)
            return null;

        // The live key set of the map is returned, so later puts and removes show through it.
        return entries.keySet();
    }

    /**
     * Adds the cached element {@code value} with the key {@code key} to the cache.
     *
     * @param key   the key of the cached element
     * @param value the element to be cached
     * @return the previous element associated with {@code key}
     */
    public String put(String key, String value) {

        if (entries == null)
            return null;

        // A null previous value counts as a new key, so putting over a key that held null is
        // reported as put, not updated.
        Object ret = entries.put(key, value);

        if (ret == null) {
            notifyPut(key);
            return null;
        } else if (ret instanceof String) {
            notifyUpdated(key);
            return (String) ret;
        } else {
            return null;
        }

    }

    /**
     * Removes the cached element with the key {@code key} from the cache.
     *
     * @param key the key of the cached element
     * @return the removed element
     */
    public String remove(String key) {

        if (entries == null)
            return null;

        // Nothing is reported when the key was absent.
        Object ret = entries.remove(key);

        if (ret == null) {
            return null;
        } else if (ret instanceof String) {
            notifyRemoved(key);
            return (String) ret;
        } else {
            return null;
        }

    }

    /**
     * Listeners are never removed, and the same listener added twice is notified twice.
     */
    public void registerListener(CacheEventListener listener) {

        if (listeners == null)
            return;

        listeners.add(listener);
    }

    private void notifyPut(String key) {

        if (listeners == null)
            return;

        Object[] list;

        // Listeners are copied to an array before the loop, so one that registers or removes
        // others during a callback does not disturb the current round.
        synchronized (this) {
            list = listeners.toArray();
        }
        if (list != null) {
            // Listeners are called from newest to oldest and get the live map itself, not a copy.
            for (int i = list.length - 1; i >= 0; i--) {
                ((CacheEventListener) list[i]).notifyElementPut(entries, key);
            }
        }
    }

    private void notifyRemoved(String key) {

        if (listeners == null)
            return;

        Object[] list;

        synchronized (this) {
            list = listeners.toArray();
        }
        if (list != null) {
            for (int i = list.length - 1; i >= 0; i--) {
                ((CacheEventListener) list[i]).notifyElementRemoved(entries, key);
            }
        }
    }

    private void notifyUpdated(String key) {

        if (listeners == null)
            return;

        Object[] list;

        synchronized (this) {
            list = listeners.toArray();
        }
        if (list != null) {
            for (int i = list.length - 1; i >= 0; i--) {
                ((CacheEventListener) list[i]).notifyElementUpdated(entries, key);
            }
        }
    }

    public interface CacheEventListener {
        void notifyElementPut(Map<String, Object> entries, String key);

        void notifyElementRemoved(Map<String, Object> entries, String key);

        void notifyElementUpdated(Map<String, Object> entries, String key);
    }
}
