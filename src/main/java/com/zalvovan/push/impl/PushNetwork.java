package com.zalvovan.push.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build the request bodies for the push server and send them through
 * HttpAsyncTask. Results are delivered to the caller's listener.
 */
public class PushNetwork {
	public static interface GetBitmapListener {
		void onGet(int resultCode, Bitmap bitmap);
	}

	/**
	 * GCM 업데이트 내용 서버 전송
	 * @param host 서버 주소
	 * @param pushRegistrationID Android device token
	 * @param deviceKey 기기 코드
	 * @param pushAllowFlag 푸시 수신 값
	 * @param userKey 유저 키
	 * @param accessKey gameToken 헤더 값
	 * @param applicationVersion gameVersion 헤더 값
	 * @param operateType 작업 타입
	 * @param nmworldSrl NMWorld 헤더 값 (null이면 생략)
	 * @param listener 결과 수신 콜백
	 */
	public static void postDevicesV3(String host, String pushRegistrationID, String deviceKey, int pushAllowFlag, String userKey, String accessKey, String applicationVersion, String operateType, String nmworldSrl, HttpAsyncTask.HttpAsyncTaskListener listener) {
		// The body is {"pushInformation": {...}}. channelCode is fixed at 100 and pushServiceType
		// at 0.
		JSONObject params = new JSONObject();
		JSONObject pushInfo = new JSONObject();
		try {
			pushInfo.put("serviceCode", Configuration.getGameCode());		// gameCode
			pushInfo.put("channelCode", 100);
			pushInfo.put("deviceKey", deviceKey);			// 기기 코드
			pushInfo.put("pushServiceType", 0);
			pushInfo.put("pushAllowFlag", pushAllowFlag);
			pushInfo.put("pushRegistrationID", pushRegistrationID);
			pushInfo.put("userKey", userKey);
			pushInfo.put("operateType", operateType);
			params.put("pushInformation", pushInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure is reported through the listener with code 196613, and no request is
			// sent.
			listener.onReceive(new Result(196613, e.getMessage()), null);
			return;
		}

		String url = String.format("%s/v3.1/devices", host);
		HttpAsyncTask task = new HttpAsyncTask(url, "POST");
		task.addHeader("Content-Type", "application/json");
		task.addHeader("gameToken", accessKey);
		task.addHeader("gameVersion", applicationVersion);
		// The NMWorld header is sent only when nmworldSrl is non-null.
		if (nmworldSrl != null) {
			task.addHeader("NMWorld", nmworldSrl);
		}

		Log.d("ZalvovanS.Push", "postDevicesV3");
		task.execute(params, listener);
	}


	/**
	 * GCM 기기 코드 삭제 내용 서버 전송
	 * @param host 서버 주소
	 * @param deviceKey 기기 코드
	 * @param listener 결과 수신 콜백
	 */
	public static void deleteDevicesV3(String host, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
		JSONObject params = new JSONObject();
		JSONObject pushInfo = new JSONObject();
		try {
			pushInfo.put("serviceCode", Configuration.getGameCode());		// gameCode
			pushInfo.put("channelCode", 100);
			pushInfo.put("deviceKey", deviceKey);				// 기기 코드
			params.put("pushInformation", pushInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onReceive(new Result(196613, e.getMessage()), null);
			return;
		}

		// The delete call targets /v3/devices, while registration posts to /v3.1/devices. Delete
		// sends no gameToken or gameVersion headers.
		String url = String.format("%s/v3/devices", host);
		HttpAsyncTask task = new HttpAsyncTask(url, "DELETE");
		task.addHeader("Content-Type", "application/json");

		Log.d("ZalvovanS.Push", "deleteDevicesV3");
		task.execute(params, listener);
	}
	
	/**
	 * GCM 푸쉬 수신 여부 서버 조회
	 * @param host 서버 주소
	 * @param registrationId registrationId
	 * @param userKey userKey
	 * @param listener 결과 수신 콜백
	 */
	public static void getAllowPush(String host, String registrationId, String userKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
		// Sent as GET parameters, so this needs no JSONException handling.
		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceCode", Configuration.getGameCode());
		params.put("registrationId", registrationId);
		params.put("userKey", userKey);

		String url = String.format("%s/v1/push/allow", host);
		HttpAsyncTask task = new HttpAsyncTask(url, "GET");
		task.addHeader("Accept", "application/json");
		
		Log.d("ZalvovanS.Push", "getAllowPush");
		task.execute(params, listener);
	}
	
	/**
	 * GCM 푸쉬 수신 여부 서버 전송
	 * @param host 서버 주소
	 * @param registrationId registrationId
	 * @param allowNoticePush 공지 수신 여부
	 * @param allowGamePush 게임 수신 여부
	 * @param allowNightPush 야간수신 여부
	 * @param userKey userKey
	 * @param accessKey gameToken 헤더 값
	 * @param applicationVersion gameVersion 헤더 값
	 * @param listener 결과 수신 콜백
	 */
	public static void postAllowPush(String host, String registrationId, Push.AllowPushNotification allowNoticePush, Push.AllowPushNotification allowGamePush, Push.AllowPushNotification allowNightPush, String userKey, String accessKey, String applicationVersion, HttpAsyncTask.HttpAsyncTaskListener listener) {
		JSONObject params = new JSONObject();
		try {
			params.put("serviceCode", Configuration.getGameCode());				// gameCode
			params.put("registrationId", registrationId);		// registrationId
			params.put("userKey", userKey);						// push 하려는 user
			// NONE leaves the field out of the body, so the server value stays as it is. ON maps
			// to true and OFF to false.
			if (Push.AllowPushNotification.NONE != allowNoticePush) {
				params.put("allowNoticePush", allowNoticePush == Push.AllowPushNotification.ON);		// 공지수신여부
			}
			if (Push.AllowPushNotification.NONE != allowGamePush) {
				params.put("allowGamePush", allowGamePush == Push.AllowPushNotification.ON);				// 게임정보수신여부
			}
			if (Push.AllowPushNotification.NONE != allowNightPush) {
				params.put("allowNightNoticePush", allowNightPush == Push.AllowPushNotification.ON);			// 야간정보 수신여부
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onReceive(new Result(196613, -110004, e.getMessage()), null);
			return;
		}


		String url = String.format("%s/v1/push/allow", host);
		HttpAsyncTask task = new HttpAsyncTask(url, "POST");
		task.addHeader("Content-Type", "application/json");
		task.addHeader("gameToken", accessKey);
		task.addHeader("gameVersion", applicationVersion);
		
		Log.d("ZalvovanS.Push", "postAllowPush");
		task.execute(params, listener);
	}
	
	/**
	 * 인게임에서 발송 요청한 메세지를 받아 발송 전송
	 * @param host 서버 주소
	 * @param serviceCode 서비스 코드
	 * @param params 전송 파라미터
	 * @param accessKey gameToken 헤더 값
	 * @param listener 결과 수신 콜백
	 */
	public static void postMessagesInGame(String host, String serviceCode, Map<String, Object> params, String accessKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("senderType", 0);
			jsonParams.put("channelCode", 100);								// 시스템 코드 값
			jsonParams.put("serviceCode", serviceCode);						// 서비스 코드 값
			if (params.containsKey("userKey")) {
				jsonParams.put("userKey", params.get("userKey"));
			}
			if (params.containsKey("message")) {
				// "message" must be a JSON object string. Invalid JSON raises JSONException and is
				// reported with -109004.
				jsonParams.put("payload", new JSONObject((String)params.get("message")));
			}
			if (params.containsKey("to")) {
				String rawTo = (String)params.get("to");
				// Spaces are removed before splitting, so "a, b" becomes ["a","b"]. An empty "to"
				// gives [""].
				String[] splitTo = rawTo.replace(" ", "").split(",");
				JSONArray splitUserKeyList = new JSONArray();
				for (String key : splitTo) {
					splitUserKeyList.put(key);
				}
				jsonParams.put("targetUserList", splitUserKeyList);
			}
			if (params.containsKey("reserveDate")) {
				jsonParams.put("reserveDate", params.get("reserveDate"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onReceive(new Result(196613, -109004, e.getMessage()), null);
			return;
		}
		
		String url = String.format("%s/v2/messages/ingame", host);
		HttpAsyncTask task = new HttpAsyncTask(url, "POST");
		task.addHeader("Content-Type", "application/json");
		task.addHeader("gameToken", accessKey);
		
		Log.d("ZalvovanS.Push", "postMessagesInGame");
		task.execute(jsonParams, listener);
	}
	
	public static void getWorldAllowPush(String host, String registrationId, HttpAsyncTask.HttpAsyncTaskListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("registrationId", registrationId);
		params.put("deviceOs", "A");

		String url = String.format("%s/device/v1/pushAllow/world/%s", host, Configuration.getGameCode());
		HttpAsyncTask task = new HttpAsyncTask(url, "GET");
		task.addHeader("Accept", "application/json");
		
		Log.d("ZalvovanS.Push", "getWorldAllowPush");
		task.execute(params, listener);
	}
	
	public static void postWorldsAllowPush(String host, String registrationId, Map<String, Object> params, HttpAsyncTask.HttpAsyncTaskListener listener) {
		JSONObject jsonParams = (JSONObject) Utils.toJSON(params);
		
		// registrationId is inserted into the query without URL encoding.
		String url = String.format("%s/device/v1/pushAllow/world/%s?deviceOs=A&registrationId=%s", host, Configuration.getGameCode(), registrationId);
		HttpAsyncTask task = new HttpAsyncTask(url, "POST");
		task.addHeader("Accept", "application/json");

		Log.d("ZalvovanS.Push", "postWorldsAllowPush");
		task.execute(jsonParams, listener);
	}

	public static void getBitmap(final Context context, final String url, final GetBitmapListener listener) {
		// The cache name is the last path segment of the URL. For example, ".../img/a.png" becomes
		// "a.png". Different URLs with the same last segment share one cached file.
		int index = url.lastIndexOf('/');
		final String filename = url.substring(index + 1);
		final File file = new File(context.getFilesDir(), filename);
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			// The cached file is decoded synchronously on the caller's thread. If decoding fails,
			// bitmap may be null while the code is still 0.
			Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename, options);
			listener.onGet(0, bitmap);
		} else {
			downloadBitmap(context, url, listener);
		}
	}

	private static void downloadBitmap(final Context context, final String url, final GetBitmapListener listener) {
		HttpAsyncTask task = new HttpAsyncTask(url, "GET");
		task.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
			@Override
			public void onReceive(Result result, Bitmap bitmap) {
				// The file name is derived the same way as in getBitmap, so a later call finds
				// this cached file.
				if (result.isSuccess()) {
					int index = url.lastIndexOf('/');
					String filename = url.substring(index + 1);

					// The image is saved before the listener is called. A save failure is only
					// logged, and the bitmap is still delivered with code 0.
					saveBitmapToFile(context, filename, bitmap);
					listener.onGet(0, bitmap);
				} else {
					listener.onGet(-1, null);
				}
			}
		});
	}

	private static void saveBitmapToFile(Context context, String filename, Bitmap bitmap) {
		try {
			File file = new File(context.getFilesDir(), filename);
			OutputStream outputStream = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect. If compress throws, the
			// stream is not closed.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GCM 기기 등록	정보조회
	 * @param host 서버 주소
	 * @param deviceKey 기기 코드
	 * @param listener 결과 수신 콜백
	 */
	public static void getDevicesV3(String host, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
		Map<String, String> params = new HashMap<>();
		params.put("deviceKey", deviceKey);
		params.put("serviceCode", Configuration.getGameCode());	        // gameCode
		// channelCode is sent as the string "100" here, since the query map holds only strings.
		params.put("channelCode", "100");

		String url = String.format("%s/v3/devices", host);
		HttpAsyncTask task = new HttpAsyncTask(url, "GET");
		task.addHeader("Accept", "application/json");

		Log.d("ZalvovanS.Push", "getDevicesV3");
		task.execute(params, listener);
	}


}
