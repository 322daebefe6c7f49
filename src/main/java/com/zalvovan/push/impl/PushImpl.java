package com.zalvovan.push.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Push.GetAllowPushNotificationListener;
import com.zalvovan.Push.SendPushNotificationListener;
import com.zalvovan.Push.SetAllowPushNotificationListener;
import com.zalvovan.Push.WorldAllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask.HttpAsyncTaskListener;
import com.zalvovan.plugin.PluginCallback;
import com.zalvovan.push.LocalPushJobService;
import com.zalvovan.push.LocalPushService;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 처리에 대한 기능을 제공하는 클래스
 */
public class PushImpl implements PluginCallback {
	public static final String TAG = "ZalvovanS.Push";
	private static class LazyInstanceHolder {
		/**
		 * The holder class is created on first use of getInstance, and the JVM makes that
		 * initialization thread-safe.
		 */
		static final PushImpl instance = new PushImpl();
	}						
	
	private boolean isForceUpdate = false;
	private boolean isUsePushUi = true;
	private String registrationId;
	private String pushUrl;

	private int ignoreStartHour = 0;
	private int ignoreEndHour = 0;
	private String locale = null;

	private InitializeListener initializeListener;
	private ComponentName jobServiceComponent;
	
	public final int JOB_MAX_SIZE = 100;
	
	/** setLocalNotificationWithJobScheduler ErrorCode - notification을 변경할 수 없는 ID가 입력된 경우*/
	public final int CAN_NOT_USE_NOTIFICATION_ID = -1;
	
	/** setLocalNotificationWithJobScheduler ErrorCode - activity is null(api error)*/
	public final int ACTIVITY_IS_NULL = -2;
	
	/** setLocalNotificationWithJobScheduler ErrorCode - jobScheduler is null(os error)*/
	public final int JOB_SCHEDULER_IS_NULL = -3;

	/** setLocalNotificationWithJobScheduler ErrorCode - 현재 대기중인 JobService 개수가 지정된 개수 이상인경우*/
	public final int MORE_THAN_MAX_SIZE = -4;
	
	/** setLocalNotificationWithJobScheduler ErrorCode - JobScheduler등록 실패*/
	public final int SCHEDULE_FAILED = -5;
	
	/**
 	 * 푸시 등록시 초기화에 대한 이벤트 콜백
 	 */
	public interface InitializeListener {
		/**
		 * 푸시 등록에 대한 이벤트 콜백
		 * @param result 		푸시 등록 결과(성공인경우 getIsUsePushUI 로 푸시여부를 체크)
		 */
		void onInitialized(Result result);
	}
	/**
 \if English
 * Callback for the device's registration information
 \else
 * 디바이스의 등록 정보에 대한 콜백
 \endif
 */
	public interface GetRegistedDataListener {
		/**
			\if English
			* When you get information of registration
			* @param result 			The result of the request.
			* @param pushInfo 			The device’s push information.
			* @see Result
			\else
			* 서버로부터 등록 정보를 받는다.
			* @param result 			요청에 대한 결과
			* @param pushInfo 			디바이스의 푸시 정보
			* @see Result
			\endif
 		*/
		void onReceived(Result result, JSONObject pushInfo);
	}

	/**
	 \if English
	 * Callback for push update
	 \else
	 * 푸시 등록 이벤트 콜백
	 \endif
	 */
	public interface UpdatePushListener{
		/**
		 \if English
		 * Called when the push update is completed.
		 * @param result 		Push update results.
		 * @see Result
		 \else
		 * 푸시 등록이 완료되었을때 호출된다.
		 * @param result 		푸시 등록 결과
		 * @see Result
		 \endif
		 */
		void onUpdated(Result result);
	}

    /**
     * PushImpl 클래스의 인스턴스를 반환한다.
     * @return PushImpl 클래스의 인스턴스
     */
    public static PushImpl getInstance() {
    	return LazyInstanceHolder.instance;
	}
	 
