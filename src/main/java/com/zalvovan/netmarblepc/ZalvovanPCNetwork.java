package com.zalvovan.netmarblepc;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * This class for the Network of PC.
 */
public class ZalvovanPCNetwork {

	private static final String TAG = ZalvovanPCNetwork.class.getName();

	private static final String TOKEN_VERIFY = "/token/verify";
	private static final String CHANNEL_GET = "/channel/get";
	private static final String SELF_VERIFICATION_HISTORY = "/mobileauth-self-verifications/v2/history";

	/**
	 * Verifies the public token.
	 *
	 * @param url After creating the final URL to use, used for a POST call
	 * @param publicToken public token value
	 * @param httpAsyncTaskListener Process the results of the HTTP request thread with the callback
	 *
	 * @see HttpAsyncTask.HttpAsyncTaskListener
	 */
	public static void verify(String url, String publicToken, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
		Log.v(TAG, "token verify");
		// The path is appended directly, so a trailing slash on url gives a double slash.
		StringBuilder verifyUrl = new StringBuilder(url);
		verifyUrl.append(TOKEN_VERIFY);

		// The token travels as a request parameter of the POST, not in the URL.
		Map<String, String> params = new HashMap<String, String>();
		params.put("publicToken", publicToken);

		// Each call builds a fresh task, so calls do not share headers or state.
		HttpAsyncTask nmConnector = new HttpAsyncTask(verifyUrl.toString(), "POST");
		nmConnector.addHeader("Accept", "application/json");

		// Returns at once; the listener receives the outcome on completion.
		nmConnector.execute(params, httpAsyncTaskListener);
	}

	/**
	 * Requests the player information by channel.
	 *
	 * @param authUrl Create the final URL to use, used in the {@link HttpAsyncTask} constructor
	 * @param gameToken Information that identifies the game
	 * @param gameCode Information that identifies the game
	 * @param playerID Player information
	 * @param channelCode Information that identifies the channel
	 * @param channelUserKey Player information per the channel
	 * @param deviceKey Device information
	 * @param httpAsyncTaskListener Process the results of the HTTP request thread with the callback
	 *
	 * @see HttpAsyncTask
	 * @see HttpAsyncTask.HttpAsyncTaskListener
	 */
	public static void requestPlayerInfoByChannelID(String authUrl, String gameToken, String gameCode, String playerID,
			String channelCode, String channelUserKey, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
		Log.d(TAG, "Request PlayerInfoByChannelID");
		// authUrl is joined to the path by plain concatenation, with no separator check.
		String url = authUrl + CHANNEL_GET;
		HttpAsyncTask nmConnector = new HttpAsyncTask(url, "GET");
		nmConnector.addHeader("Accept", "application/json");

		// All six values go as GET parameters; a null argument is still put into the map under its
		// key.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gameToken", gameToken);
		params.put("gameCode", gameCode);
		params.put("playerId", playerID);
		params.put("channelCode", channelCode);
		params.put("channelUserKey", channelUserKey);
		params.put("deviceKey", deviceKey);

		// Asynchronous; this method never reports success or failure itself.
		nmConnector.execute(params, httpAsyncTaskListener);
	}


	/**
	 * Requests the self verification history of the player.
	 *
	 * @param url base URL of the user API
	 * @param gameCode Information that identifies the game
	 * @param playerID Player information
	 * @param pcUserKey PC user key
	 * @param httpAsyncTaskListener Process the results of the HTTP request thread with the callback
	 */
	public static void requestSelfVerificationHistory(String url, String gameCode, String playerID,
			String pcUserKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
		Log.d(TAG, "Request requestSelfVerificationHistory");

		// url should not end in a slash, because the versioned path already begins with one.
		String verifyUrl = url + SELF_VERIFICATION_HISTORY;

		// The query carries only player, game and PC user key; no token is sent here.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("playerId", playerID);
		params.put("gameCode", gameCode);
		params.put("pcUserKey", pcUserKey);

		// Unlike verify, this is a GET, so parameters travel with the request rather than as a
		// body.
		HttpAsyncTask nmConnector = new HttpAsyncTask(verifyUrl, "GET");
		nmConnector.addHeader("Accept", "application/json");
		nmConnector.execute(params, httpAsyncTaskListener);
	}
}
