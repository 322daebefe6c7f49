/*
 * Sends the location-agreement request again after a one-minute wait. It takes the request
 * parameters from the RegisterAgreementListener that scheduled it, and it sends only if the
 * session still holds that listener's token.
 */
package com.zalvovan.uiview.tos;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

class RetryRegisterRunnable implements Runnable {
	
	final RegisterAgreementListener listener;
	
	RetryRegisterRunnable(final RegisterAgreementListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			// The wait blocks this thread for 60000 ms. An interrupt cuts the wait short and the
			// request is still sent.
			Thread.sleep(60*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(TosNetwork.TAG, "retry registerLBSAgreement");
		// The token check uses reference identity. A different token object in the session stops
		// the retry and only logs a message.
		if (SessionImpl.getInstance().getGameToken() == listener.gameToken) {
			TosNetwork.registerLBSAgreement(listener.baseUrl, listener.playerId, listener.gameCode, listener.gameToken);
		} else {
			Log.d(TosNetwork.TAG, "retry registerLBSAgreement stopped");
		}
	}

}
