/*
 * Static helpers that the billing library shares, each a thin wrapper: ids built from the clock
 * and a SecureRandom, manifest and zone lookups through the SDK core, map-to-JSON text, window
 * colour, and starting the SDK's advertising id and app set id reads.
 */
package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;
import android.view.Window;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.util.Utils;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

/**
 * Small helpers of the billing library: generated transaction ids, manifest meta-data, the zone,
 * JSON text of a map, and the device ids the billing logs carry.
 */
public class Utility {
    private static final SecureRandom random = new SecureRandom();

    /**
     * An id made on the device, for a purchase the billing server has not numbered: the given
     * first digit, the current time in milliseconds and four random digits (18 digits). Ids
     * starting with 9 are known as generated ones.
     */
    public static long generateTransactionId(int firstDigit) {
        // The id is built as text and then parsed. With firstDigit 9, time 1700000000000 and
        // random 42, the text is "9" + "1700000000000" + "0042" = 917000000000000042. That is 18
        // digits, within a long's 19-digit range. %013d and %04d pad with zeros so the digit count
        // stays fixed.
        String id = firstDigit + String.format("%013d", System.currentTimeMillis()) + String.format("%04d", random.nextInt(10000));
        return Long.parseLong(id);
    }

    /** The application's manifest meta-data string for the key, or null when there is none. */
    public static String getMetaData(Context context, String key) {
        return Utils.getMetaDataString(context, key);
    }

    public static boolean isDevZone() {
        // The comparison ignores case, so "DEV" also counts. A null zone gives false.
        return "dev".equalsIgnoreCase(ConfigurationImpl.getInstance().getZone());
    }

    /** A JSON object of the map's entries, for example {"a":"1"}. */
    public static String mapToJsonString(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    public static void setActivityBackgroundColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // getWindow is null while the activity has no window, and then the colour is not set.
        if (window != null) {
            window.getDecorView().setBackgroundColor(color);
        }
    }

    /** Starts reading the advertising id, which the SDK keeps for its logs. */
    public static void initADID(Activity activity) {
        // The null listener means nothing here waits for the id. The application context is
        // passed, so the read holds no reference to the activity.
        Utils.getAdvertisingId(activity.getApplicationContext(), null);
    }

    /** Starts reading the app set id, which the SDK keeps for its logs. */
    public static void initAppSetId(Activity activity) {
        Utils.getAppSetId(activity.getApplicationContext(), null);
    }
}
