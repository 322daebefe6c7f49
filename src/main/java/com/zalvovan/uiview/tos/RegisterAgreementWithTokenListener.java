/*
 * Handles the reply to a location-agreement POST in the same way as RegisterAgreementListener: it
 * saves the agreement when errorCode is 0 and logs any other errorCode. On failure codes 65540 or
 * 65539 it retries with an inline runnable instead of RetryRegisterRunnable. That runnable waits
 * one minute and then re-sends through TosNetwork.registerLBSAgreement, so that attempt and any
 * later ones are handled by a RegisterAgreementListener, not by this class.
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

final class RegisterAgreementWithTokenListener implements HttpAsyncTask.HttpAsyncTaskListener {
	
	final String gameToken;
	final String baseUrl;
	final String playerId;
	final String gameCode;
	final Activity activity;
	
    RegisterAgreementWithTokenListener(final String gameToken, final String baseUrl, final String playerId, final String gameCode)
    {
    	this.gameToken = gameToken;
    	this.baseUrl = baseUrl;
    	this.playerId = playerId;
    	this.gameCode = gameCode;
    	// The activity is captured at construction time and is used later when the successful
    	// agreement is stored.
    	this.activity = ActivityManager.getInstance().getActivity();
    }
    
	@Override
	public void onReceive(Result result, String jsonStr) {
		Log.v(TosNetwork.TAG, "registerLBSAgreement response : " + jsonStr);
		
		if (result.isSuccess()) {
			try {
		        JSONObject resultNode = new JSONObject(jsonStr);
		        
		        // When errorCode is absent, the default of -1 counts as a server error.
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
				Thread thread = new Thread(new Runnable() {
	
						@Override
						public void run() {
							try {
								// The wait is 60 * 1000 = 60000 ms, one minute. If the sleep is
								// interrupted, the trace is printed and the retry goes ahead at
								// once.
								Thread.sleep(60*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Log.d(TosNetwork.TAG, "retry registerLBSAgreement");
							// The == compares references, so the retry continues only while the
							// session still holds the same token object that was captured at
							// construction.
							if(SessionImpl.getInstance().getGameToken() == gameToken) {
								TosNetwork.registerLBSAgreement(baseUrl, playerId, gameCode, gameToken);
							} else {
								Log.d(TosNetwork.TAG, "retry registerLBSAgreement stopped");
							}
						}
				});
				thread.start();
			}
		}
	}
}
