/*
 * Builds a GET request for promotion view info from the given base URL plus game code, app
 * version, market, user id and a fixed platform value, then runs it through HttpAsyncTask, which
 * reports back to the caller's listener.
 */
package com.zalvovan.uiview.promotion;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.HashMap;

public class PromotionNetwork {

	private static final String TAG = PromotionNetwork.class.getName();

	public static void requestPromotionViewInfo(Context context, String url, String userId,
												HttpAsyncTask.HttpAsyncTaskListener listener) {

		Log.d(TAG, "Request popupInfo");

		// Values are concatenated as given, producing
		// url?gameCode=G&version=V&market=M&userId=U&platform=NMP.
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append(url);

		stringBuffer.append("?gameCode=");
		stringBuffer.append(Configuration.getGameCode());

		stringBuffer.append("&version=");
		stringBuffer.append(Utils.getAppVersion(context));

		stringBuffer.append("&market=");
		stringBuffer.append(Configuration.getMarket());

		stringBuffer.append("&userId=");
		stringBuffer.append(userId);

		stringBuffer.append("&platform=NMP");

		HttpAsyncTask task = new HttpAsyncTask(stringBuffer.toString(), "GET");
		// All parameters travel in the URL, so the map passed to execute stays empty.
		HashMap<String, String> taskParams = new HashMap<String, String>();

		task.execute(taskParams, listener);
	}
}
