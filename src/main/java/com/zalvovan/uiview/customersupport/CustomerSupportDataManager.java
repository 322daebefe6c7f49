/*
 * Stores a support kit version string and per-URL transaction dates in one private preferences
 * file, held in a static field that the first call with a context opens. saveTransaction first
 * purges every string entry whose value is not today's yyyyMMdd date, then writes the new
 * url-to-date pair. loadTransactions reads that date back, or "" when the URL has none. The
 * version key is exempt from the purge, so it survives across days.
 */
package com.zalvovan.uiview.customersupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CustomerSupportDataManager {

    static final String TAG = CustomerSupportDataManager.class.getSimpleName();

    public static final String SETTING_FILENAME = "ZalvovanS.CustomerSupport";

    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";

    /**
     * Shared by every method and opened only once, so a context passed to a later call is not used
     * to reopen the file.
     */
    private static SharedPreferences preferences;

    static void createPreference(Context context) {
        if (null == preferences) {
            // Mode 0 is Context.MODE_PRIVATE.
            preferences = context.getSharedPreferences( SETTING_FILENAME, 0 );
        }
    }

    public static void setVersion(Context context, String version) {
        if (null != context) {
            createPreference(context);
            SharedPreferences.Editor edit = preferences.edit();
            // A null or empty version deletes the key, so getVersion falls back to its default.
            if (TextUtils.isEmpty(version)) {
                edit.remove(KEY_VERSION);
            } else {
                edit.putString(KEY_VERSION, version);
            }
            edit.commit();
        }
    }

    public static String getVersion(Context context) {
        String version = null;
        if (null != context) {
            createPreference(context);
            // The default is returned when no version was saved; the method returns null only when
            // context is null.
            version = preferences.getString( KEY_VERSION, "1.0.0.4000" );
        }

        return version;
    }

    public static void saveTransaction(Context context, JSONObject object) {

        if (null != context) {

            // An empty JSON object writes nothing and also skips the purge.
            if ( object.length() > 0 ) {
                createPreference( context );

                // The purge runs before the write, so this call never removes the pair it is about
                // to store, even when that pair's date is not today.
                removeNotUse();

                // optString turns a missing "date" or "url" field into an empty string rather than
                // failing.
                String currentTime = object.optString("date");
                String url = object.optString("url");

                SharedPreferences.Editor edit = preferences.edit();
                edit.putString( url, currentTime );
                edit.commit();
            }
        }

        return;
    }

    public static String loadTransactions(Context context, String url)
    {
        String strResult = "";
        // An empty or null URL returns "" before preferences are touched.
        if ( true == TextUtils.isEmpty(url) )
        {
            return strResult;
        }

        createPreference( context );
        // Returns "" when nothing is stored for this URL.
        strResult = preferences.getString( url, "" );

        return strResult;
    }

    /**
     * Deletes every string entry whose value is not today's date in the default locale, for
     * example keeping "20240105" only on that day. The version key is kept, since its value is
     * never a date.
     */
    private static void removeNotUse()
    {
        Map<String,?> keys = preferences.getAll();
        Iterator iterator = keys.keySet().iterator();

        SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd", Locale.getDefault() );
        Date currentTime = new Date();
        String currDate = sdf.format( currentTime );

        while ( true == iterator.hasNext() )
        {
            String key = (String) iterator.next();
            Object ob = keys.get( key );

            if ( null != ob && ob instanceof String && false == KEY_VERSION.equals( key ) ) {
                String value = (String) ob;

                if (false == value.equals( currDate )) {
                    System.out.println("Delete not use data");

                    // Each stale key is removed and committed on its own editor, not through the
                    // map being iterated.
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.remove(key);
                    edit.commit();
                }
            }
        }

        return;
    }

}
