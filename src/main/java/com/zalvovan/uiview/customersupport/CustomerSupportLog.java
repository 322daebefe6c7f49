/*
 * Sends two platform log events through LogImpl: showConsultView sends the game code with
 * PROMOTION and 24, and sendNewVersion sends the kit name, version and game code with SDK_VERSION
 * and 1.
 */
package com.zalvovan.uiview.customersupport;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class CustomerSupportLog {

	public static final int PROMOTION = 102;

	public static final int SDK_VERSION = 6;

	public static void showConsultView() {

		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("GameCode", Configuration.getGameCode());

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 24, logDesc);
	}


	public static void sendNewVersion(String kitName, String version, String gameCode) {

		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("kitName", kitName);
		logDesc.put("version", version);
		logDesc.put("gameCode", gameCode);


		LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
	}
}
