/*
 * Persists review counts, review statuses and a version string in the private SharedPreferences
 * file "customerSupport", which is opened once and cached in a static field. Count and status keys
 * are built from a prefix, Configuration.getZone() and the pin id, plus the version when it is not
 * 0, so each version keeps its own entry. Every method returns 0 or null, or does nothing, when
 * the context is null, and every save commits synchronously before returning.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Configuration;

public class GameReviewDataManager {
    /**
     * Opened from the first context that reaches createPreference and reused after that. Each
     * method that reads or writes it calls createPreference first.
     */
    private static SharedPreferences preferences = null;
    public static final String SETTING_FILENAME = "customerSupport";
    public static final String REVIEW_COUNT = "reviewCount";
    public static final String REVIEW_STATUS = "reviewStatus";
    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";
    
    public static void createPreference(Context context) {
    	if(preferences == null)
    		preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Reads from a different preference file, "ZalvovanS.CommonWebView"; returns "" when the key
     * is absent and null for a null context.
     */
    public static String getCommonWebViewVersion(Context context) {
    	String common_webviewVersion = null;
    	
    	if(context == null)
    		return common_webviewVersion;
    	
    	final SharedPreferences commonPreferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
    	
    	common_webviewVersion = commonPreferences.getString("ZalvovanS.CommonWebViewVersion", "");
    	return common_webviewVersion;
    }
    
    public static String getVersion( Context context ) {
    	if(context == null)
    		return null;
    	
    	createPreference(context);
    	
    	// Falls back to "1.0.0.4000" when no version was stored, or after setVersion removed it.
    	return preferences.getString(KEY_VERSION, "1.0.0.4000");
    }
    
    public static int loadReviewCount(Context context, String pinId, long version) {
        int count = 0;
        if(context == null)
            return count;
        
        createPreference(context);

        // For example, pinId "p1" with version 5 reads reviewCount.<zone>.p1.5, while version 0
        // reads reviewCount.<zone>.p1.
        if(version == 0L)
            count = preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId, 0);
        else
            count = preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId + "." + version, 0);

        return count;
    }
    
    public static int loadReviewStatus(Context context, String pinId) {
        int status = 0;
        if(context == null)
            return status;
        
        createPreference(context);

        // Always uses the unversioned key, the same key the three-argument overload uses for
        // version 0.
        status = preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, 0);

        return status;
    }
    
    public static void saveReviewCount(Context context, String pinId, long version, int reviewCount)
    {
        if (context == null)
            return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if(version == 0L)
            editor.putInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId, reviewCount);
        else
            editor.putInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId + "." + version, reviewCount);
        editor.commit();
    }
	
	public static void saveReviewStatus(Context context, String pinId, int status)
	{
		if(context == null)
			return;
		
		createPreference(context);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, status);
		editor.commit();
	}
	
	public static void setVersion( Context context, String version ) {
		if(context == null)
			return;
		
		createPreference(context);
		SharedPreferences.Editor editor = preferences.edit();
		// A null or empty version removes the key instead of storing it, so getVersion returns its
		// default again.
		if(TextUtils.isEmpty(version) == true) {
			editor.remove(KEY_VERSION);
		} else {
			editor.putString(KEY_VERSION, version);
		}
		
		editor.commit();
	}

	/**
	 * Keyed like loadReviewCount: version 0 shares the unversioned key with the two-argument
	 * loadReviewStatus and saveReviewStatus.
	 */
	public static int loadReviewStatus(Context context, String pinId, long version) {
		int status = 0;
		if(context == null)
			return status;

		createPreference(context);

		if(version == 0L)
			status = preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, 0);
		else
			status = preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId + "." + version, 0);

		return status;
	}

	public static void saveReviewStatus(Context context, String pinId, long version, int status)
	{
		if(context == null)
			return;

		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();

		// Must keep the same key scheme as the three-argument loadReviewStatus, or statuses
		// written here would never be read back.
		if(version == 0L)
			editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, status);
		else
			editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId + "." + version, status);

		editor.commit();
	}
}
