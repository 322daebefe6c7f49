/*
 * Caches SkuManager objects under keys chosen by the caller, so callers that use the same key
 * share one manager. All map access holds the class lock. newInstance skips the cache entirely.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

public class SkuManagerFactory {
    private static final String TAG = "SkuManagerFactory";

    private static Map<String, SkuManager> factory = new HashMap<>();

    public static SkuManager getInstance(Context context, String key) {
        SkuManager skuManager;
        synchronized (SkuManagerFactory.class) {
            if (factory.containsKey(key)) {
                skuManager = factory.get(key);
            } else {
                // The context is used only when the key is new; for a cached key it is ignored.
                skuManager = new SkuManager(context);
                factory.put(key, skuManager);
                Log.d(TAG, "skuFactory created > " + key);
            }
        }
        return skuManager;
    }

    public static SkuManager newInstance(Context context) {
        return new SkuManager(context);
    }

    public static boolean containKey(String key) {
        synchronized (SkuManagerFactory.class) {
            return factory.containsKey(key);
        }
    }

    /**
     * Removing a key that is not present changes nothing but still logs.
     */
    public static void release(String key) {
        synchronized (SkuManagerFactory.class) {
            factory.remove(key);
            Log.d(TAG, "skuFactory removed > " + key);
        }
    }
}