	private PushImpl() {
        // Job scheduling is set up only on Android 8.0 and later. Below that, jobServiceComponent
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();

            // The manifest metadata may name a custom JobService class. An unknown class falls
            // back to LocalPushJobService.
            String customLocalPushService = Utils.getMetaDataString(applicationContext, "net.zalvovan.local.push.custom.jobservice");
            if (TextUtils.isEmpty(customLocalPushService)) {
                jobServiceComponent = new ComponentName(applicationContext, LocalPushJobService.class);
            } else {
                try {
                    jobServiceComponent = new ComponentName(applicationContext, Class.forName(customLocalPushService));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "set Zalvovan LocalPushService");
                    jobServiceComponent = new ComponentName(applicationContext, LocalPushJobService.class);
                }
            }
        }
	}

    /**
	 \if English
	 * Update the push information
	 * @param context 	The Android application context.
	 * @param userKey 	The player's ID.
	 * @param allowFlag 	AllowFlags of the game.
	 * @param deviceKey 	The device’s unique ID.
	 * @param gameToken 	The game’s token.
	 * @param listener 	Push event callback
	 * @see UpdatePushListener
	 \else
	 * 등록된 푸시 정보를 업데이트한다.
	 * @param context 	Android 애플리케이션 Context
	 * @param userKey 	플레이어의 고유 아이디
	 * @param allowFlag 	게임에서 설정된 allowFlag
	 * @param deviceKey 	디바이스의 고유 아이디
	 * @param gameToken 	게임 토큰
	 * @param listener 	Push 이벤트 콜백
	 * @see UpdatePushListener
	 \endif
	 */
	public void updatePushInfo(Context context, String userKey, int allowFlag, String deviceKey, String gameToken, UpdatePushListener listener) {
		updatePushInfo(context, userKey, allowFlag, deviceKey, gameToken,
				"U", listener);
	}

    /**
	 \if English
	 * Update push information
	 * @param context 	The Android application context.
	 * @param userKey 	The player's ID.
	 * @param allowFlag 	AllowFlags of the game.
	 * @param deviceKey 	The device's unique ID.
	 * @param gameToken 	The game's token.
	 * @param operateType
	 * @param listener 	Push event callback
	 * @see UpdatePushListener
	 \else
	 * 등록된 푸시 정보를 업데이트한다.
	 * @param context 	Android 애플리케이션 Context
	 * @param userKey 	플레이어의 고유 아이디
	 * @param allowFlag 	게임에서 설정된 allowFlag
	 * @param deviceKey 	디바이스의 고유 아이디
	 * @param gameToken 	게임 토큰
	 * @param operateType
	 * @param listener 	Push 이벤트 콜백
	 * @see UpdatePushListener
	 \endif
	 */
	public void updatePushInfo(Context context, String userKey, int allowFlag, String deviceKey, String gameToken, final String operateType, UpdatePushListener listener) {
	    if (false == com.zalvovan.Configuration.getUsePush()){
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            notifyUpdateResult(listener, new Result(196611, "usePush is false. If you use this API, set usePush true first"));
            return;
        }

		if (false == isInitialized()) {
			Log.e(TAG, "Not initialized");
			notifyUpdateResult(listener, new Result(65537, "Not initialized"));
			return;
		}

		if (null == context) {
			Log.e(TAG, "Context is null");
			notifyUpdateResult(listener, new Result(196610, "Context is null"));
			return;
		}

		if (TextUtils.isEmpty(gameToken)) {
			Log.e(TAG, "gameToken is null");
			notifyUpdateResult(listener, new Result(196609, "gameToken is null"));
			return;
		}

		if (TextUtils.isEmpty(userKey)) {
			Log.e(TAG, "userKey is null");
			notifyUpdateResult(listener, new Result(65538, "userKey is null"));
			return;
		}
		if (TextUtils.isEmpty(deviceKey)) {
			Log.e(TAG, "deviceKey is null");
			notifyUpdateResult(listener, new Result(65538, "deviceKey is null"));
			return;
		}
		
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			notifyUpdateResult(listener, new Result(65538, "registrationId is null"));
			return;
		}

		if (TextUtils.isEmpty(operateType)) {
			Log.e(TAG, "operateType is null");
			notifyUpdateResult(listener, new Result(65538, "operateType is null"));
			return;
		}

		// The locale is remembered here so that onConfigurationChanged can detect a later locale
		// switch and re-register.
		locale = Locale.getDefault().toString();

		SessionImpl session = SessionImpl.getInstance();

		// This string is the change-detection key. If any field differs from the stored copy,
		// including the SDK version, locale or time zone, a server update is sent.
		final String pushInfo = new StringBuilder()
				.append("SDKVersion=").append(com.zalvovan.Configuration.getSDKVersion())
				.append(",PlayerID=").append(userKey)
				.append(",RegistrationID=").append(registrationId)
				.append(",AppVersion=").append(Utils.getAppVersion(context))
				.append(",Locale=").append(locale)
				.append(",CountryCode=").append(session.getCountryCode())
				.append(",JoinedCountryCode=").append(session.getJoinedCountryCode())
				.append(",Region=").append(session.getRegion())
				.append(",TimeZone=").append(Utils.getTimeZoneOnLog())
				.append(",Zone=").append(com.zalvovan.Configuration.getZone())
				.toString();

		final PushDataManager dataManager = new PushDataManager(context.getApplicationContext());
		String loadedPushInfo = dataManager.loadPushInfo();

		boolean isEqualsPushInfo = false;

		// An empty stored value never counts as equal, so the first registration always goes to
		// the server.
		if (!TextUtils.isEmpty(loadedPushInfo)) {
			if (pushInfo.equals(loadedPushInfo)) {
				isEqualsPushInfo = true;
			}
		}

		final String worldID = session.getWorld();
		// Without a world, only pushInfo and isForceUpdate decide whether to send.
		boolean  isEqualsWorldPush = true;
		if(null != worldID){
			// For "U", the world counts as unchanged only when a flag for it is already stored.
			// For "D", it counts as unchanged only when no flag is stored. Other types leave it
			// unchanged.
			if(operateType.equalsIgnoreCase("U")){
				if(!dataManager.isContainPushAllowFlag(userKey, worldID)) {
					isEqualsWorldPush = false;
				}
			}else if(operateType.equalsIgnoreCase("D")){
				if(dataManager.isContainPushAllowFlag(userKey, worldID)){
					isEqualsWorldPush = false;
				}else{
					isEqualsWorldPush = true;
				}

			}
		}

		if (isForceUpdate || !isEqualsPushInfo || !isEqualsWorldPush) {
			HttpAsyncTaskListener tmpListener = new HttpAsyncTaskListener() {
				@Override
				public void onReceive(Result result, String responseJson) {
					if(result.isSuccess()){
						try {
							JSONObject jsonData = new JSONObject(responseJson);
							// A missing errorCode reads as -1, which is treated as failure.
							int errorCode = jsonData.optInt("errorCode", -1);
							if (0 == errorCode) {
									// 파라미터 데이터로 업데이트 함으로 통신 후에 파라미터 데이터를 저장한다.
									dataManager.saveRegistrationId(registrationId);
									dataManager.savePushInfo(pushInfo);

									if(worldID != null){
										if(operateType.equalsIgnoreCase("U")){
											// A newly joined world is seeded with 1000110, which
											// means notice ON, game ON and night notice OFF.
											if(!dataManager.isContainPushAllowFlag(userKey, worldID))
												dataManager.savePushAllowFlag(userKey, worldID, 1000110);
										}else if(operateType.equalsIgnoreCase("D")){
											// -1 is the value stored when a world is removed.
											// isContainPushAllowFlag is then relied on to report
											// it as absent.
											if(dataManager.isContainPushAllowFlag(userKey, worldID))
												dataManager.savePushAllowFlag(userKey, worldID, -1);
										}

									}

									notifyUpdateResult(listener, result);
								ZalvovanLog.updatePush();
							} else {
								Result errorResult = new Result(65538, "Push update error code : " + errorCode);
								notifyUpdateResult(listener, errorResult);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Result errorResult = new Result(196613, e.getMessage());
							notifyUpdateResult(listener, errorResult);
						}
					}else {
						Result errorResult = new Result(65538, "Push update error " + result);
						notifyUpdateResult(listener, errorResult);
					}
				}
			};

			PushNetwork.postDevicesV3(pushUrl, registrationId, deviceKey, allowFlag, userKey, gameToken, Utils.getAppVersion(context), operateType, worldID, tmpListener);
		} else {
			Log.v(TAG, pushInfo + "\nall data is equals. not updated");
			notifyUpdateResult(listener, new Result(0, "Success"));
		}
	}

    /**
	 \if English
	 * Update push information for the given world
	 * @param context 	The Android application context.
	 * @param userKey 	The player's ID.
	 * @param allowFlag 	AllowFlags of the game.
	 * @param deviceKey 	The device's unique ID.
	 * @param gameToken 	The game's token.
	 * @param operateType
	 * @param worldID 	The world ID.
	 * @param listener 	Push event callback
	 * @see UpdatePushListener
	 \else
	 * 지정된 월드의 푸시 정보를 업데이트한다.
	 * @param context 	Android 애플리케이션 Context
	 * @param userKey 	플레이어의 고유 아이디
	 * @param allowFlag 	게임에서 설정된 allowFlag
	 * @param deviceKey 	디바이스의 고유 아이디
	 * @param gameToken 	게임 토큰
	 * @param operateType
	 * @param worldID 	월드 아이디
	 * @param listener 	Push 이벤트 콜백
	 * @see UpdatePushListener
	 \endif
	 */
	public void updatePushInfo(Context context, String userKey, int allowFlag, String deviceKey, String gameToken, final String operateType, final String worldID, UpdatePushListener listener) {
	    if (false == com.zalvovan.Configuration.getUsePush()){
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            notifyUpdateResult(listener, new Result(196611, "usePush is false. If you use this API, set usePush true first"));
            return;
        }

		if (false == isInitialized()) {
			Log.e(TAG, "Not initialized");
			notifyUpdateResult(listener, new Result(65537, "Not initialized"));
			return;
		}

		if (null == context) {
			Log.e(TAG, "Context is null");
			notifyUpdateResult(listener, new Result(196610, "Context is null"));
			return;
		}

		if (TextUtils.isEmpty(gameToken)) {
			Log.e(TAG, "gameToken is null");
			notifyUpdateResult(listener, new Result(196609, "gameToken is null"));
			return;
		}

		if (TextUtils.isEmpty(userKey)) {
			Log.e(TAG, "userKey is null");
			notifyUpdateResult(listener, new Result(65538, "userKey is null"));
			return;
		}
		if (TextUtils.isEmpty(deviceKey)) {
			Log.e(TAG, "deviceKey is null");
			notifyUpdateResult(listener, new Result(65538, "deviceKey is null"));
			return;
		}
		
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			notifyUpdateResult(listener, new Result(65538, "registrationId is null"));
			return;
		}

		if (TextUtils.isEmpty(operateType)) {
			Log.e(TAG, "operateType is null");
			notifyUpdateResult(listener, new Result(65538, "operateType is null"));
			return;
		}

		locale = Locale.getDefault().toString();

		SessionImpl session = SessionImpl.getInstance();

		// Unlike the other overload, this key has no Zone field. The two overloads therefore
		// produce different stored strings for the same device.
		final String pushInfo = new StringBuilder()
				.append("SDKVersion=").append(com.zalvovan.Configuration.getSDKVersion())
				.append(",PlayerID=").append(userKey)
				.append(",RegistrationID=").append(registrationId)
				.append(",AppVersion=").append(Utils.getAppVersion(context))
				.append(",Locale=").append(locale)
				.append(",CountryCode=").append(session.getCountryCode())
				.append(",JoinedCountryCode=").append(session.getJoinedCountryCode())
				.append(",Region=").append(session.getRegion())
				.append(",TimeZone=").append(Utils.getTimeZoneOnLog())
				.toString();

		// The shared stored pushInfo is compared against this overload's key, which has no Zone
		// field.
		final PushDataManager dataManager = new PushDataManager(context.getApplicationContext());
		String loadedPushInfo = dataManager.loadPushInfo();

		boolean isEqualsPushInfo = false;

		if (!TextUtils.isEmpty(loadedPushInfo)) {
			if (pushInfo.equals(loadedPushInfo)) {
				isEqualsPushInfo = true;
			}
		}

		// worldID comes from the caller here rather than the session. This path is used for
		// deletion in onUpdateSession.
		boolean  isEqualsWorldPush = true;
		if(null != worldID){
			if(operateType.equalsIgnoreCase("U")){
				if(!dataManager.isContainPushAllowFlag(userKey, worldID)) {
					isEqualsWorldPush = false;
				}
			}else if(operateType.equalsIgnoreCase("D")){
				if(dataManager.isContainPushAllowFlag(userKey, worldID)){
					isEqualsWorldPush = false;
				}else{
					isEqualsWorldPush = true;
				}

			}
		}

		if (isForceUpdate || !isEqualsPushInfo || !isEqualsWorldPush) {
			HttpAsyncTaskListener tmpListener = new HttpAsyncTaskListener() {
				@Override
				public void onReceive(Result result, String responseJson) {
					if(result.isSuccess()){
						try {
							JSONObject jsonData = new JSONObject(responseJson);
							int errorCode = jsonData.optInt("errorCode", -1);
							// Local state is updated only on errorCode 0, mirroring the other
							// overload.
							if (0 == errorCode) {
									// 파라미터 데이터로 업데이트 함으로 통신 후에 파라미터 데이터를 저장한다.
									dataManager.saveRegistrationId(registrationId);
									dataManager.savePushInfo(pushInfo);

									if(worldID != null){
										if(operateType.equalsIgnoreCase("U")){
											if(!dataManager.isContainPushAllowFlag(userKey, worldID))
												dataManager.savePushAllowFlag(userKey, worldID, 1000110);
										}else if(operateType.equalsIgnoreCase("D")){
											if(dataManager.isContainPushAllowFlag(userKey, worldID))
												dataManager.savePushAllowFlag(userKey, worldID, -1);
										}

									}

									notifyUpdateResult(listener, result);
								ZalvovanLog.updatePush();
							} else {
								Result errorResult = new Result(65538, "Push update error code : " + errorCode);
								notifyUpdateResult(listener, errorResult);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Result errorResult = new Result(196613, e.getMessage());
							notifyUpdateResult(listener, errorResult);
						}
					}else {
						Result errorResult = new Result(65538, "Push update error " + result);
						notifyUpdateResult(listener, errorResult);
					}
				}
			};

			PushNetwork.postDevicesV3(pushUrl, registrationId, deviceKey, allowFlag, userKey, gameToken, Utils.getAppVersion(context), operateType, worldID, tmpListener);
		} else {
			Log.v(TAG, pushInfo + "\nall data is equals. not updated");
			notifyUpdateResult(listener, new Result(0, "Success"));
		}
	}

	private void updatePush(final Context context, String operationtState) {
		if (false == com.zalvovan.Configuration.getUsePush()){
			Log.v(TAG, "try to updatePush. but usePush is false");
			return;
		}

		String deviceKey = Utils.getAndroidID(context); //deviceKey
		// An empty Android ID falls back to the session device key. If both are empty,
		// updatePushInfo reports deviceKey is null.
		if (TextUtils.isEmpty(deviceKey)) {
			Log.w(TAG, "updatePush. AndroidID is null");
			// android id가 존재하지 않을 경우 deviceKey를 사용한다.
			deviceKey = SessionImpl.getInstance().getDeviceKey();
		}

		String userKey = SessionImpl.getInstance().getPlayerID();
		String gameToken = SessionImpl.getInstance().getGameToken();
		
		Log.d("ZalvovanS.Push", "loadRegistrationId");
		SharedPreferences sp = context.getSharedPreferences("FcmRefreshedToken", Context.MODE_PRIVATE);
		String fcmRegistrationId = sp.getString("fcmRegistrationId", null);

        PushDataManager dataManager = new PushDataManager(context);
        // The FCM token saved under FcmRefreshedToken is copied into PushDataManager first, so
        // registrationId reflects the latest refresh. A null token is passed through as is.
        dataManager.saveRegistrationId(fcmRegistrationId);
		// registrationId is read back from storage rather than taken from the token directly, so
		// it matches what later comparisons load.
		registrationId = dataManager.loadRegistrationId();

		updatePushInfo(context, userKey, dataManager.loadPushAllowFlag(userKey), deviceKey, gameToken, operationtState, new UpdatePushListener(){
			@Override
			public void onUpdated(Result result){
				Log.v(TAG, "updatePushInfo " + result);
			}
		});
	}	
	
	/**
	 \if English
	 * Retrieve the push registration ID.
	 * @param context 		The Android application context.
	 * @see com.zalvovan.Push.setRegistrationId
	 \else
	 * 디바이스의 푸시 등록아이디를 가져온다.
	 * @param context 		Android 애플리케이션 Context
	 * @see com.zalvovan.Push.setRegistrationId
	 \endif
	 */
	private String loadRegistrationId2(Context context) {
	    PushDataManager dataManager = new PushDataManager(context);
		return dataManager.loadRegistrationId();
	}
	
	/**
	 \if English
	 * Edit/Delete push registration info
	 * @param operateType 	Push edit types ('U': Edit, 'D': Delete)
	 * @param context 		The Android application context.
	 * @param worldID 		The unique ID of the player's world.
	 \else
	 * 푸시 정보를 변경함 U :change, D :delete, 푸시 정보를 등록한다
	 * @param operateType 	Push 변경타입 ('U': 변경, 'D': 삭제)
	 * @param context 		Android 애플리케이션 Context
	 * @param worldID 		현재 월드 아이디
	 \endif
	 */
	
	private void updatePushForWorld(Context context, String operationtState, String worldID) {
		if (false == com.zalvovan.Configuration.getUsePush()){
			Log.v(TAG, "try to updatePush. but usePush is false");
			return;
		}

		String deviceKey = Utils.getAndroidID(context); //deviceKey
		// This uses the same device key fallback as updatePush.
		if (TextUtils.isEmpty(deviceKey)) {
			Log.w(TAG, "updatePush. AndroidID is null");
			// android id가 존재하지 않을 경우 deviceKey를 사용한다.
			deviceKey = SessionImpl.getInstance().getDeviceKey();
		}

		String userKey = SessionImpl.getInstance().getPlayerID();
		String gameToken = SessionImpl.getInstance().getGameToken();
		
		PushDataManager dataManager = new PushDataManager(context);
		// The player-level flag is sent even for a world-specific update.
		int pushAllowFlag = dataManager.loadPushAllowFlag(userKey);
		updatePushInfo(context, userKey, pushAllowFlag, deviceKey, gameToken, operationtState, worldID, new UpdatePushListener(){
			@Override
			public void onUpdated(Result result){
				Log.v(TAG, "updatePushInfo " + result);
			}
		});
	}
	
	/**
	 \if English
	 * Callback for push update
	 * @param listener Callback
	 * @param result Push update results.
	 * @see Result
	 * @see UpdatePushListener
	 \else
	 * 푸시 등록에 대한 콜백을 호출한다
	 * @param listener 콜백
	 * @param result 업데이트 결과
	 * @see Result
	 * @see UpdatePushListener
	 \endif
	 */
	private void notifyUpdateResult(final UpdatePushListener listener, final Result result) {
		// A null listener is allowed here. The update still runs, but no one is notified.
		if (null == listener) return;

		// Listeners are invoked on the UI thread when an activity exists. Without one, they are
		// called on the current thread.
		Activity activity = ActivityManager.getInstance().getActivity();
		if (null == activity) {
			Log.e(TAG, "activity is null");
			listener.onUpdated(result);
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onUpdated(result);
			}
		});
	}

	private Push.WorldAllowPushNotification createWorldAllowPush(final String worldID, int pushAllowFlag){
		AllowPushNotification notice;
		AllowPushNotification game;
		AllowPushNotification nightNotice;

		pushAllowFlag = pushAllowFlag - 1000000;
		// 110 / 10 / 10 is 1, so any nonzero hundreds digit turns notice ON.
		if (0 == pushAllowFlag / 10 / 10) {
			notice = AllowPushNotification.OFF;
		}
		else {
			notice = AllowPushNotification.ON;
		}

		// 110 / 10 % 10 is 1, so the tens digit decides game.
		if (0 == pushAllowFlag / 10 % 10) {
			game = AllowPushNotification.OFF;
		}
		else {
			game = AllowPushNotification.ON;
		}

		// 110 % 10 is 0, so the ones digit decides night notice.
		if (0 == pushAllowFlag % 10) {
			nightNotice = AllowPushNotification.OFF;
		}
		else {
			nightNotice = AllowPushNotification.ON;
		}

		Push.WorldAllowPushNotification worldAllowPush = new Push.WorldAllowPushNotification(worldID, notice, game, nightNotice);

		return worldAllowPush;
	}

	/**
	 \if English
	 * Retrieve the device's registered push information from the server.
	 * @param context 		The Android application context.
	 * @param listener 		Callback
	 * @see GetRegistedDataListener
	 \else
	 * 서버에서 디바이스의 등록된 푸시 정보를 가져온다.
	 * @param context 		Android 애플리케이션 Context
	 * @param listener 		콜백
	 * @see GetRegistedDataListener
	 \endif
	 */
	public void getPushInfo(Context context, GetRegistedDataListener listener) {
		if (!isInitialized()) {
			Log.e(TAG, "Not initialized");

			if (null != listener) {
				Result result = new Result(65537, "Not initialized");
				listener.onReceived(result, null);
			}
			return;
		}

		if (null == context) {
			Log.e(TAG, "Context is null");
			if (null != listener) {
				Result result = new Result(196610, "Context is null");
				listener.onReceived(result, null);
			}
			return;
		}

		if (TextUtils.isEmpty(pushUrl)) {
			Log.e(TAG, "pushUrl is null");
			if(null != listener) {
				Result result = new Result(196610, "pushUrl is null");
				listener.onReceived(result, null);
			}
			return;
		}

        SessionImpl session = SessionImpl.getInstance();
		String deviceKey = Utils.getAndroidID(context);
		if(TextUtils.isEmpty(deviceKey)){
			Log.w(TAG, "getPushInfo. AndroidID is null");
			deviceKey = session.getDeviceKey();
		}
		// The Android ID falls back to the session device key, and the request fails only when
		// both are empty.
		if (TextUtils.isEmpty(deviceKey)) {
			Log.e(TAG, "deviceKey is null");
			if(null != listener) {
				Result result = new Result(196610, "deviceKey is null");
				listener.onReceived(result, null);
			}
			return;
		}

		HttpAsyncTaskListener serverListener = new HttpAsyncTaskListener() {

			@Override
			public void onReceive(Result result, String responseJson) {
				if(result.isSuccess()){
					try {
						JSONObject jsonObject = new JSONObject(responseJson);
						int errorCode = jsonObject.optInt("errorCode", -1);
						boolean isSuccess = (0 == errorCode);
						if (isSuccess) {
							// A success response must contain a "device" object, or a
							// JSONException is reported as 196613.
							JSONObject pushInfo = jsonObject.getJSONObject("device");
							Log.i(TAG, "pushInfo : " + pushInfo);
							// Inside the callback, listener is used without a null check, unlike
							// the early returns above.
							listener.onReceived(result, pushInfo);
						} else{
							Result errorResult = new Result(65538, "get push data server error. errorCode : " + errorCode);
							listener.onReceived(errorResult, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, e.getMessage());
						listener.onReceived(errorResult, null);
					}
				}else {
					listener.onReceived(result, null);
				}
			}
		};
		PushNetwork.getDevicesV3(pushUrl, deviceKey, serverListener);
	}
	
	
	/**
	 \if English
	 * Whether UI should be used.
	 * @return True: Use UI/False: Do not use UI
	 \else
	 * UI 사용 여부를 반환한다.
	 * @return True: UI 사용/False: UI 사용하지 않음
	 \endif
	 */
	public boolean getIsUsePushUi() {
		return isUsePushUi;
	}

	public InitializeListener getInitializeListener() {
		return initializeListener;
	}

	/**
	 \if English
	 * Reset the push initialization callback.
	 \else
	 * 푸시 초기화 콜백을 초기화한다.
	 \endif
	 */
	public void setDefaultInitializeListener() {
		this.initializeListener = null;
	}
	
	
	/**
	 \if English
	 * Determine whether UI should be used.
	 * @param isUsePushUI true: Use UI / false: Do not use UI
	 * @see #getIsUsePushUi method
	 \else
	 * UI 사용 여부를 설정한다.
	 * @param isUsePushUI true: UI 사용 / false: UI 사용하지 않음
	 * @see #getIsUsePushUi method
	 \endif
	 */
	public void setIsUsePushUi(boolean isUsePushUI) {
		this.isUsePushUi = isUsePushUI;
	}
	
	/**
	 \if English
	 * Return the push registration ID.
	 \else
	 * 푸시 등록 아이디를 반환한다.
	 \endif
	 */
	public String getRegistrationId(){
		return this.registrationId;
	}
	
	/**
	 \if English
	 * Set the push registration ID.
	 * @param registrationId 	The push registration ID.
	 \else
	 * 디바이스의 ID 값을 셋팅한다.
	 * @param registrationId 	디바이스에 호출되는 Push 등록의 아이디값
	 \endif
	 */
	public void setRegistrationId(String registrationId){
		this.registrationId = registrationId;
	}
	
	/**
	 \if English
	 * Request this device's privacy option flag
	 * @param context The Android application context.
	 * @param playerID The unique Player ID.
	 * @param listener Push callback
	 * @see Push GetAllowPushNotificationListener
	 \else
	 * 이 디바이스의 Privacy 옵션값을 요청한다.
	 * @param context Android의 어플리케이션 컨텍스트
	 * @param playerID 플레이어의 고유 아이디
	 * @param listener 푸시 콜백
	 * @see Push GetAllowPushNotificationListener
	 \endif
	 */
	public void requestAllowPush(Context context, String playerID, final GetAllowPushNotificationListener listener) {
		if (!isInitialized()) {
			Log.e(TAG, "Not initialized");
			if (null != listener) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				AllowPushNotification game = AllowPushNotification.OFF;
				AllowPushNotification nightNotice = AllowPushNotification.OFF;
				Result result = new Result(65537, -111002, "Not initialized");
				listener.onGet(result, notice, game, nightNotice);
			}
			return;
		}

		if (null == context) {
			Log.e(TAG, "Context is null");
			if (null != listener) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				AllowPushNotification game = AllowPushNotification.OFF;
				AllowPushNotification nightNotice = AllowPushNotification.OFF;
				Result result = new Result(196610, -111003, "Context is null");
				listener.onGet(result, notice, game, nightNotice);
			}
			return;
		}

		if (TextUtils.isEmpty(pushUrl)) {
			Log.e(TAG, "push url is null");
			if (null != listener) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				AllowPushNotification game = AllowPushNotification.OFF;
				AllowPushNotification nightNotice = AllowPushNotification.OFF;
				Result result = new Result(196610, -111002, "push url is null");
				listener.onGet(result, notice, game, nightNotice);
			}
			return;
		}

		// This reads the stored registration ID rather than the field, so it works even before
		// setRegistrationId is called.
		String registrationId = loadRegistrationId2(context);
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");

			if (null != listener) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				AllowPushNotification game = AllowPushNotification.OFF;
				AllowPushNotification nightNotice = AllowPushNotification.OFF;
				Result result = new Result(196610, -111100, "registrationId is null");
				listener.onGet(result, notice, game, nightNotice);
			}
			return;
		}

		if (TextUtils.isEmpty(playerID)) {
			Log.e(TAG, "userKey is null");
			if (null != listener) {
				AllowPushNotification notice = AllowPushNotification.OFF;
				AllowPushNotification game = AllowPushNotification.OFF;
				AllowPushNotification nightNotice = AllowPushNotification.OFF;
				Result result = new Result(196610, -111103, "userKey is null");
				listener.onGet(result, notice, game, nightNotice);
			}
			return;
		}

		HttpAsyncTaskListener serverListener = new HttpAsyncTaskListener() {

			@Override
			public void onReceive(Result result, String responseJson) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(responseJson);
						// This endpoint signals success with a boolean "success" field rather than
						// errorCode 0.
						boolean success = jsonObject.optBoolean("success", false);
						if (true == success) {
							JSONObject resultData = jsonObject.getJSONObject("resultData");
							AllowPushNotification 	notice = (resultData.optBoolean("allowNoticePush", false) ? AllowPushNotification.ON : AllowPushNotification.OFF);
							AllowPushNotification 	game = (resultData.optBoolean("allowGamePush", false) ? AllowPushNotification.ON : AllowPushNotification.OFF);
							AllowPushNotification 	nightNotice = (resultData.optBoolean("allowNightNoticePush", false) ? AllowPushNotification.ON : AllowPushNotification.OFF);
							listener.onGet(result, notice, game, nightNotice);
						} else{
							int errorCode = jsonObject.optInt("errorCode");
							Result errorResult = new Result(65538, errorCode, "get allow push server error. errorCode : " + errorCode);
							AllowPushNotification notice = AllowPushNotification.OFF;
							AllowPushNotification game = AllowPushNotification.OFF;
							AllowPushNotification nightNoice = AllowPushNotification.OFF;
							listener.onGet(errorResult, notice, game, nightNoice);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						AllowPushNotification notice = AllowPushNotification.OFF;
						AllowPushNotification game = AllowPushNotification.OFF;
						AllowPushNotification nightNotice = AllowPushNotification.OFF;

						Result errorResult = new Result(196613, -111004, e.getMessage());
						listener.onGet(errorResult, notice, game, nightNotice);
					}
				}else {
					AllowPushNotification notice = AllowPushNotification.OFF;
					AllowPushNotification game = AllowPushNotification.OFF;
					AllowPushNotification nightNotice = AllowPushNotification.OFF;
					listener.onGet(result, notice, game, nightNotice);
				}
			}

		};

		PushNetwork.getAllowPush(pushUrl, registrationId, playerID, serverListener);
	}

	/**
	 \if English
	 * Update the privacy option flag to the server.
	 * @param context The Android application context.
	 * @param playerID 	The unique Player ID.
	 * @param notice Choose whether the push notification should be allowed or not.
	 * @param game Choose whether the push notification should be allowed or not.
	 * @param nightNotice Choose whether the push notification should be allowed or not.
	 * @param gameToken Game token
	 * @param listener Push event callback
	 * @see Push SetAllowPushNotificationListener
	 \else
	 * Privacy 옵션값을 서버에 업데이트한다.
	 * @param playerID 플레이어의 고유 아이디
	 * @param notice Push 알림의 허용 여부
	 * @param game Push 알림의 허용 여부
	 * @param nightNotice Push 알림의 허용 여부
	 * @param gameToken Game Token
	 * @param listener Push 이벤트 콜백
	 * @see Push SetAllowPushNotificationListener
	 \endif
	 */
	public void requestUpdateAllowPush(final Context context, final String playerID, final AllowPushNotification notice, final AllowPushNotification game, final AllowPushNotification nightNotice, final String gameToken, final SetAllowPushNotificationListener listener) {
		// listener must not be null on these paths, because it is dereferenced without a check.
		if(false == isInitialized()){
			Log.e(TAG, "Not initialized");
			listener.onSet(new Result(65537, -110002, "Not initialized"));
			return;
		}

		if(null == context){
			Log.e(TAG, "Context is null");
			listener.onSet(new Result(196610, -110003, "Context is null"));
			return;
		}


		if(TextUtils.isEmpty(pushUrl)) {
			Log.w(TAG, "pushUrl is null");
			listener.onSet(new Result(196609, -110002, "pushUrl is null"));
			return;
		}
		if (TextUtils.isEmpty(playerID)) {
			Log.w(TAG, "userKey is null");
			listener.onSet(new Result(196609, -110103, "userKey is null"));
			return;
		}
		if(TextUtils.isEmpty(gameToken)) {
			Log.w(TAG, "gameToken is null");
			listener.onSet(new Result(196609, -110001, "gameToken is null"));
			return;
		}

		final String registrationId = loadRegistrationId2(context);
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			listener.onSet(new Result(65538, -110100, "registrationId is null"));
			return;
		}

		// 세 종류 다 NONE일 경우 에러
		if(AllowPushNotification.NONE == notice && AllowPushNotification.NONE == game && AllowPushNotification.NONE == nightNotice) {
			Log.e(TAG, "Notice push, game push, night notice push is none");
			listener.onSet(new Result(65538, -110101, "Notice push, game push, night notice push is none"));
			return;
		}

		HttpAsyncTaskListener serverListener = new HttpAsyncTaskListener() {

			@Override
			public void onReceive(Result result, String responseJson) {
				if(result.isSuccess()){
					try {
						JSONObject jsonObject = new JSONObject(responseJson);
						boolean success = jsonObject.optBoolean("success");
						if (true == success) {
							//save push allow flag
							int allowCode = generateAllowCode(notice, game, nightNotice);

							PushDataManager dataManager = new PushDataManager(context.getApplicationContext());
							// This is the player-level flag, not a per-world one.
							dataManager.savePushAllowFlag(playerID, allowCode);

							listener.onSet(result);
						} else{
							int errorCode = jsonObject.optInt("errorCode", -1);
							Result errorResult = new Result(65538, errorCode, "Push update error code : " + errorCode);
							listener.onSet(errorResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, -110004, e.getMessage());
						listener.onSet(errorResult);
					}
				}else {
					Result errorResult = new Result(65538, -110000, "Push update error " + result);
					listener.onSet(errorResult);
				}
			}

		};

		PushNetwork.postAllowPush(pushUrl, registrationId, notice, game, nightNotice, playerID, gameToken, Utils.getAppVersion(context), serverListener);
	}

	/**
	 \if English
	 * Configure the per-world privacy option flags on the server.
	 * @param context Android application context.
	 * @param worldAllowPushNotifications List of per-world privacy option flags
	 * @param listener Callback
	 * @see Push.SetWorldsAllowPushNotificationListener
	 \else
	 * 월드별 Privacy 옵션값을 서버에 업데이트한다.
	 * @param worldAllowPushNotifications 월드별 Privacy 옵션값 목록
	 * @param listener 콜백
	 * @see Push.SetWorldsAllowPushNotificationListener
	 \endif
	 */
	public void requestUpdateWorldsAllowPush(final Context context, final List<WorldAllowPushNotification> worldAllowPushNotifications, final Push.SetWorldsAllowPushNotificationListener listener) {
		// The URL is read from the session for each call, not from the pushUrl field, so
		// isInitialized does not apply.
		final String pushUrl = SessionImpl.getInstance().getUrl("columbusPushUrl");
		if (TextUtils.isEmpty(pushUrl)) {
			Log.e(TAG, "Not initialized");
			if(null != listener) {
				listener.onSet(new Result(65537, -112002, "Not initialized"));
			}
			return;
		}

		if (null == context) {
			Log.e(TAG, "Context is null");
			listener.onSet(new Result(196610, -112003, "Context is null"));
			return;
		}

		final String registrationId = loadRegistrationId2(context);
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			listener.onSet(new Result(65538, -112100, "registrationId is null"));
			return;
 		}

		if(null == worldAllowPushNotifications || 0 == worldAllowPushNotifications.size()) {
			Log.e(TAG, "worldAllowPushNotifications is null or empty");
			listener.onSet(new Result(196610, -112101, "worldAllowPushNotifications is null or empty"));
			return;
		}

		Map<String, Object> allowFlags = new HashMap<String, Object>();

		for (WorldAllowPushNotification worldAllowPushNotification : worldAllowPushNotifications) {
			String worldID = worldAllowPushNotification.getWorldID();
			// Entries without a world ID are skipped. If every entry is skipped, an empty map is
			// still posted.
			if (TextUtils.isEmpty(worldID)) {
				Log.e(TAG, "worldID is null or empty. skip...");
				continue;
			}

			int allowCode = generateAllowCode(worldID, worldAllowPushNotification.getNotice(), worldAllowPushNotification.getGame(), worldAllowPushNotification.getNightNotice());
			// A duplicate world ID overwrites the earlier one, so the last entry wins.
			allowFlags.put(worldID, allowCode);
		}

		final Map<String, Object> tmpAllowFlags = allowFlags;

		final PushDataManager dataManager = new PushDataManager(context.getApplicationContext());
		PushNetwork.postWorldsAllowPush(pushUrl, registrationId, allowFlags, new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String responseJson) {
				if(result.isSuccess()){
					try {
						JSONObject jsonObject = new JSONObject(responseJson);
						boolean success = jsonObject.optBoolean("success", false);
						if(true == success) {
							// Flags are saved under the session player at response time, after the
							// server confirms.
							dataManager.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), tmpAllowFlags);
							listener.onSet(result);
						} else {
							// Server failures pass resultData through as the error message.
							String resultData = jsonObject.optString("resultData");
							int errorCode = jsonObject.optInt("errorCode");
							Result errorResult = new Result(65538, errorCode, resultData);
							listener.onSet(errorResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, -112004, e.getMessage());
						listener.onSet(errorResult);
					}
				}else {
					Result errorResult = new Result(65538, -112000, "Push update error " + result);
					listener.onSet(errorResult);
				}
			}
		});

	};

	/**
	 \if English
	 * Get the list of push allow flags for the worlds that the player joined from the server.
	 * @param listener Callback
	 * @see Push.GetWorldsAllowPushNotificationListener
	 \else
	 * 플레이어가 가입한 월드의 푸시 허용상태 목록을 서버에서 가져온다.
	 * @param context Android application context
	 * @param listener 콜백
	 * @see Push.GetWorldsAllowPushNotificationListener
	 \endif
	 */
	public void requestWorldsAllowPush(Context context, final Push.GetWorldsAllowPushNotificationListener listener) {
		final String pushUrl = SessionImpl.getInstance().getUrl("columbusPushUrl");
		if (TextUtils.isEmpty(pushUrl)) {
			Log.e(TAG, "Not initialized");
			if(null != listener) {
				listener.onGet(new Result(65537, -113002, "Not initialized"), null);
			}
			return;
		}

		// The stored registration ID is loaded before the null context check below.
		String registrationId = loadRegistrationId2(context);
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			if(null != listener) {
				listener.onGet(new Result(196610, -113100, "registrationId is null"), null);
			}
			return;
		}

		if (null == context) {
			Log.e(TAG, "Context is null");
			if(null != listener) {
				listener.onGet(new Result(196610, -113003, "Context is null"), null);
			}
			return;
		}

		final PushDataManager dataManager = new PushDataManager(context.getApplicationContext());

		PushNetwork.getWorldAllowPush(pushUrl, registrationId, new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String responseJson) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(responseJson);
						boolean success = jsonObject.optBoolean("success");
						if (true == success) {
							JSONObject jsonObjData = jsonObject.getJSONObject("resultData");
							Map<String, Object> allowFlags = Utils.toMap(jsonObjData);

							int allowFlag = 0;
							List<Push.WorldAllowPushNotification> worldAllowPushNotification = new ArrayList<Push.WorldAllowPushNotification>();
							for (String worldID : allowFlags.keySet()) {
								// Each world starts from the player-level stored flag. It is
								// replaced only when the server sends a nonzero value, so a null
								// or 0 world entry falls back to the player's stored flag.
								allowFlag = dataManager.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());
								// The cast assumes Utils.toMap produced an Integer for every
								// present, non-null value. Any other type throws
								// ClassCastException, which is not caught here.
								if (allowFlags.get(worldID) == null || 0 == (Integer)allowFlags.get(worldID)) {

								} else {
									allowFlag = (Integer)allowFlags.get(worldID);
								}

								Push.WorldAllowPushNotification elem = createWorldAllowPush(worldID, allowFlag);
								worldAllowPushNotification.add(elem);

								//save flag
								dataManager.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), worldID, allowFlag);
							}

							listener.onGet(result, worldAllowPushNotification);
						} else {
							String resultData = jsonObject.optString("resultData");
							int errorCode = jsonObject.optInt("errorCode");
							Result errorResult = new Result(65538, errorCode, resultData);
							listener.onGet(errorResult, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, -113004, e.getMessage());
						listener.onGet(errorResult, null);
					}
				} else {
					Result errorResult = new Result(65538, -113000, "Push request error " + result);
					listener.onGet(errorResult, null);
				}
			}
		});
	}
	
	/**
	 \if English
	 * Sends Push notifications to other players.
	 * @param context The Android application context.
	 * @param message The notification's details.
	 * @param toPlayerIDList A list of player IDs who will receive the push.
	 * @param param Push parameters
	 * @param listener Push event callback
	 * @see Push SendPushNotificationListener
	 \else
	 * 다른 플레이어에게 Push 알림을 보낸다.
	 * @param context Android 애플리케이션 Context
	 * @param message 알림 세부 정보
	 * @param toPlayerIDList  	Push 를 받는 대상 플레이어 아이디 리스트
	 * @param param Push 파라미터
	 * @param listener 콜백 리스너
	 * @see SendPushNotificationListener
	 \endif
	 */
	public void sendPush(Context context, String message, List<String> toPlayerIDList, Map<String, Object> param, final SendPushNotificationListener listener) {
		if (false == isInitialized()) {
			Log.e(TAG, "Not initialized");
			if(null != listener) {
				listener.onSend(new Result(65537, -109002, "Not initialized"));
			}
			return;
		}

		if (null == context) {
			Log.e(TAG, "Context is null");
			if(null != listener) {
				listener.onSend(new Result(196610, -109003, "Context is null"));
			}
			return;
		}

		//get gameCode
		final String gameCode = com.zalvovan.Configuration.getGameCode();
		if(TextUtils.isEmpty(gameCode)) {
			Log.e(TAG, "gameCode is null");
			if(null != listener) {
				listener.onSend(new Result(196609, -109104, "gameCode is null"));
			}
			return;
		}

		if(TextUtils.isEmpty(pushUrl)) {
			Log.e(TAG, "pushUrl is null");
			if(null != listener) {
				listener.onSend(new Result(196609, -109002, "pushUrl is null"));
			}
			return;
		}

		SessionImpl session = SessionImpl.getInstance();
		String gameToken = session.getGameToken();
		if (TextUtils.isEmpty(gameToken)) {
			Log.e(TAG, "gameToken is null");
			if(null != listener) {
				listener.onSend(new Result(196609, -109001, "gameToken is null"));
			}
			return;
		}

		if (TextUtils.isEmpty(message)) {
			Log.e(TAG, "pushMessage is null or size 0");
			if(null != listener) {
				listener.onSend(new Result(196610, -109100, "pushMessage is null or size 0"));
			}
			return;
		}

		if(null == toPlayerIDList || 0 == toPlayerIDList.size()){
			Log.e(TAG, "toPlayerIDList is null or size 0");
			if(null != listener) {
				listener.onSend(new Result(196610, -109101, "toPlayerIDList is null or size 0"));
			}
			return;
		}

	    Map<String, Object> params = new HashMap<String, Object>();
	    String messageJson;

		JSONObject msgObj = new JSONObject();

		try {
			// "alert" is written first, so a param entry with the same key overwrites the message.
			msgObj.put("alert", message);

			if (null != param) {
				for (String key : param.keySet()) {
					Object value = param.get(key);
					msgObj.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		messageJson = msgObj.toString();

		//split to
	    StringBuffer to = new StringBuffer();
		// IDs are joined with commas and no spacing. Empty list entries still add a separator.
		for (String playerID : toPlayerIDList) {
			if (0 != to.length()) {
				to.append(",");
			}

			to.append(playerID);
		}

		// The sender's player ID comes from the session, not from the caller.
		params.put("userKey", session.getPlayerID());
		params.put("to", to.toString());
		params.put("message", messageJson);

		HttpAsyncTaskListener serverListener = new HttpAsyncTaskListener() {

			@Override
			public void onReceive(Result result, String responseJson) {
				if(result.isSuccess()){
					try {
						JSONObject jsonData = new JSONObject(responseJson);
						int errorCode = jsonData.optInt("errorCode", -1);
						String errorMessage = jsonData.optString("errorMessage");
						if (0 == errorCode){
							listener.onSend(result);

							// The list is split again so that a log entry is written for each
							// recipient, with spaces removed.
							String[] userKeyList = ((String) params.get("to")).replace(" ", "").split(",");
							for (String userKey : userKeyList){
								ZalvovanLog.sendPush(userKey);
							}
						} else {
							Result errorResult = new Result(65538, errorCode, "send push error. erorrCode : " + errorCode + ", erorMessage : " + errorMessage);
							listener.onSend(errorResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, -109004, e.getMessage());
						listener.onSend(errorResult);
					}
				}else {
					listener.onSend(result);
				}
			}
		};

		PushNetwork.postMessagesInGame(this.pushUrl, gameCode, params, gameToken, serverListener);

	}
	
	private boolean isInitialized() {
		// Initialization means only that onCreatedSession found a nonempty pushUrl.
		boolean bInit = (TextUtils.isEmpty(pushUrl) ? false : true);
		return bInit;
	}
	
	/**
	 \if English
	 * Whether to update the push information even if it is unchanged.
	 * @param isForceUpdate True: Always update/False: Update only when changed.
	 \else
	 * 푸시 정보가 변경되지 않아도 업데이트할지 여부를 설정한다.
	 * @param isForceUpdate true:항상 업데이트/false:변경된 경우에만 업데이트
	 \endif
	 */
	public void setIsForceUpdate(boolean isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}
	
	/**
	 \if English
	\else
	 * 지역 알림을 설정한다.
	 * @param context Android 애플리케이션 Context
	 * @param delaySeconds 알림 표시 시간(지연)
	 * @param message 알림 정보
	 * @param notificationId 특정 Android 지역 알림의 아이디
	 * @param soundFileName 알림 사운드 파일 이름
	 * @param param 	Push 관련 정보
	 \endif
	 */
	public int setLocalNotification(Context context, int delaySeconds, String message, int notificationId, String soundFileName, Map<String, Object> param) {
		// Notification IDs the user has disabled through setUseLocalPushNotification are rejected
		// before any ID is consumed.
		if(false == isCanUseLocalNotification(context, notificationId)){
			Log.d(TAG, new StringBuffer().append("Can not excute setLocalNotification. cause of setting.")
					.append("\nnotificationId=").append(notificationId).append(", isUse=").append(false)
					.toString());
			return -1;
		}

		// Manifest metadata may name a custom alarm service class. An unknown class falls back to
		// LocalPushService.
		String customPushService = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
		Intent alarmIntent;
		if(TextUtils.isEmpty(customPushService))
			alarmIntent = new Intent(context, LocalPushService.class);
		else{
			try {
				alarmIntent = new Intent(context, Class.forName(customPushService));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "set Zalvovan LocalPushService");
				alarmIntent = new Intent(context, LocalPushService.class);
			}
		}
		
		alarmIntent.putExtra("message", message);
		alarmIntent.putExtra("notificationId", notificationId);
		alarmIntent.putExtra("soundFileName", soundFileName);
		if (null != param) {
			for (String key : param.keySet()){
				Object value = param.get(key);
				
				if (value instanceof String)
					alarmIntent.putExtra(key, (String)value);
				else if (value instanceof Integer)
					alarmIntent.putExtra(key, ((Integer)value).intValue());
				else if (value instanceof Long)
					alarmIntent.putExtra(key, ((Long)value).longValue());
				else if (value instanceof Boolean)
					alarmIntent.putExtra(key, ((Boolean)value).booleanValue());
				else
					alarmIntent.putExtra(key, String.valueOf(value));
			}
		}

		int localNotificationID = generateLocalNotificationId(context);
		// The request code is the fresh local ID, so each alarm gets its own PendingIntent.
		// cancelLocalNotification must be given this same returned ID to match it.
		PendingIntent pendingIntent = PendingIntent.getService(context, localNotificationID, alarmIntent, Utils.getUpdateCurrentFlag());
		
		long currentTimeMillis = System.currentTimeMillis();
		// 1000L forces long arithmetic, so delaySeconds * 1000 cannot overflow int. For example,
		// 3600 seconds becomes 3,600,000 ms after now.
		long triggerAtMillis = currentTimeMillis + (delaySeconds * 1000L);

		// A trigger time earlier than now means delaySeconds was negative or the sum overflowed.
		// Such alarms are refused with -1.
		if( currentTimeMillis > triggerAtMillis ){
			Log.e(TAG, "Can not excute setLocalNotification. cause of paramter[sec]. sec is too big.");
			return -1;
	    }


		try{
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		}catch (SecurityException e){
			e.printStackTrace();
			return -1;
		}
		
		Log.d(TAG, new StringBuffer().append("alarmManager setting.")
				.append("\ncurrentTimeMillis : ").append(currentTimeMillis)
				.append("\ntriggerAtMillis : ").append(triggerAtMillis)
				.append("\nlocalNotificationID : ").append(localNotificationID)
				.toString());
		
		return localNotificationID;
	}

	public void setIgnoreTime(int ignoreStartHour, int ignoreEndHour){
		// Hours outside 0..24 are reset to 0 and logged. The bounds themselves are accepted.
		if(0 > ignoreStartHour || 24 < ignoreStartHour){
			Log.e(TAG, "Wrong value ignoreStartHour : " + ignoreStartHour + "\nset ignoreStartHour 0");
			ignoreStartHour = 0;
		}

		if(0 > ignoreEndHour || 24 < ignoreEndHour){
			Log.e(TAG, "Wrong value ignoreEndHour : " + ignoreEndHour + "\nset ignoreEndHour 0");
			ignoreEndHour = 0;
		}

		this.ignoreStartHour = ignoreStartHour;
		this.ignoreEndHour = ignoreEndHour;

		Log.i(TAG, new StringBuffer().append("setIgnoreTime Called")
						.append("\nignoreStartHour : ").append(ignoreStartHour)
						.append("\nignoreEndHour : ").append(ignoreEndHour)
						.toString());
	}

    public int getIgnoreStartHour() {
        return ignoreStartHour;
    }

    public int getIgnoreEndHour() {
        return ignoreEndHour;
    }
	
	private int generateLocalNotificationId(Context context){
		PushDataManager dataManager = new PushDataManager(context);
		
		int saveLocalNotificationID = dataManager.loadCurrentLocalNotificationID();
		int localNotificationID = saveLocalNotificationID;
		
		// A saved ID at Integer.MAX_VALUE restarts at 0 before the increment. Without this, the
		// increment below would overflow to a negative ID.
		if(Integer.MAX_VALUE <= localNotificationID){
			//set default
			Log.d(TAG, "Saved current Local Notification ID is max value. set default");
			localNotificationID = 0;
		}

		// 20140626 is already in use, so set another value
		if(20140626 == localNotificationID){
			localNotificationID = 20140627;
			Log.d(TAG, new StringBuffer().append("Saved current Local Notification ID is already defined value. set another value.")
					.append("\ncurrent value : ").append(saveLocalNotificationID)
					.append("\nchanged value : ").append(localNotificationID)
					.toString());
		}

		// The saved value is the last ID handed out. The increment runs before saving, so each
		// call returns a fresh value one past the stored one.
		localNotificationID++;
		Log.d(TAG, "Generate localNotificationID : "+ localNotificationID);
		// The ID is persisted before scheduling. A failed schedule therefore still consumes the
		// ID.
		dataManager.saveCurrentLocalNotificationID(localNotificationID);
		return localNotificationID;
	}

	/**
     * JobScheduler를 이용하여 지역 알림을 설정한다.(android 8.0)
	 * @param context Android 애플리케이션 Context
	 * @param delaySeconds 알림 표시 시간(지연)
	 * @param message 알림 정보
	 * @param notificationId 특정 Android 지역 알림의 아이디
	 * @param param 	Push 관련 정보
     * @return JobScheduler store id
     */
    @SuppressLint("MissingPermission")
    public int setLocalNotificationWithJobScheduler(Context context, int delaySeconds, String message, int notificationId, Map<String, Object> param) {
        if(false == isCanUseLocalNotification(context, notificationId)){
            if(com.zalvovan.Configuration.getUseLog()) {
                Log.d(TAG, String.format(Locale.US, "Can not excute setLocalNotification. cause of setting.\nnotificationId=%d, isUse=false", notificationId));
            }
            return CAN_NOT_USE_NOTIFICATION_ID;
        }

        int localNotificationID = generateLocalNotificationId(context);
        // This holds seconds. It is multiplied by 1000 only when passed to the builder.
        long minLatencySeconds = delaySeconds;
        long overrideDeadlineSeconds;
        // The "deadline" URL value is read as seconds. Missing, unparsable or out-of-range values
        // (below 0 or above 600) fall back to 60.
        String deadlineStr = SessionImpl.getInstance().getUrl("deadline");
        if (TextUtils.isEmpty(deadlineStr)) {
            overrideDeadlineSeconds = 60L;
        } else {
            try {
                //초 단위 값
                overrideDeadlineSeconds = Long.parseLong(deadlineStr);

                if(0 > overrideDeadlineSeconds || 600L < overrideDeadlineSeconds){
                    overrideDeadlineSeconds = 60L;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                overrideDeadlineSeconds = 60L;
            }
        }

        // The job ID is the same counter-based ID used for AlarmManager alarms. A new schedule
        // with an ID still pending replaces that job.
        JobInfo.Builder builder = new JobInfo.Builder(localNotificationID, jobServiceComponent);

        //real time = current time + minLatencySeconds
        builder.setMinimumLatency(minLatencySeconds * 1000);
        // The deadline is counted from scheduling, not from the latency. For example, a 30 s delay
        // with a 60 s deadline gives a window of 30 s to 90 s.
        builder.setOverrideDeadline((minLatencySeconds + overrideDeadlineSeconds) * 1000);

        Activity activity = ActivityManager.getInstance().getActivity();

        // Without a current activity, nothing is scheduled and the ID generated above is not
        // returned.
        if (null != activity) {
            //when devices will reboot, keep this job
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, "android.permission.RECEIVE_BOOT_COMPLETED")){
                builder.setPersisted(true);
            } else {
                builder.setPersisted(false);
            }

            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("message", message);
            bundle.putInt("notificationId", notificationId);

            if (null != param) {
                for (String key : param.keySet()) {
                    Object value = param.get(key);

                    // PersistableBundle cannot hold null values from param, so those keys are
                    // dropped.
                    if(null == value){
                        continue;
                    }

                    if (value instanceof String)
                        bundle.putString(key, (String) value);
                    else if (value instanceof Integer)
                        bundle.putInt(key, (Integer) value);
                    else if (value instanceof Long)
                        bundle.putLong(key, (Long) value);
                    else if (value instanceof Boolean)
                        bundle.putBoolean(key, (Boolean) value);
                    else
                        bundle.putString(key, String.valueOf(value));
                }
            }

            builder.setExtras(bundle);

            Log.d(TAG,"Scheduling job");
            JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(null != jobScheduler){
                // The job count is capped at JOB_MAX_SIZE across all of this app's pending jobs,
                // not only notification jobs.
                if(JOB_MAX_SIZE > jobScheduler.getAllPendingJobs().size()) {
                    int resultCode = jobScheduler.schedule(builder.build());

                    if (JobScheduler.RESULT_SUCCESS == resultCode) {
                        if (com.zalvovan.Configuration.getUseLog()) {
                            Log.d(TAG, String.format(Locale.US, "JobScheduler setting.\nsetMinimumLatency : %d \nsetOverrideDeadline : %d \nlocalNotificationID : %d",
                                    minLatencySeconds,
                                    minLatencySeconds + overrideDeadlineSeconds,
                                    localNotificationID));
                        }

                        return localNotificationID;
                    } else {
                        Log.d(TAG, "jobScheduler result is failure.");
                        return SCHEDULE_FAILED;

                    }
                }else{
                    Log.d(TAG, "Apps may not schedule more than 100 distinct jobs");
                    return MORE_THAN_MAX_SIZE;
                }
            }else{
                Log.d(TAG, "jobScheduler is null");
                return JOB_SCHEDULER_IS_NULL;
            }
        } else {
            Log.d(TAG, "activity is null");
            return ACTIVITY_IS_NULL;
        }
    }

	/**
	 * 예약 알림을 취소한다.
     * @param jobSchedulerID JobScheduler ID
     * @return Cancel result(true: success, false: failed)
     */
	public boolean cancelLocalNotificationWithJobScheduler(int jobSchedulerID){

        Activity activity = ActivityManager.getInstance().getActivity();
        if(null != activity){
            JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(null != jobScheduler){
                jobScheduler.cancel(jobSchedulerID);
                Log.v(TAG, "Cancel local notification success");
                return true;
            }else{
                Log.v(TAG, "Cancel local notification failed. job scheduler is null");
                return false;
            }
        }else{
            Log.v(TAG, "Cancel local notification failed. activity is null");
            return false;
        }
	}
	
	/**
 	 \if English
 	 * Cancel a scheduled notification
 	 * @param context The android application context
 	 * @param notificationId 특정 Android 지역 알림의 아이디
 	 \else
 	 * 예약 알림을 취소한다.
 	 * @param context Android 애플리케이션 Context
 	 * @param notificationId 삭제될 지역 알림의 아이디 값
 	 \endif
 	 */
	public boolean cancelLocalNotification(Context context, int notificationId){
		String customPushService = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
		Intent intent;
		if(TextUtils.isEmpty(customPushService))
			intent = new Intent(context, LocalPushService.class);
		else{
			try {
				intent = new Intent(context, Class.forName(customPushService));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "set Zalvovan LocalPushService");
				intent = new Intent(context, LocalPushService.class);
			}
		}

		// The intent and request code must match those used in setLocalNotification, or the cancel
		// finds no alarm. The extras are not part of that match.
		PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, intent, Utils.getUpdateCurrentFlag());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		Log.v(TAG, "Cancel local notification success");
		
		// This returns true even when no matching alarm existed.
		return true;
	}

	public void deleteAllNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public static boolean isCanUseNotification(Context context) {
		PushDataManager dataManager = new PushDataManager(context);
		// Only a stored flag of exactly 1 blocks notifications. Any other value, including the
		// 1000xxx codes, allows them.
		return 1 != dataManager.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());
	}
	
	
	/**
	 \if English
	 * Whether the localized push notification is allowed or not.
	 * @param context The Android context.
	 * @param notificationId Local 푸시 ID
	 * @return True: Allowed/False: Blocked
	 * @see Push UsePush
	 \else
	 * Local 푸시 알림의 허용 여부를 가져온다.
	 * @param context Android Context
	 * @param notificationId Local 푸시 아이디 값
	 * @return True: 허용/False: 허용하지 않음
	 * @see Push UsePush
	 \endif
	 */
	public static boolean isCanUseLocalNotification(Context context, int notificationId){
		boolean result = true;
		
		List<Push.UsePush> setNotifications = loadUseLocalPushNotifications(context);
		// Only an entry with isUse false blocks. IDs with no entry are allowed, and the first
		// false entry ends the search.
		for(Push.UsePush usePush : setNotifications){
			if(usePush.getNotificationID() == notificationId){
				if(!usePush.isUse()){
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 \if English
	 * Whether the prepared notifications are allowed or not.
	 * @param context The android application context
	 * @param listener Callback
	 * @see Push.SetUsePushNotificationListener
	 * @see Push UsePush
	 \else
	 * 정의된 알림의 허용 여부를 저장한다.
	 * @param context Android 애플리케이션 Context
	 * @param listener 콜백
	 * @see Push.SetUsePushNotificationListener
	 * @see Push UsePush
	 \endif
	 */
	public void setUseLocalPushNotification(Context context, boolean isUse, int notificationId, final Push.SetUsePushNotificationListener listener){
		PushDataManager dataManager = new PushDataManager(context);
		dataManager.saveUseLocalNotifications(isUse, notificationId);
		Log.d(TAG, new StringBuffer().append("Saved usePushNotification use : ").append(isUse)
				.append(", notificationID : ").append(notificationId)
				.toString());
		// listener must not be null here, because it is called without a check.
		listener.onSet(new Result(0, "Success"));
	}
	
	private static List<Push.UsePush> loadUseLocalPushNotifications(Context context){
		PushDataManager dataManager = new PushDataManager(context);
		
		String usePushNotificationJson = dataManager.loadUseLocalNotifications();
		
		List<Push.UsePush> usePushList = new ArrayList<Push.UsePush>();
		
		if (!TextUtils.isEmpty(usePushNotificationJson)) {
			try {
				JSONArray jsonArray = new JSONArray(usePushNotificationJson);
				
				for(int i = 0; i < jsonArray.length(); ++i){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					boolean isUse = jsonObject.getBoolean("isUse");
					int notificationID = jsonObject.getInt("notificationID");
					Push.UsePush usePush = new Push.UsePush(notificationID, isUse);
					usePushList.add(usePush);
				}
			} catch (JSONException e) {
				// A malformed stored list yields the entries parsed before the error. An empty
				// list allows every notification.
				e.printStackTrace();
			}
		}
		
		return usePushList;
	}

	/**
	 \if English
	 * Get the list of local notifications to be used.
	 * @param context The Android context.
	 * @param listener Callback
	 * @see com.zalvovan.Push.GetUsePushNotificationListListener
	 * @see Push UsePush
	 \else
	 * 사용하게 될 local 노티피케이션 리스트를 가져온다.
	 * @param context Android Context
	 * @param listener 콜백
	 * @see com.zalvovan.Push.GetUsePushNotificationListListener
	 * @see Push UsePush
	 \endif
	 */
	public void getUseLocalPushNotificationList(Context context, Push.GetUsePushNotificationListListener listener){
		List<Push.UsePush> setNotifications = loadUseLocalPushNotifications(context);
		
		listener.onGet(new Result(0, "Success"), setNotifications);
	}

    /**
     * Generate a Allow Code.
     * @param worldID worldID (Null if global).
     * @param notice Whether the defined game push notification is allowed or not.
     * @param game Whether the defined game push notification is allowed or not.
     * @param nightNotice Whether the defined game push notification is allowed or not.
     * @return allow code
     * @see Push AllowPushNotification
     */
    public int generateAllowCode(final String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
        SessionImpl session = SessionImpl.getInstance();
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        PushDataManager dataManager = new PushDataManager(applicationContext);
        // 111 is the fallback when nothing is stored for this player or world. Any NONE argument
        // then inherits ON from it.
        int loadedPushAllowFlag = 111;

        if(TextUtils.isEmpty(worldID)){
            if(dataManager.isContainPushAllowFlag(session.getPlayerID())){
                // The stored flag is shifted down by 1000000, so the digit arithmetic below sees
                // only the three option digits, the same layout createWorldAllowPush reads.
                loadedPushAllowFlag = dataManager.loadPushAllowFlag(session.getPlayerID()) - 1000000;
            }
        }else{
            if(dataManager.isContainPushAllowFlag(session.getPlayerID(), worldID)){
                loadedPushAllowFlag = dataManager.loadPushAllowFlag(session.getPlayerID(), worldID) - 1000000;
            }
        }

        int allowCode = 0;

        // NONE keeps the stored hundreds digit. ON forces it to 1. OFF adds nothing, so the digit
        // becomes 0.
        if (AllowPushNotification.NONE == notice) {
            allowCode += (loadedPushAllowFlag / 10 / 10) * 100;
        }
        else if (AllowPushNotification.ON == notice) {
            allowCode += 100;
        }

        // The same rule applies to the tens digit, for game.
        if (AllowPushNotification.NONE == game) {
            allowCode += (loadedPushAllowFlag / 10 % 10) * 10;
        }
        else if (AllowPushNotification.ON == game) {
            allowCode += 10;
        }

        // The same rule applies to the ones digit, for night notice. For example, a stored 1000101
        // with (NONE, ON, NONE) gives 100 + 10 + 1, and 1000000 is added back to return 1000111.
        if (AllowPushNotification.NONE == nightNotice) {
            allowCode += loadedPushAllowFlag % 10;
        }
        else if (AllowPushNotification.ON == nightNotice) {
            allowCode += 1;
        }

        // The 1000000 offset is added back so the result uses the same stored layout that callers
        // and createWorldAllowPush expect.
        allowCode += 1000000;

        return allowCode;
    }

	/**
     * Generate a Allow Code.
     * @param notice Whether the defined game push notification is allowed or not.
     * @param game Whether the defined game push notification is allowed or not.
     * @param nightNotice Whether the defined game push notification is allowed or not.
     * @return allow code
     * @see Push AllowPushNotification
     */
    public int generateAllowCode(AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
    	return generateAllowCode(null, notice, game, nightNotice);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android Push는 처리할 내용 없음
	}

    @Override
    public void onCreatedSession() {
        // Setting pushUrl here is what makes isInitialized true for the push API.
        pushUrl = SessionImpl.getInstance().getUrl("pushUrl");
    }

    @Override
    public void onInitializedSession() {
        // Clearing the locale stops configuration changes from triggering updates until the next
        // registration.
        locale = null;
    }

    @Override
    public void onSignedSession() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		// Re-registration runs before the customized push URL is stored.
		updatePush(context, "U");

		saveCustomizedPushUrl();
    }

    public void onUpdateSession(int type, Map<String, Object> info) {
    	// Type 2 with a worldID removes the push registration for that world.
    	if(type == 2 && info.containsKey("worldID")) {
    		final String worldID = (String)info.get("worldID");
    		Context context = ActivityManager.getInstance().getApplicationContext();
    		updatePushForWorld(context, "D", worldID);
    	}
    }

    @Override
    public void onUpdatedSession(int type) {
    	// Types 1, 3 and 4 all re-register with "U".
    	if(type == 3) {
			Context context = ActivityManager.getInstance().getApplicationContext();
			updatePush(context, "U");
    	} else if(type == 4) {
			Context context = ActivityManager.getInstance().getApplicationContext();
			updatePush(context, "U");
    	} else if(type == 1) {
			Context context = ActivityManager.getInstance().getApplicationContext();
			updatePush(context, "U");
    	}
    }

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// locale stays null until the first updatePushInfo, and onInitializedSession resets it.
		// Only a real change from a recorded locale triggers an update.
		if (null != locale
				&& !locale.equals(Locale.getDefault().toString())) {
			Context context = ActivityManager.getInstance().getApplicationContext();
			updatePush(context, "U");
		}
	}

	private void saveCustomizedPushUrl() {
        Context context = ActivityManager.getInstance().getApplicationContext();

		String customizedPushUrl = SessionImpl.getInstance().getUrl("customizedPush");
		SharedPreferences sharedPreferences = context.getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();

		edit.putString("customizedPush", customizedPushUrl);
		// commit writes synchronously, so the URL is on disk before sign-in handling returns.
		edit.commit();
	}
}
