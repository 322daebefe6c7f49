package com.zalvovan.uiview.customshop;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CustomShop;
import com.zalvovan.util.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that caches the custom shop badge count and refreshes it through a deep
 * link at most once per interval.
 */
public class CustomShopBadgeManager {
	private static final String TAG = CustomShopBadgeManager.class.getName();

	/**
	 * Defaults to one hour until setIntervalMillis reads a server value.
	 */
	private long intervalMillis = 60 * 60 * 1000;
	private long lastBadgeMillis = 0;
	private long currentTime;
	private int badgeCount = 0;
	private CustomShop.BadgeCountCallback badgeCountCallback;

	private CustomShopBadgeManager() {}

	public static CustomShopBadgeManager getInstance() {
		return CustomShopManagerHolder.instance;
	}

	private static class CustomShopManagerHolder {
		final static CustomShopBadgeManager instance = new CustomShopBadgeManager();
	}

	/**
	 * Reads the interval in minutes, for example "30" becomes 1,800,000 ms. Missing or non-numeric
	 * values keep the previous interval.
	 */
	public void setIntervalMillis() {
		String minute = SessionImpl.getInstance().getUrl("customShopIntervalMinute");
		if (TextUtils.isEmpty(minute)) {
			Log.e(TAG, "Check GMC2 Setting - customShopIntervalMinute");
			return;
		}

		try {
			intervalMillis = Long.parseLong(minute);
			intervalMillis *= 60 * 1000;
			Log.d(TAG, "intervalMillis: " + intervalMillis);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Check GMC2 Setting - NumberFormatException");
		}
	}

	public void reset() {
		lastBadgeMillis = 0;
		badgeCount = 0;
	}

	public void requestBadgeCount(CustomShop.BadgeCountCallback callback) {
		currentTime = Utils.getCurrentTimeMillis();
		// Inside the interval the cached count is returned at once without a deep link.
		if (currentTime < lastBadgeMillis + intervalMillis) {
			Log.d(TAG, "interval Time");
			Result result = new Result(0, "Success");
			callback.onResponse(result, badgeCount);
		} else {
			// The callback is held until badge() receives the deep link reply; a second request
			// before then replaces it.
			badgeCountCallback = callback;

			//딥링크
			Uri uri = CustomShopDeepLinkManager.getItemListUri();
			CustomShopDeepLinkManager.startDeepLink(uri);
		}
		return;
	}

	/**
	 * Handles the reply deep link. A missing or non-numeric resultCode throws
	 * NumberFormatException.
	 */
	public void badge(Uri uri) {
		int resultCode = Integer.parseInt(uri.getQueryParameter("resultCode"));
		String resultMessage = uri.getQueryParameter("resultMsg");
		if (resultCode != 0) {
			Log.e(TAG, "resultCode: " + resultCode +
				"resultMessage: " + resultMessage);
			Result result = new Result(65538, "resultCode: " + resultCode +
				"resultMessage: " + resultMessage);
			badgeCountCallback.onResponse(result, 0);
			badgeCountCallback = null;
		} else {
			Context context = ActivityManager.getInstance().getApplicationContext();
			CustomShopDataManager customShopDataManager = new CustomShopDataManager(context);

			String strIds = uri.getQueryParameter("ids");
			if (!TextUtils.isEmpty(strIds)) {
				// Ids not seen before count as 1 unread; seen ids keep their stored count, so
				// items marked read (0) add nothing. Ids absent from the reply are dropped from
				// storage.
				badgeCount = 0;
				String[] items = strIds.split(",");
				String badgeItemList = customShopDataManager.getBadgeItemList();
				JSONObject badgeList = new JSONObject();
				if (TextUtils.isEmpty(badgeItemList)) {
					for (String skuId : items) {
						try {
							badgeList.put(skuId, 1);
							badgeCount += 1;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						JSONObject badgeItems = new JSONObject(badgeItemList);
						for (String skuId : items) {
							int count = badgeItems.optInt(skuId, 1);
							badgeList.put(skuId, count);
							badgeCount += count;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				customShopDataManager.setBadgeItemList(badgeList.toString());
			} else {
				customShopDataManager.deleteBadgeItemList();
				badgeCount = 0;
			}

			Result result = new Result(0, "Success");
			badgeCountCallback.onResponse(result, badgeCount);
			// The interval starts from the time of the request, not of the reply, and only on
			// success.
			lastBadgeMillis = currentTime;
			badgeCountCallback = null;
		}
	}

	/**
	 * Marks every stored item as read by setting its count to 0, keeping the ids so they stay read
	 * on the next refresh.
	 */
	public void setRead() {
		if (badgeCount > 0) {
			Context context = ActivityManager.getInstance().getApplicationContext();
			CustomShopDataManager customShopDataManager = new CustomShopDataManager(context);
			String badgeItemList = customShopDataManager.getBadgeItemList();
			if (!TextUtils.isEmpty(badgeItemList)) {
				try {
					JSONObject badgeItems = new JSONObject(badgeItemList);
					Iterator iterator = badgeItems.keys();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						badgeItems.put(key, 0);
					}
					customShopDataManager.setBadgeItemList(badgeItems.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		badgeCount = 0;
		return;
	}

}
