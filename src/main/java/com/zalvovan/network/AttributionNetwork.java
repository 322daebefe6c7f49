package com.zalvovan.network;

import android.content.Context;

import com.zalvovan.Log;

/**
 * <p><B>Data sending (campaign) API s2s</B></p>
 * 
 */
public class AttributionNetwork {
	private static final String TAG = "Attribution";
	
	/**
	 * These paths are appended to the caller's base url exactly as written.
	 */
	private static String APP_CLICK = "/ver1/app/click";
	private static String LAUNCH    = "/ver1/launch";

	/**
	 * 데이터 정의.<br>
	 * 다음과 같은 정보를 정의해야 함.<br>
	 * <ol>
	 *  <li>게임 코드</li>
	 *  <li>광고 키</li>
	 *  <li>네트마블 단말디바이스 아이디</li>
	 *  <li>플랫폼 광고 아이디</li>
	 *  <li>채널 유저 아이디</li>
	 * </ol>
	 *
	 */
	public static class AttributionData {
		/**
		 * Callers fill these public fields directly; there are no checks or defaults beyond Java's
		 * zero and null.
		 */
		public String gameCode;
		public int    adKey;
		public String deviceKey;
		public String platformAdId;
		public String channelUserId;
	}
	
	/**
	 * <p>Sends the app click attribution data to the server.</p>
	 *
	 * @param context Application Context
	 * @param url Create the final URL to use, used for a GET call
	 * @param data non null, required
	 * @param listener HTTP communication result notification
	 */
	public static void appClick(Context context, String url, AttributionData data, HttpAsyncTask.HttpAsyncTaskListener listener) {
		// Values are appended raw with no URL encoding, so reserved characters in them change the
		// query.
		StringBuffer urlStringBuffer = new StringBuffer();
		urlStringBuffer.append(url);
		urlStringBuffer.append(APP_CLICK);

		urlStringBuffer.append("?targetGameCode=");
		// A null field is appended as the text "null".
		urlStringBuffer.append(data.gameCode);

		urlStringBuffer.append("&adKey=");
		// adKey is an int, so an unset key is sent as 0.
		urlStringBuffer.append(data.adKey);

		urlStringBuffer.append("&deviceKey=");
		urlStringBuffer.append(data.deviceKey);

		urlStringBuffer.append("&platformAdId=");
		urlStringBuffer.append(data.platformAdId);

		urlStringBuffer.append("&channelUserId=");
		urlStringBuffer.append(data.channelUserId);
		
		// channelUserId is sent twice, once as channelUserId and once as userId.
		urlStringBuffer.append("&userId=");
		urlStringBuffer.append(data.channelUserId);

		// No headers are added, and the query already sits in the URL, so execute takes only the
		// listener.
		HttpAsyncTask  nmConnector = new HttpAsyncTask(urlStringBuffer.toString(), "GET");
		nmConnector.execute(listener);
		Log.v(TAG, "appClick");
	}
	
	/**
	 * <p>Sends the launch attribution data to the server.</p>
	 * 
	 * @param context Application Context
	 * @param url Create the final URL to use, used for a GET call
	 * @param data non null, required
	 * @param listener HTTP communication result notification
	 */
	public static void launch(Context context, String url, AttributionData data,	HttpAsyncTask.HttpAsyncTaskListener listener) {
		// Same unencoded building as appClick, but launch sends no adKey.
		StringBuffer urlStringBuffer = new StringBuffer();
		urlStringBuffer.append(url);
		urlStringBuffer.append(LAUNCH);

		urlStringBuffer.append("?targetGameCode=");
		urlStringBuffer.append(data.gameCode);

		urlStringBuffer.append("&deviceKey=");
		urlStringBuffer.append(data.deviceKey);
		
		// userId and channelUserId both carry channelUserId.
		urlStringBuffer.append("&userId=");
		urlStringBuffer.append(data.channelUserId);

		urlStringBuffer.append("&platformAdId=");
		urlStringBuffer.append(data.platformAdId);

		urlStringBuffer.append("&channelUserId=");
		urlStringBuffer.append(data.channelUserId);

		HttpAsyncTask  nmConnector = new HttpAsyncTask(urlStringBuffer.toString(), "GET");

		nmConnector.execute(listener);
		Log.d(TAG, "launch");
	}
}
