/*
 * Builds custom-shop deep-link URIs and opens them with a VIEW intent from the application
 * context. Three builders share the "nmiap" + game code scheme, store type, game code and player
 * id, and each also adds every network extension cache entry. The skulist link passes storedKey,
 * the preference key that CustomShopDataManager.getSkuList reads. The skuids link asks for a reply
 * at custom.shop/badge. The purchase link carries product, campaign, pattern, tracking and person
 * ids, a custom.shop/purchase callback and an optional world id. getRewardedUri builds the same
 * "nm" + game code app.event.manager/purchase?resultCode=0 link as the support manager.
 */
package com.zalvovan.uiview.customshop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.Set;

public class CustomShopDeepLinkManager {

	private static final String TAG = CustomShopDeepLinkManager.class.getName();

	/**
	 * Path constants carry a leading slash so they can be appended directly after "custom.shop"
	 * when forming callback URIs.
	 */
	public static final String CUSTOMSHOP_SKULIST_PATH = "/skulist";
	public static final String CUSTOMSHOP_ITEM_PATH = "/item";
	public static final String CUSTOMSHOP_SHOP_PATH = "/shop";
	public static final String CUSTOMSHOP_PURCHASE_PATH = "/purchase";
	public static final String CUSTOMSHOP_BADGE_PATH = "/badge";
	public static final String CUSTOMSHOP_SHOW_PATH = "/show";
	public static final String CUSTOMSHOP_IMPRESS_HOST = "impress";
	public static final String CUSTOMSHOP_CLICK_HOST = "click";
	public static final String CUSTOMSHOP_FINISH_HOST = "finish";

	public static Uri getSkuListUri() {
		// get deeplink uri
		Uri.Builder build = new Uri.Builder();
		build.scheme(getIAPScheme());
		build.authority("skulist");
		build.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
		build.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
		build.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
		// Sends the preference key name, not a value, so the handler knows where the list is to be
		// stored.
		build.appendQueryParameter("storedKey", CustomShopDataManager.KEY_CUSTOMSHOP_SKU_LIST);
		Set<String> keys = NetworkExtensionCache.getInstance().keySet();
		if (null != keys) {
			for (String key : keys) {
				String value = NetworkExtensionCache.getInstance().get(key);
				// Repeated names are appended, not replaced, so a cache key that matches a fixed
				// parameter appears twice.
				build.appendQueryParameter(key, value);
			}
		}

		Uri uri = build.build();
		Log.d(TAG, "Uri : " + uri.toString());

		return uri;
	}

	public static Uri getItemListUri() {
		// get deeplink uri
		Uri.Builder build = new Uri.Builder();
		build.scheme(getIAPScheme());
		build.authority("skuids");
		build.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
		build.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
		build.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
		// Forms "custom.shop/badge", naming where the item list result is expected.
		build.appendQueryParameter("callbackUri", "custom.shop" + CUSTOMSHOP_BADGE_PATH);
		Set<String> keys = NetworkExtensionCache.getInstance().keySet();
		if (null != keys) {
			for (String key : keys) {
				String value = NetworkExtensionCache.getInstance().get(key);
				build.appendQueryParameter(key, value);
			}
		}

		Uri uri = build.build();
		Log.d(TAG, "Uri : " + uri.toString());

		return uri;
	}

	public static Uri getPurchaseUri(String trackingId, String persionId, String itemId, String patternCode, String campaignId) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getIAPScheme());
		// substring(1) strips the slash, turning "/purchase" into the authority "purchase".
		builder.authority(CUSTOMSHOP_PURCHASE_PATH.substring(1));
		builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
		builder.appendQueryParameter("gameCode" ,ConfigurationImpl.getInstance().getGameCode());
		builder.appendQueryParameter("productCode", itemId);
		builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
		builder.appendQueryParameter("campaignId", campaignId);
		builder.appendQueryParameter("patternCode", patternCode);
		builder.appendQueryParameter("trackingId", trackingId);
		// The persionId argument is sent under the parameter name personId.
		builder.appendQueryParameter("personId", persionId);
		// Forms "custom.shop/purchase", naming where the purchase result is expected.
		builder.appendQueryParameter("callbackUri", "custom.shop" + CUSTOMSHOP_PURCHASE_PATH);
		Set<String> keys = NetworkExtensionCache.getInstance().keySet();
		if (null != keys) {
			for (String key : keys) {
				String value = NetworkExtensionCache.getInstance().get(key);
				builder.appendQueryParameter(key, value);
			}
		}
		String world = SessionImpl.getInstance().getWorld();
		// worldId is omitted when the session world is null or empty.
		if (!TextUtils.isEmpty(world)) {
			builder.appendQueryParameter("worldId", world);
		}
		Uri uri = builder.build();
		com.zalvovan.Log.i(TAG, uri.toString());
		return uri;
	}

	public static Uri getRewardedUri() {
		Uri.Builder build = new Uri.Builder();
		build.scheme(getScheme());
		build.authority("app.event.manager");

		build.path( "purchase" );

		// String.valueOf(0) yields "0", giving the same query as the support manager's rewarded
		// link.
		build.appendQueryParameter("resultCode", String.valueOf(0) );

		Uri uri = build.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	public static void startDeepLink(Uri uri) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		// NEW_TASK is required because the activity is started from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uri);
		Context context = ActivityManager.getInstance().getApplicationContext();
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String getIAPScheme() {
		return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
	}

	public static String getScheme() {
		return "nm" + ConfigurationImpl.getInstance().getGameCode();
	}
}
