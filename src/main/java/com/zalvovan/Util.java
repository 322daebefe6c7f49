/*
 * Exposes two static lookups, a device key and a time zone string, each wrapped in API-call and
 * API-return logging. The device key needs the application context held by ActivityManager, so it
 * yields null until a session has supplied one.
 */
package com.zalvovan;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.Utils;

/**
 * 넷마블 기타 유틸을 제공하는 클래스다.
 *
 */
public class Util {

    private static final String TAG = Util.class.getName();

    /**
     * NMDeviceKey 값을 반환한다.
     *
     * @return NMDeviceKey
     */
    public static String getNMDeviceKey() {
        Log.APICalled("String Util.getNMDeviceKey()", null);

        Context context = ActivityManager.getInstance().getApplicationContext();
        // Without a context there is no way to read the key, so the null return is logged as the
        // API result before returning.
        if (context == null) {
            Log.e(TAG, "context is null");
            Log.w(TAG, "Maybe Session.createSession(Activity activity) not called");
            Log.APIReturn("String Util.getNMDeviceKey()", null);
            return null;
        }

        String nmDeviceKey = Utils.getAndroidID(context);

        String returnString = "NMDeviceKey : " + nmDeviceKey;
        Log.d(TAG, returnString);
        Log.APIReturn("String Util.getNMDeviceKey()", returnString);

        return nmDeviceKey;
    }

    /**
     * TimeZone 값을 반환한다.
     *
     * @return TimeZone
     */
    public static String getTimeZone() {
        Log.APICalled("String Util.getTimeZone()", null);

        // Unlike the device key, this needs no context, so it works before any session exists.
        String timzZone = Utils.getTimeZoneOnLog();

        String returnString = "timeZone : " + timzZone;
        Log.d(TAG, returnString);
        Log.APIReturn("String Util.getTimeZone()", returnString);

        return timzZone;
    }

}
