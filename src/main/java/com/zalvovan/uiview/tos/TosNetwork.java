/*
 * Builds the HTTP requests for the location-agreement, buy-limit and coppa-status endpoints and
 * hands each one to an HttpAsyncTask, which reports back through the listener it is given. The
 * agreement POST sends a JSON body. The three GETs pass their parameters as a map.
 * registerLBSAgreement adds the retry behaviour by attaching a RegisterAgreementListener that
 * keeps its arguments.
 */
package com.zalvovan.uiview.tos;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TosNetwork {
	/**
	 * This log tag is also used by the agreement listeners and the retry runnable in this package.
	 */
	static final String TAG = TosNetwork.class.getName();
	public final static String LBS_AGREEMENT = "/lbs/agreement";
	
	public static void postLBSAgreement(String baseURL, String playerID, String gameCode, String accessToken,
			HttpAsyncTask.HttpAsyncTaskListener listener) {
		Log.d(TAG, "post LBS Agreement");
		
		// The path is appended as it stands, so a baseURL of X becomes X/lbs/agreement. A trailing
		// slash on baseURL would give a double slash.
		String urlString = baseURL + LBS_AGREEMENT;
		
		JSONObject reqBodyData = new JSONObject();
        try {
			reqBodyData.put("playerId", playerID);
			reqBodyData.put("gameToken", accessToken);
			reqBodyData.put("gameCode", gameCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        HttpAsyncTask task = new HttpAsyncTask(urlString, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");

        // The body here is the JSONObject, while the GET methods below pass a Map. How each is
        // encoded is up to HttpAsyncTask.
        task.execute(reqBodyData, listener);
	}
	
	public static void registerLBSAgreement(final String baseURL, final String playerID, final String gameCode,
			final String accessToken) {

		// The listener keeps all four arguments, so a failed POST can be resent with the same
		// values.
		HttpAsyncTask.HttpAsyncTaskListener listener = new RegisterAgreementListener(accessToken, baseURL, playerID, gameCode);
		
		postLBSAgreement(baseURL, playerID, gameCode, accessToken, listener);
	}
	
	public static void requestLBSAgreement(String baseURL, String playerID, String gameCode,
			String accessToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
		Log.d(TAG, "request LBS Agreement");
		
		String urlString = baseURL + LBS_AGREEMENT;
		HttpAsyncTask task = new HttpAsyncTask(urlString, "GET");
		task.addHeader("Accept", "application/json");
		task.addHeader("Content-Type", "application/json");
		
        // The same three parameters as the POST body, sent this time with a GET to the same path.
        Map<String, String> reqData = new HashMap<String, String>();
        reqData.put("playerId", playerID);
    	reqData.put("gameToken", accessToken);
    	reqData.put("gameCode", gameCode);
		task.execute(reqData, listener);
	}
	
	public static void requestBuyLimitLevel(String baseURL, String clientID, String accessToken,
			HttpAsyncTask.HttpAsyncTaskListener listener) {
		Log.d(TAG, "requestBuyLimitLevel");
		
		// The Locale.US format only joins the two parts, so baseURL X becomes X/v1/buylimit/user.
		String urlString = String.format(Locale.US, "%s/v1/buylimit/user", baseURL);
		HttpAsyncTask task = new HttpAsyncTask(urlString, "GET");
		task.addHeader("Accept", "application/json");
		
        Map<String, String> reqData = new HashMap<String, String>();
		reqData.put("playerId", clientID);
		reqData.put("gameCode", accessToken);
		task.execute(reqData, listener);
	}
	
	public static void requestCoppaStatus(String baseURL, String clientID, String accessToken,
			HttpAsyncTask.HttpAsyncTaskListener listener) {
		Log.d(TAG, "requestCoppaStatus");
		
		// Built the same way as the buy-limit URL, so baseURL X becomes X/v1/coppa/status.
		String urlString = String.format(Locale.US, "%s/v1/coppa/status", baseURL);
		HttpAsyncTask task = new HttpAsyncTask(urlString, "GET");
		task.addHeader("Accept", "application/json");
		
		Map<String, String> reqData = new HashMap<String, String>();
		reqData.put("playerId", clientID);
		reqData.put("gameCode", accessToken);
		task.execute(reqData, listener);
	}
}
