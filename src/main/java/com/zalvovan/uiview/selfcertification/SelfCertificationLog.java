/*
 * Sends platform log events through LogImpl: a version report and three self-certification events
 * (shown, failed, succeeded), each carrying the configured game code and the dialog's tracking id.
 */
package com.zalvovan.uiview.selfcertification;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class SelfCertificationLog {

	public static final int ACCOUNT = 1;
	public static final int SDK_VERSION = 6;

	/**
	 * Passes SDK_VERSION then ACCOUNT, whereas the certification events pass ACCOUNT then their
	 * event code; its map keys are lower camel case, while the events use GameCode and TrackingId.
	 */
	public static void sendNewVersion(String kitName, String version, String gameCode) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("kitName", kitName);
		map.put("version", version);
		map.put("gameCode", gameCode);

		LogImpl.getInstance().sendPlatformLog(SDK_VERSION, ACCOUNT, map);
	}
	
	/**
	 * Do not change serialization value.
	 */
	private final static int NET_PC_SHOW = 30;
	private final static int NET_PC_FAILED = 31;
	private final static int NET_PC_SUCCESS = 32;
	
	/**
	 * Sent when the dialog is created; the same trackingId later goes into the failed or success
	 * event for that attempt.
	 */
	public static void showSelfCertification(String trackingId) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("GameCode", Configuration.getGameCode());
		map.put("TrackingId", trackingId);
		
		LogImpl logImpl = LogImpl.getInstance();
		logImpl.sendPlatformLog(ACCOUNT, NET_PC_SHOW, map);
	}

	/**
	 * Sent from the dialog's close button and back key.
	 */
	public static void failedSelfCertification(String trackingId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("GameCode", Configuration.getGameCode());
		map.put("TrackingId", trackingId);
		
		LogImpl logImpl = LogImpl.getInstance();
		logImpl.sendPlatformLog(ACCOUNT, NET_PC_FAILED, map);
	}

	/**
	 * Sent when navigation reaches the success path.
	 */
	public static void successSelfCertification(String trackingId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("GameCode", Configuration.getGameCode());
		map.put("TrackingId", trackingId);
		
		LogImpl logImpl = LogImpl.getInstance();
		logImpl.sendPlatformLog(ACCOUNT, NET_PC_SUCCESS, map);
	}
}
