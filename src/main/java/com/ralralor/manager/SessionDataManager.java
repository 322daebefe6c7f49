/*
 * Keeps the player ID in the app's private shared preferences so it survives restarts. Each call
 * first lazily opens one static SharedPreferences handle and then reads or writes the key. A null
 * context makes the setter do nothing and the getter return null.
 */
package com.ralralor.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SessionDataManager {

    public final static String SETTING_FILENAME = "Ralralor";
    public final static String KEY_PLAYER_ID	 			= "Ralralor.PlayerID"; /** 플레이어 아이디 */
	public final static String KEY_CHANNEL_ID	 			= "Ralralor.ChannelID"; /** 채널 아이디 */

	private static SharedPreferences preference = null;
	public static void createPreference(Context context){
		if(preference == null) {
			preference = context.getSharedPreferences(SETTING_FILENAME, 0);
		}
	}

    public static void setPlayerID(Context context, String id){
        if(context == null)return;
        createPreference(context);
        SharedPreferences.Editor preferencesEditor = preference.edit();
	        // An empty or null id deletes the key, so getPlayerID then returns null rather than an
	        // empty string.
	        if(TextUtils.isEmpty(id))
	            preferencesEditor.remove(KEY_PLAYER_ID);
	        else
	            preferencesEditor.putString(KEY_PLAYER_ID, id);
	        preferencesEditor.commit();
    }
	    
    public static String getPlayerID(Context context) {
    	String id = null;
    	if(context == null)return id;
    	createPreference(context);
    	if(preference.contains(KEY_PLAYER_ID))
    		id = preference.getString(KEY_PLAYER_ID,	null);
    	return id;
    }
}
