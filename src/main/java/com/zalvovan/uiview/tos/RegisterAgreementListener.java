/*
 * Handles the reply to the location-agreement POST that TosNetwork.registerLBSAgreement sends. A
 * transport success with errorCode 0 stores the agreement locally for the session's current
 * player, and any other errorCode is only logged. A transport failure with code 65540 or 65539
 * starts a thread running RetryRegisterRunnable, which reads this listener's fields to send the
 * same request again.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

final class RegisterAgreementListener implements HttpAsyncTask.HttpAsyncTaskListener {
	
	/**
	 * Saved so a retry can send the same request, and so the retry can stop if the session's token
	 * has changed.
	 */
	final String gameToken;
	final String baseUrl;
	final String playerId;
	final String gameCode;
	final Activity activity;
	
    RegisterAgreementListener(final String gameToken, final String baseUrl, final String playerId, final String gameCode)
    {
    	this.gameToken = gameToken;
    	this.baseUrl = baseUrl;
    	this.playerId = playerId;
    	this.gameCode = gameCode;
    	// The activity is taken once, when the listener is built, and is used later when the
    	// agreement is saved.
    	this.activity = ActivityManager.getInstance().getActivity();
    }
    
	@Override
	public void onReceive(Result result, String jsonStr) {
		Log.v(TosNetwork.TAG, "registerLBSAgreement response : " + jsonStr);
		
		if (result.isSuccess()) {
			try {
		        JSONObject resultNode = new JSONObject(jsonStr);
		        
		        // A reply that has no errorCode gets -1, so it takes the error branch and nothing
		        // is saved.
		        int errorCode = resultNode.optInt("errorCode", -1);
	
		        if (errorCode != 0) {
		        	String errorMessage = resultNode.optString("errorMessage");
		        	String errorMsg = "PlatformS.Tag Server error(" + errorCode + ") : " + errorMessage;
		        	Log.w(TosNetwork.TAG, errorMsg);
		        } else {	        	
		        	// lbs 동의 성공
		        	// (서버) 동의 여부 저장
		        	TosDataManager.setServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
		        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// retry later for these two failure codes
			if (65540 == result.getCode() || 65539 == result.getCode())	{
				// The retry runs on a new thread because RetryRegisterRunnable sleeps for a minute
				// before it sends the request.
				Thread thread = new Thread(new RetryRegisterRunnable(this));
				thread.start();
			}
		}
	}
}
