/*
 * Wraps the app's default shared preferences to hold a SKU list, a kit version and a badge item
 * list kept per player. The badge key is "Custom.Shop.item.List." plus the session's player id.
 * Reading, writing and deleting each recompute that key at call time, so if the player changes
 * between calls they address a different entry. The SKU list is read under the key that the custom
 * shop's skulist link passes as storedKey.
 */
package com.zalvovan.uiview.customshop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

public class CustomShopDataManager {

	private static final String TAG = CustomShopDataManager.class.getName();
	public static final String KEY_CUSTOMSHOP_VERSION = "Custom.Shop.Version";
	public static final String KEY_CUSTOMSHOP_SKU_LIST = "NMSkuList";
	public static final String KEY_CUSTOMSHOP_ITEM_LIST = "Custom.Shop.item.List";

	/**
	 * Set only in the constructor, and only when the context is not null; otherwise it stays null
	 * for every later call.
	 */
	private SharedPreferences preferences;
	private Context context;

	public CustomShopDataManager(Context context) {
		this.context = context;
		createSharedPreference();
	}

	private void createSharedPreference() {
		if (context == null) {
			// A null context is only logged; construction still completes.
			Log.e(TAG, "getSkuList: context is null");
		}
		if (context != null ) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	public String getSkuList() {
		// Returns null when no SKU list has been stored.
		String skuList = preferences.getString(KEY_CUSTOMSHOP_SKU_LIST, null);
		Log.d(TAG, "skuList: " + skuList);
		return skuList;
	}

	public String getBadgeItemList() {
		String playerID = SessionImpl.getInstance().getPlayerID();
		// Player id "p1" gives "Custom.Shop.item.List.p1"; a null player id concatenates as the
		// suffix "null".
		String key = KEY_CUSTOMSHOP_ITEM_LIST + "." + playerID;
		String itemList = preferences.getString(key, null);
		Log.d(TAG, "itemList: " + itemList);
		return itemList;
	}

	public void setBadgeItemList(String itemList) {
		String playerID = SessionImpl.getInstance().getPlayerID();
		String key = KEY_CUSTOMSHOP_ITEM_LIST + "." + playerID;
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, itemList);
		// commit writes synchronously before returning.
		edit.commit();
	}

	public void deleteBadgeItemList() {
		String playerID = SessionImpl.getInstance().getPlayerID();
		String key = KEY_CUSTOMSHOP_ITEM_LIST + "." + playerID;
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(key);
		edit.commit();
	}

	public void setKitVersion(String version) {
		String key = KEY_CUSTOMSHOP_VERSION;
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, version);
		edit.commit();
	}

	public String getKitVersion() {
		String key = KEY_CUSTOMSHOP_VERSION;
		String version = preferences.getString(key, null);
		Log.d(TAG, "Saved Version: " + version);
		return version;
	}
}
