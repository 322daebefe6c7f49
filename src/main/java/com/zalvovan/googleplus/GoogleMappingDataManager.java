/*
 * Keeps boolean flags in a private SharedPreferences file: an auto sign-in check per current
 * player and a mapped flag per scope key. Flags are only ever written as true, and loads return
 * false for a null context or an absent key. For example, scope key "abc" is stored as
 * "abc_mapped".
 */
package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Session;

public class GoogleMappingDataManager {
    public final static String SETTING_FILENAME = "ZalvovanS.GoogleMapping";

    private static SharedPreferences preferences = null;

    /**
     * 환경 설정파일 생성
     */
    private static void initPreferences(Context c)
    {
        if(preferences == null) {
            preferences = c.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static boolean loadAutoSignCheck(Context c) {
        if ( c == null ) return false;

        initPreferences(c);

        // The key includes the Session's player id, so player "p1" uses "checkAutoSignIn_p1" and
        // each player has a separate flag.
        String autoKey = "checkAutoSignIn_" + Session.getInstance().getPlayerID();
        return preferences.getBoolean(autoKey, false);
    }

    public static boolean loadMapping(Context c, String scopeKey) {
        if ( c == null ) return false;

        initPreferences(c);

        String mappingKey = mappingKey(scopeKey);
        return preferences.getBoolean(mappingKey, false);
    }


    public static void saveAutoSignCheck(Context c)
    {
        if ( c == null ) {
            return;
        }

        initPreferences(c);

        String autoKey = "checkAutoSignIn_" + Session.getInstance().getPlayerID();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(autoKey, true);
        // apply makes the value visible to reads at once while writing to disk in the background.
        editor.apply();
    }


    public static void saveMapping(Context c, String scopeKey) {
        if ( c == null ) return;

        initPreferences(c);

        String mappingKey = mappingKey(scopeKey);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(mappingKey, true);
        editor.apply();
    }

    private static String mappingKey(String scopeKey) {
        return scopeKey + "_mapped";
    }
}
