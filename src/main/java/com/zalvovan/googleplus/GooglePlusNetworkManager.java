/*
 * Sends a POST to the mapping endpoint on the given host with the player, game and scope values as
 * parameters; HttpAsyncTask delivers the response to the caller's listener.
 */
package com.zalvovan.googleplus;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class GooglePlusNetworkManager
{
	private static final String logTag = GooglePlusNetworkManager.class.getName();

	public static void googleMapping(String host, String playerID, String gameCode, String gameToken, String plusScopeKey, String gameScopeKey, HttpAsyncTask.HttpAsyncTaskListener listener)
	{
		Log.d(logTag, "Request googleMapping");

		// The path is appended as is, so host should be given without a trailing slash.
		String url = host + "/google/mapping";
		HttpAsyncTask task = new HttpAsyncTask(url, "POST");

		task.addHeader("Accept", "application/json");

		Map<String, String> params = new HashMap<>();
		params.put("gameCode", gameCode);
		params.put("playerId", playerID);
		params.put("gameToken", gameToken);
		params.put("plusScopeKey", plusScopeKey);
		params.put("gameScopeKey", gameScopeKey);

		task.execute(params, listener);
	}
}
