package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores push state in one private SharedPreferences file. Every accessor tolerates a null
 * preferences object by returning its default or skipping the write, except the
 * isContainPushAllowFlag overloads.
 */
public class PushDataManager {
	private SharedPreferences preferences;

	public PushDataManager(Context context) {
		this.preferences = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE);
	}

	/**
	 * gcm registration id 읽기
	 * @return gcm registration id
	 */
	public String loadRegistrationId() {
		// Null means no id has been stored yet. saveRegistrationId(null) removes the key, so it
		// also reads back as null.
		if (this.preferences == null) return null;
		return this.preferences.getString("gcmRegistrationId", null);
	}

	/**
	 * gcm registration id 저장
	 * @param value registration id
	 */
	public void saveRegistrationId(String value) {
		if (this.preferences == null) return;

		SharedPreferences.Editor editor = this.preferences.edit();
		if (value == null) {
			editor.remove("gcmRegistrationId");
		} else {
			editor.putString("gcmRegistrationId", value);
		}
		// commit() writes synchronously, so a load right after this call sees the new value.
		editor.commit();
	}

	/**
	 * GCM migration 플래그 값 읽기
	 * @return GCM migration 유무 플래그
	 */
	public boolean loadMigrate() {
		if (this.preferences == null) return false;
		return this.preferences.getBoolean("gcmMigration", false);
	}
	
	/**
	 * GCM migration 플래그 값 저장
	 * 
	 * @param value
	 */
	public void saveMigrate(boolean value) {
		if (this.preferences == null) return;

		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putBoolean("gcmMigration", value);
		editor.commit();
	}

	/**
	 * 로컬 푸시 Notification ID 읽기
	 * 
	 * @return 로컬 푸시 Notification ID
	 */
	public int loadCurrentLocalNotificationID() {
		if (this.preferences == null) return 0;
		return this.preferences.getInt("localNotificationID", 0);
	}
	
	/**
	 * 로컬 푸시 Notification ID 저장
	 * 
	 * @param id
	 */
	public void saveCurrentLocalNotificationID(int id) {
		if (this.preferences == null) return;

		SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("localNotificationID", id);
        editor.commit();
	}

	/**
	 * 첫번째 GCM registration인지 플래그 읽기
	 * @return
	 */
	public boolean isFirstPushRegistration() {
		// Defaults to true, so a fresh install or a missing store counts as a first registration
		// until saveIsFirstPushRegistration(false) is written.
		if (this.preferences == null) return true;
		return this.preferences.getBoolean("isFirstPushRegistration", true);
	}

	/**
	 * 첫번째 GCM registration인지 플래그 저장
	 * @param value
	 */
	public void saveIsFirstPushRegistration(boolean value) {
		if (this.preferences == null) return;

		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putBoolean("isFirstPushRegistration", value);
		editor.commit();
	}
	
	public String loadPushInfo() {
		if (this.preferences == null) return null;
		return this.preferences.getString("pushInfo", null);
	}
	
	public void savePushInfo(String pushInfo) {
		if (this.preferences == null) return;
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("pushInfo", pushInfo);
		editor.commit();
	}

	/**
	 * 서비스 코드 기준 푸쉬수신 여부 값 존재 확인
	 * @param gameCode 서비스 코드
	 * @return 저장된 값 존재 여부
	 */
	public boolean isContainPushAllowFlag(String gameCode) {
		// Only checks the per-game legacy key. It throws if preferences is null.
		return this.preferences.contains("pushAllowFlag_" + gameCode);
	}

	/**
	 * 푸쉬수신 여부 값 읽기
	 * @param gameCode 서비스 코드
	 * @return 저장된 푸쉬수신 여부 값, 없으면 1000110
	 */
	public int loadPushAllowFlag(String gameCode) {
		// Returns 1000110 when nothing is stored, the same default as the per-user overload.
		if (this.preferences == null) return 1000110;

		int flag = 1000110;
		// -1 is a sentinel for "common key absent". A stored flag of -1 is therefore
		// indistinguishable from no value.
		int savedFlag = this.preferences.getInt("pushAllowFlag", -1);
		if (savedFlag == -1) {
			// 서비스 코드별로 저장된 값이 있으면 공통 키로 옮겨 저장
			int gameCodeFlag = this.preferences.getInt("pushAllowFlag_" + gameCode, -1);
			// Copies the per-game value into the common key the first time it is read. Later reads
			// take the common key, and the per-game key is left in place.
			if (gameCodeFlag != -1) {
				// apply() is asynchronous. The returned value does not wait for the write to reach
				// disk.
				this.preferences.edit().putInt("pushAllowFlag", gameCodeFlag).apply();
				flag = gameCodeFlag;
			}
		} else {
			flag = savedFlag;
		}
		return flag;
	}

	/**
	 * 푸쉬수신 여부 값 저장
	 * @param gameCode 서비스 코드
	 * @param value 푸쉬수신 여부 값
	 */
	public void savePushAllowFlag(String gameCode, int value) {
		if (this.preferences == null) return;
		SharedPreferences.Editor editor = this.preferences.edit();
		// gameCode is ignored here. Every game shares the single "pushAllowFlag" key.
		editor.putInt("pushAllowFlag", value);
		editor.apply();
	}
	
	/**
	 * 서비스 코드와 userKey에 따른 푸쉬수신 여부 값 존재 확인
	 * @param gameCode serviceCode
	 * @param userKey userKey
	 * @return 저장된 값 존재 여부
	 */
	public boolean isContainPushAllowFlag(String gameCode, String userKey) {
		return this.preferences.contains("pushAllowFlag_" + gameCode + "_" + userKey);
	}
	
	/**
	 * 서비스 코드와 userKey에 따른 푸쉬수신 여부 값 읽기
	 * @param gameCode 서비스 코드
	 * @param userKey userKey
	 * @return 저장된 푸쉬수신 여부 값, 없으면 1000110
	 */
	public int loadPushAllowFlag(String gameCode, String userKey) {
		if (this.preferences == null) return 1000110;
		
		return this.preferences.getInt("pushAllowFlag_" + gameCode + "_" + userKey, 1000110);
	}
	
	/**
	 * 푸쉬수신 여부값 단일 저장
	 * @param gameCode 서비스 코드
	 * @param userKey userKey
	 * @param value 저장할 값, 0보다 작으면 삭제
	 */
	public void savePushAllowFlag(String gameCode, String userKey, int value) {
		if (this.preferences == null) return;
		SharedPreferences.Editor editor = this.preferences.edit();
		// A negative value deletes the per-user key, so the next load falls back to 1000110.
		if (value < 0) {
			editor.remove("pushAllowFlag_" + gameCode + "_" + userKey);
		} else {
			editor.putInt("pushAllowFlag_" + gameCode + "_" + userKey, value);
		}
		editor.commit();
	}
	
	/**
	 * 푸쉬수신 여부를 복수건 저장
	 * @param type 저장 시 사용할 타입
	 * @param flag 저장할 대상 선언부
	 */
	public void savePushAllowFlag(String type, Map<String, Object> flag) {
		if (this.preferences == null) return;
		SharedPreferences.Editor editor = this.preferences.edit();
		// Each map value must be an Integer. Any other type throws ClassCastException before
		// commit, so nothing from that call is saved.
		for (String key : flag.keySet()) {
			editor.putInt("pushAllowFlag_" + type + "_" + key, (Integer)flag.get(key));
		}
		editor.commit();
	}

	// Local push
	public void saveUseLocalNotifications(boolean isUse, int notificationID) {
		if (this.preferences == null) return;

		JSONArray useNotificationIDs = this.parseNotificationIds(this.loadUseLocalNotifications());
		useNotificationIDs = this.updateNotificationUse(useNotificationIDs, isUse, notificationID);

		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("useNotificationIDs", useNotificationIDs.toString());
		editor.commit();
	}

	/**
	 * The notification id is unique within the list. An existing entry only has its isUse changed,
	 * and a new id is appended. A malformed entry aborts the loop through JSONException, and the
	 * array is returned partly unchanged.
	 */
	private JSONArray updateNotificationUse(JSONArray useNotifications, boolean isUse, int notificationID) {
		try {
			boolean isAlreadyExists = false;
			for (int i=0; i<useNotifications.length(); i++) {
				JSONObject useNotification = useNotifications.getJSONObject(i);
				if (useNotification.getInt("notificationID") == notificationID) {
					isAlreadyExists = true;
					Log.v("PushDataManager", "Already saved notifitionID : " + notificationID);

					if (useNotification.getBoolean("isUse") == isUse) {
						Log.v("PushDataManager", "Same value : " + isUse);
					} else {
						useNotification.put("isUse", isUse);
					}
					// Stops at the first match, since an id occurs at most once.
					break;
				}
			}

			if (!isAlreadyExists) {
				JSONObject newUseNotification = new JSONObject();
				newUseNotification.put("isUse", isUse);
				newUseNotification.put("notificationID", notificationID);
				useNotifications.put(newUseNotification);
				Log.v("PushDataManager", "New notificationID saved. notificationID : " + notificationID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return useNotifications;
	}

	public String loadUseLocalNotifications() {
		if (this.preferences == null) return null;
		return this.preferences.getString("useNotificationIDs", null);
	}

	/**
	 * A null, empty or unparsable string yields an empty array. After corrupt data, the next save
	 * overwrites the stored list with only the new entry.
	 */
	private JSONArray parseNotificationIds(String useNotificationIds) {
		if (TextUtils.isEmpty(useNotificationIds)) {
			return new JSONArray();
		} else {
			try {
				return new JSONArray(useNotificationIds);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("PushDataManager", "wrong data format delete data");
			}
		}
		return new JSONArray();
	}
}
