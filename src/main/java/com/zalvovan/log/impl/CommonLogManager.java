/*
 * Builds and keeps one shared JSON object of common log fields: country, player, device, region,
 * identifiers, session ID and extension-cache entries. The constructor fills it first, and
 * session, lifecycle, configuration and cache callbacks refresh it later. Most refreshes are
 * queued on LogThread and compare old and new values. Only on a real change do they tell the
 * listener on the main thread and resend the context through sendDietLogs, which tags each send
 * with fresh keys so that only the latest success moves a LogManager state to 2. Creating a
 * session also sends a full device snapshot, and the first session starts a main-thread timer that
 * keeps sending the changeable part.
 */
package com.zalvovan.log.impl;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.plugin.PluginCallback;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as a plugin callback for lifecycle and session events and as a listener on the log
 * extension cache, so both sources feed the same logJson.
 */
public class CommonLogManager implements PluginCallback, LogExtensionCache.CacheEventListener {

	/**
	 * Refills the common fields after a session is created. It runs on LogThread through
	 * onCreatedSession, so its puts are serialized with the other queued updates. Each field has
	 * its own try, so one failing put does not stop the rest.
	 */
	private class CreateSessionTask implements Runnable {
		@Override
		public void run() {
			// The context may be null; of the steps below, only the device-data send checks for
			// that.
			Context context = ActivityManager.getInstance().getApplicationContext();
			try {
				logJson.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// I_OS is the fixed value "1", written the same way in the constructor.
				String os = "1";
				logJson.put("I_OS", os);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_DeviceModel", com.zalvovan.util.Utils.getDeviceModelName());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_PID", SessionImpl.getInstance().getPlayerID());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_TimeZone", com.zalvovan.util.Utils.getTimeZoneOnLog());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_LanguageCD", Locale.getDefault().toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_SDKVersion", Configuration.getSDKVersion());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// Reset to "100" here; onSignedSession and onUpdatedSession later replace it with
				// the result of getChannelTypes.
				logJson.put("I_ChannelType", "100");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// I_ConnectIP and I_NMMobileIP both come from getConnectIp, so they always hold
				// the same value, or "" when the session has no client IP.
				logJson.put("I_ConnectIP", getConnectIp());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_TID", SessionImpl.getInstance().getTrackingID());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_GameVersion", com.zalvovan.util.Utils.getAppVersion(context));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_Region", getRegion3());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_UDID", getAndroidId(context));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// getAdvertisingId returns what is available now, and its callback may later queue
				// a second write of this key.
				logJson.put("I_PlatformADID", getAdvertisingId(context));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_NMAppSetID", getAppSetId(context));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_JoinedCountryCode", getJoinedCountryCode3());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_World", getWorld3());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_City", getCity3());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_GameCode", Configuration.getGameCode());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_NMMobileIP", getConnectIp());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// These identifiers are added only for the NChina SDK type. The hashed MID also needs
			// LogConfiguration.isMidEnabled, and a null hash is sent as "".
			if (Configuration.getSDKType() == Configuration.SDKType.NChina) {
				try {
					String oaid = com.zalvovan.util.Utils.getOaid(context, null);
					logJson.put("I_NMOAID", oaid);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (LogConfiguration.isMidEnabled()) {
					try {
						String hashedMid = com.zalvovan.util.Utils.getHashedMid(context);
						if (hashedMid == null) {
							hashedMid = "";
						}
						logJson.put("I_NMHMID", hashedMid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Cache entries are merged after the built-in fields, so a cache key with a built-in
			// name overwrites that field; null values are skipped.
			Set<String> keySet = LogExtensionCache.getInstance().keySet();
			for (String key : keySet) {
				String value = LogExtensionCache.getInstance().get(key);
				if (value != null) {
					try {
						logJson.put(key, value);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

			// This is checked before isSessionTaskDone is set below, so the cache listener is
			// registered only on the first run of this task.
			if (!isSessionTaskDone) {
				LogExtensionCache.getInstance().registerListener(CommonLogManager.this);
			}

			// Once the app-open log has been sent, later sessions send a zone-changed log instead.
			if (AppOpenLogManager.INSTANCE.isSentAppOpenLog()) {
				AppOpenLogManager.INSTANCE.sendZoneChangedLog();
			} else {
				AppOpenLogManager.INSTANCE.sendAppOpenLog();
			}

			if (context != null) {
				// Sends the full snapshot from getDeviceData with the arguments 7 and 1; the timer
				// ticks send only the changeable part with 7 and 2.
				LogImpl.getInstance().sendPlatformLog(7, 1, getDeviceData(context));
			}

			// Only the first run starts the periodic device-data timer. With the default interval
			// of 300 seconds, the post waits 300000 ms, then TimerStartTask starts a countdown
			// that ticks every 300000 ms.
			if (!isSessionTaskDone) {
				isSessionTaskDone = true;
				Handler mHandler = new Handler(Looper.getMainLooper());
				long deviceDataTimeInterval = getDeviceDataInterval();
				mHandler.postDelayed(new TimerStartTask(deviceDataTimeInterval, context),
					deviceDataTimeInterval * 1000);
			}
		}

		/**
		 * Runs on the main looper, so the CountDownTimer it creates is tied to the main thread and
		 * its ticks run there.
		 */
		private class TimerStartTask implements Runnable {
			final Context context;
			final long deviceDataTimeInterval;
			TimerStartTask(long deviceDataTimeInterval, Context context) {
				this.deviceDataTimeInterval = deviceDataTimeInterval;
				this.context = context;
			}

			@Override
			public void run() {
				// Starts a countdown of Long.MAX_VALUE milliseconds with one tick per interval,
				// converting the interval from seconds to milliseconds.
				new DeviceDataTimer(Long.MAX_VALUE, deviceDataTimeInterval*1000).start();
			}

			private class DeviceDataTimer extends CountDownTimer {
				DeviceDataTimer(long millisInFuture, long countDownInterval) {
					super(millisInFuture, countDownInterval);
				}

				@Override
				public void onTick(long millisUntilFinished) {
					// The captured context is the one read when the session task ran; a null one
					// skips the send on every tick.
					if (context != null) {
						LogImpl.getInstance().sendPlatformLog(7, 2, getChangeableDeviceData(context));
					}
				}

				@Override
				public void onFinish() {
					// Calls start on the same timer again, so ticks resume after a countdown ends.
					start();
				}
			}
		}
	}

	/**
	 * Holder idiom: class initialization builds the single instance on the first getInstance call,
	 * and runs it at most once even with concurrent callers.
	 */
	private static class InstanceHolder {
		static final CommonLogManager instance = new CommonLogManager();
	}

	private static class CommonLogHolder {
		static final CommonLogManager instance = new CommonLogManager();
	}

	public static CommonLogManager getInstance() {
		return InstanceHolder.instance;
	}

	// = CommonLogManager

	private static final String LOG_TAG = "CommonLogManager";

	/**
	 * The shared common-log fields. The constructor, CreateSessionTask and the queued runnables
	 * write them, and the synchronized getCommonLog serializes them.
	 */
	JSONObject logJson;

	/**
	 * Holds the 36-character random UUID minus its four dashes, that is 32 hex characters,
	 * upper-cased with a fixed English locale so device locale does not change it. It is mirrored
	 * into I_NMSessionID.
	 */
	private String sessionId;

	/**
	 * Set by onStop when this process is not in the foreground, cleared by the next onResume run;
	 * lastStopTime is that stop time in whole seconds.
	 */
	private boolean wasInBackground = false;
	private long lastStopTime;

	/**
	 * Becomes true at the end of the first CreateSessionTask run, which stops later runs from
	 * registering the cache listener or starting another timer.
	 */
	private boolean isSessionTaskDone = false;

	/**
	 * Called on auth data changes. Only when the changed key set contains playerID does it re-read
	 * the advertising ID into I_PlatformADID. The two maps are unused, and returning null stands
	 * for Unit.
	 */
	private final Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit> authDataListener = new Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit>() {
		@Override
		public Unit invoke(Set<String> strings, Map<String, ?> stringStringMap, Map<String, ?> stringStringMap2) {
			if (strings.contains("playerID")) {
				Log.d(LOG_TAG, "PLAYER_ID Changed");

				Context context = ActivityManager.getInstance().getApplicationContext();
				if (context == null) {
					Log.w(LOG_TAG, "context == null");
					return null;
				}

				try {
					String platformADID = getAdvertisingId(context);
					logJson.put("I_PlatformADID", platformADID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	};

	/**
	 * Told on the main thread through notifyUpdated after a queued refresh changes a field; may be
	 * null, which notifyUpdated checks.
	 */
	private CommonLog.CommonLogEventListener commonLogListener;

	/**
	 * Keys of the latest diet-log sends, "" before any send. A sender success moves a state to 2
	 * only when its key still equals the one stored here.
	 */
	private String gameLogKey, platformLogKey;

	private CommonLogManager() {
		// The same version string is used by isVersionUpdated and the new-version report.
		android.util.Log.i(LOG_TAG, "[Plug-in Version] Log : 4.8.0.2.1");

		logJson = new JSONObject();
		Context context = ActivityManager.getInstance().getApplicationContext();

		sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

		// Registered once, because the holder runs this constructor once.
		AuthDataManager.INSTANCE.addListener(authDataListener);

		gameLogKey = "";
		platformLogKey = "";

		// Without an application context, the context- and session-dependent keys get ""
		// placeholders so they exist from the start; CreateSessionTask fills them later.
		if (context == null) {
			try {
				logJson.put("I_CountryCD", "");
				logJson.put("I_PID", "");
				logJson.put("I_TID", "");
				logJson.put("I_GameVersion", "");
				logJson.put("I_UDID", "");
				logJson.put("I_PlatformADID", "");
				logJson.put("I_NMAppSetID", "");
				logJson.put("I_City", "");
				logJson.put("I_World", "");
				logJson.put("I_Region", "");
				logJson.put("I_JoinedCountryCode", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				logJson.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_PID", SessionImpl.getInstance().getPlayerID());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_TID", SessionImpl.getInstance().getTrackingID());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_GameVersion", com.zalvovan.util.Utils.getAppVersion(context));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_UDID", getAndroidId(context));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				String platformADID = getAdvertisingId(context);
				logJson.put("I_PlatformADID", platformADID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String appSetId = getAppSetId(context);
				logJson.put("I_NMAppSetID", appSetId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				logJson.put("I_City", getCity3());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_World", getWorld3());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_Region", getRegion3());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				logJson.put("I_JoinedCountryCode", getJoinedCountryCode3());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// The fields from here on need no context and are written in both branches.
		try {
			String os = "1";
			logJson.put("I_OS", os);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_DeviceModel", com.zalvovan.util.Utils.getDeviceModelName());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_TimeZone", com.zalvovan.util.Utils.getTimeZoneOnLog());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_LanguageCD", Locale.getDefault().toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_SDKVersion", Configuration.getSDKVersion());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_ChannelType", "100");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_ConnectIP", getConnectIp());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			logJson.put("I_GameCode", Configuration.getGameCode());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// I_NMSessionID is written only here and in onResume; CreateSessionTask leaves it alone,
		// so a new session keeps the current ID.
		try {
			logJson.put("I_NMSessionID", sessionId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_NMMobileIP", getConnectIp());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			// capitalize changes only the first character, e.g. "abc" becomes "Abc", and "" comes
			// back for null or empty input.
			logJson.put("I_NMManufacturer", capitalize(Build.MANUFACTURER));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			logJson.put("I_NMModel", capitalize(Build.MODEL));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Extension cache entries go in after the built-in fields, before the market check below.
		Set<String> keySet = LogExtensionCache.getInstance().keySet();
		for (String key : keySet) {
			String value = LogExtensionCache.getInstance().get(key);
			if (value != null) {
				try {
					logJson.put(key, value);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		String market = Configuration.getMarket();
		// The market is added only when non-empty and only if a cache entry did not already set
		// I_NMMarket, so a cache value takes precedence.
		if (!TextUtils.isEmpty(market) && !logJson.has("I_NMMarket")) {
			try {
				logJson.put("I_NMMarket", market);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Collects figures that change while the app runs, with booleans sent as 1 or 0. It is used on
	 * each timer tick and merged into getDeviceData. Each block checks the API level and a null
	 * system service, so the keys are simply missing where a block cannot run.
	 */
	public Map<String, Object> getChangeableDeviceData(Context context) {
		Map<String, Object> result = new HashMap<>();

		result.put("GameCode", Configuration.getGameCode());

		// Battery
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
			if (bm != null) {
				// Capacity is a percentage; the charge, current and energy figures are stored
				// exactly as the battery service returns them.
				int cap = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				int ccounter = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
				int caverage = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
				int cnow = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

				long ecounter = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);

				result.put("batteryPropertyCapacity", cap);
				result.put("batteryPropertyChargeCounter", ccounter);
				result.put("batteryPropertyCurrentAverage", caverage);
				result.put("batteryPropertyCurrentNow", cnow);
				result.put("batteryPropertyEnergyCounter", ecounter);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					boolean isCharging = bm.isCharging();
					result.put("isCharging", isCharging ? 1 : 0);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					int status = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
					result.put("batteryPropertyStatus", status);
				}
			}
		}

		// Memory
		android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			android.app.ActivityManager.MemoryInfo outInfo = new android.app.ActivityManager.MemoryInfo();
			// getMemoryInfo fills outInfo in place; availMem, threshold and totalMem are byte
			// counts.
			activityManager.getMemoryInfo(outInfo);

			long availMem = outInfo.availMem;
			long threshold = outInfo.threshold;
			int lowMemory = outInfo.lowMemory ? 1 : 0;
			result.put("availMem", availMem);
			result.put("threshold", threshold);
			result.put("lowMemory", lowMemory);

			// API Level >= 16
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				long totalMem = outInfo.totalMem;
				result.put("totalMem", totalMem);
			}
		}

		// Internal Storage
		long availableStorgaeSize = getAvailableInternalMemorySize();
		// Both sizes are bytes for the data partition, computed as block size times block count.
		long totalStorageSize = getTotalInternalMemorySize();
		result.put("availableInternalMemorySize", availableStorgaeSize);
		result.put("totalInternalMemorySize", totalStorageSize);

		// CPU
		long elapsedRealtime = android.os.Process.getElapsedCpuTime();
		// CPU time used by this process, in milliseconds.
		result.put("elapsedCpuTime", elapsedRealtime);

		return result;
	}

	/**
	 * Builds the full device snapshot that CreateSessionTask sends on each session creation. It
	 * covers package, install times, display, settings, audio, power and notifications, then adds
	 * every key from getChangeableDeviceData.
	 */
	public Map<String, Object> getDeviceData(Context context) {
		Map<String, Object> result = new HashMap<>();

		result.put("GameCode", Configuration.getGameCode());

		// PackageInfo
		String packageName = context.getPackageName();
		result.put("packageName", packageName);

		try {
			// A missing package only drops the two install times; the rest of the snapshot is
			// still built.
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);

			// API Level >= 9
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				long firstInstallTime = pi.firstInstallTime;
				long lastUpdateTime = pi.lastUpdateTime;

				result.put("firstInstallTime", firstInstallTime);
				result.put("lastUpdateTime", lastUpdateTime);
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// DisplayMetrics
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		long widthPixels = dm.widthPixels;
		long heightPixels = dm.heightPixels;
		long densityDpi = dm.densityDpi;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		float density = dm.density;

		result.put("widthPixels", widthPixels);
		result.put("heightPixels", heightPixels);
		result.put("densityDpi", densityDpi);
		result.put("xdpi", xdpi);
		result.put("ydpi", ydpi);
		result.put("density", density);

		// Global.Settings.Integers
		int autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
		int autoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, -1);
		int airplaneModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
		int bluetoothOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BLUETOOTH_ON, -1);
		int ADBEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, -1);
		// Roaming goes through getDataRoamingState, because where it is read from depends on the
		// target SDK and on permissions.
		int dataRoaming = getDataRoamingState(context);
		int wifiEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, -1);
		int developmentSettingsEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1);
		int wifiSleepPolicy = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, -1);
		int maxDhcpRetryCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_MAX_DHCP_RETRY_COUNT, -1);

		result.put("autoTime", autoTime);
		result.put("autoTimeZone", autoTimeZone);
		result.put("airplaneModeOn", airplaneModeOn);
		result.put("bluetoothOn", bluetoothOn);
		result.put("adbEnabled", ADBEnabled);
		result.put("dataRoaming", dataRoaming);
		result.put("wifiOn", wifiEnabled);
		result.put("developmentSettingEnabled", developmentSettingsEnabled);
		result.put("wifiSleepPolicy", wifiSleepPolicy);
		result.put("wifiMaxDhcpRetryCount", maxDhcpRetryCount);

		// Audio
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// Volumes are raw stream indices, whose maximum differs by stream and device.
			int streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			int streamNotification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			int streamVoiceCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			int streamSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			int streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			int streamDtmf = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);

			result.put("streamMusic", streamMusic);
			result.put("streamRing", streamRing);
			result.put("streamNotification", streamNotification);
			result.put("streamVoiceCall", streamVoiceCall);
			result.put("streamSystem", streamSystem);
			result.put("streamAlarm", streamAlarm);
			result.put("streamDtmf", streamDtmf);
		}

		// System Settings Integers
		float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, -1.0f);
		int screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		int userRotation = Settings.System.getInt(context.getContentResolver(), Settings.System.USER_ROTATION, -1);
		int textAutoCaps = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_CAPS, -1);
		int textAutoPunctuate = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE, -1);
		int textAutoReplace = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE, -1);

		result.put("fontScale", fontScale);
		result.put("screenBrightness", screenBrightness);
		result.put("userRotation", userRotation);
		result.put("textAutoCaps", textAutoCaps);
		result.put("textAutoPunctuate", textAutoPunctuate);
		result.put("textAutoReplace", textAutoReplace);

		// PowerManager
		// API Level >= 20
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			// Power fields are nested by API level: interactive from 20, power-save mode from 21,
			// and idle mode plus battery-optimization exemption from 23.
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				boolean isInteractive = pm.isInteractive();

				result.put("isInteractive", isInteractive ? 1 : 0);

				// API Level >= 21
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					boolean isPowerSaveMode = pm.isPowerSaveMode();
					result.put("isPowerSaveMode", isPowerSaveMode ? 1 : 0);
				}

				// API Level >= 23
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					boolean isDeviceIdleMode = pm.isDeviceIdleMode();
					boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);

					result.put("isDeviceIdleMode", isDeviceIdleMode ? 1 : 0);
					result.put("isIgnoringBatteryOptimizations", isIgnoringBatteryOptimizations ? 1 : 0);
				}
			}
		}

		// NotificationManager
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);

		if (nm != null) {
			boolean areNotificationsEnabled = nm.areNotificationsEnabled();
			result.put("areNotificationsEnabled", areNotificationsEnabled ? 1 : 0);
		}

		// Merged last. Both maps put the same GameCode, so the overlap changes nothing.
		Map<String, Object> changeableData = getChangeableDeviceData(context);
		result.putAll(changeableData);

		return result;
	}

	/**
	 * Reads the common log on LogThread, after any updates already queued, and passes the JSON
	 * string to the listener on the main thread.
	 */
	public void getElements(final CommonLog.ElementListener listener) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String elements = getCommonLog();
				// An empty snapshot is reported as "{}" so the listener always gets a JSON object.
				final String elementsStr = TextUtils.isEmpty(elements) ? "{}" : elements;
				notifyElementListener(listener, elementsStr);
			}
		};

		LogThread.getInstance().put(runnable);
	}

	public String getGameLogContextKey() {
		return gameLogKey;
	}

	public String getPlatformLogContextKey() {
		return platformLogKey;
	}

	/**
	 * The plugin callbacks below with empty bodies ignore these events, as this manager keeps no
	 * state for them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	// com.zalvovan.cache.LogExtensionCache.CacheEventListener

	@Override
	public synchronized void notifyElementPut(final Map<String, Object> cache, final String key) {
		// Queued on LogThread so cache changes apply in order with the other updates. An absent
		// key is always added; a present one is rewritten only when the string differs. For
		// example, "A" to "A" does nothing, while "A" to "B" updates and notifies.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean isUpdated = false;
				try {
					if (logJson.has(key)) {
						// A JSON error here is printed and leaves both the field and isUpdated
						// unchanged.
						String oldValue = logJson.getString(key);
						String newValue = (String) cache.get(key);
						if (!oldValue.equals(newValue)) {
							logJson.put(key, newValue);
							isUpdated = true;
						}
					} else {
						String newValue = (String) cache.get(key);
						logJson.put(key, newValue);
						isUpdated = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only a real change reaches the listener and resends the context; refreshDietLogs
				// itself waits until both log states have left 0.
				if (isUpdated) {
					notifyUpdated();
					refreshDietLogs();
				}
			}
		};

		LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void notifyElementRemoved(final Map<String, Object> cache, final String key) {
		// Removes whatever key the cache dropped, built-in names included; a key not in logJson
		// changes nothing.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean isUpdated = false;
				if (logJson.has(key)) {
					logJson.remove(key);
					isUpdated = true;
				}

				if (isUpdated) {
					notifyUpdated();
					refreshDietLogs();
				}
			}
		};

		LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void notifyElementUpdated(final Map<String, Object> cache, final String key) {
		// Uses the same compare-and-update rule as notifyElementPut.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean isUpdated = false;
				try {
					if (logJson.has(key)) {
						String oldValue = logJson.getString(key);
						String newValue = (String) cache.get(key);
						if (!oldValue.equals(newValue)) {
							logJson.put(key, newValue);
							isUpdated = true;
						}
					} else {
						String newValue = (String) cache.get(key);
						logJson.put(key, newValue);
						isUpdated = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (isUpdated) {
					notifyUpdated();
					refreshDietLogs();
				}
			}
		};

		LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void onConfigurationChanged(android.content.res.Configuration newConfig) {

		// Only the language field is refreshed on a configuration change, taken from the current
		// default locale.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean isUpdated = false;
				try {
					String oldData = logJson.optString("I_LanguageCD", "");
					String newData = Locale.getDefault().toString();
					if (!oldData.equals(newData)) {
						logJson.put("I_LanguageCD", newData);
						isUpdated = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (isUpdated) {
					notifyUpdated();
					refreshDietLogs();
				}
			}
		};

		LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void onCreatedSession() {

		// The whole refill runs later on LogThread; this method only queues it.
		Runnable runnable = new CreateSessionTask();

		LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void onInitializedSession() {

		// Refreshes the player ID, resets the channel type to "100" and refreshes the world. Each
		// is compared with its stored value, so unchanged fields do not count as an update.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean isUpdated = false;
				try {
					String oldData = logJson.optString("I_PID", "");
					String newData = SessionImpl.getInstance().getPlayerID();
					if (!oldData.equals(newData)) {
						logJson.put("I_PID", newData);
						isUpdated = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					String oldData = logJson.optString("I_ChannelType", "100");
					if (!oldData.equals("100")) {
						logJson.put("I_ChannelType", "100");
						isUpdated = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					String oldData = logJson.optString("I_World", "");
					String newData = getWorld3();
					if (!oldData.equals(newData)) {
						logJson.put("I_World", newData);
						isUpdated = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				if (isUpdated) {
					notifyUpdated();
					refreshDietLogs();
				}
			}
		};

		LogThread.getInstance().put(runnable);

		Context context = ActivityManager.getInstance().getApplicationContext();
		// Runs on the caller's thread, not LogThread. isVersionUpdated stores the version, so the
		// report goes out once for each change of the stored version string.
		if (isVersionUpdated(context)) {
			ZalvovanLog.sendNewVersion("Log", "4.8.0.2.1",
				ConfigurationImpl.getInstance().getGameCode());
		}
	}

	@Override
	public synchronized void onResume() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Refreshes the time zone, then checks whether the app stayed in the background
				// long enough to need a new session ID.
				boolean isUpdated = false;

				try {
					String oldData = logJson.optString("I_TimeZone", "");
					String newData = Utils.getTimeZoneOnLog();
					if (!oldData.equals(newData)) {
						logJson.put("I_TimeZone", newData);
						isUpdated = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (wasInBackground) {
					wasInBackground = false;
					// Times are in seconds. With the default timeout of 1800, a stop at 1000 and a
					// resume at 2900 gives 1900 > 1800, so a new ID is made; a resume at 2700
					// gives 1700 and keeps the old one.
					if (System.currentTimeMillis()/1000 - lastStopTime > getSessionIdTimeout()) {
						sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
						try {
							logJson.put("I_NMSessionID", sessionId);
							isUpdated = true;
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}

				if (isUpdated) {
					notifyUpdated();
					refreshDietLogs();
				}
			}
		};

		LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void onSignedSession() {

		// After sign-in, refreshes the region, the joined country and the channel types. The
		// comparison default "100" matches what getChannelTypes returns with no connected channel.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean isUpdated = false;

				try {
					String oldData = logJson.optString("I_Region", "");
					String newData = getRegion3();
					if (!oldData.equals(newData)) {
						logJson.put("I_Region", newData);
						isUpdated = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					String oldData = logJson.optString("I_JoinedCountryCode", "");
					String newData = getJoinedCountryCode3();
					if (!oldData.equals(newData)) {
						logJson.put("I_JoinedCountryCode", newData);
						isUpdated = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					String oldData = logJson.optString("I_ChannelType", "100");
					String newData = getChannelTypes();
					if (!oldData.equals(newData)) {
						logJson.put("I_ChannelType", newData);
						isUpdated = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (isUpdated) {
					notifyUpdated();
					refreshDietLogs();
				}

				// The refreshDietLogs call above returns early while either state is 0. So this
				// block handles that case: it moves both states to 1, calls startReprocessLog, and
				// sends diet logs if either flag is set.
				if (LogManager.getInstance().getGameLogState() == 0 ||
					LogManager.getInstance().getPlatformLogState() == 0) {

					// Flags are read before the state change and passed to sendDietLogs in game,
					// platform order.
					boolean isDietGameLog = LogConfiguration.isDietGameLog();
					boolean isDietPlatformLog = LogConfiguration.isDietPlatformLog();

					LogManager.getInstance().changeGameLogState(1);
					LogManager.getInstance().changePlatformLogState(1);

					LogManager.getInstance().startReprocessLog();

					if (isDietGameLog || isDietPlatformLog) {
						sendDietLogs(isDietGameLog, isDietPlatformLog);
					}
				}
			}
		};

		LogThread.getInstance().put(runnable);
	}

	@Override
	public void onStop() {
		// This reads the context without a null check, unlike the session callbacks.
		// getRunningAppProcesses lists only the app's own processes.
		Context context = ActivityManager.getInstance().getApplicationContext();
		android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<android.app.ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		// A null or empty list leaves wasInBackground as it was, so the next onResume keeps the
		// session ID.
		if (processInfos == null || processInfos.size() == 0) {
			Log.d(LOG_TAG, "onStop. processInfo is null or empty");
			return;
		}

		// Background means this process has left the foreground, so a switch between this app's
		// own activities does not start the session timeout.
		for (android.app.ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
			// This runs directly on the caller's thread and is not queued; the onResume runnable
			// reads these two fields later on LogThread.
			if (processInfo.pid == android.os.Process.myPid() && processInfo.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				wasInBackground = true;
				lastStopTime = System.currentTimeMillis()/1000;
			}
		}
	}

	@Override
	public synchronized void onUpdatedSession(final int updateType) {

		// updateType 1 or 2 refreshes the world. 3 or 4 refreshes region, joined country, channel
		// types and player ID. 5 refreshes channel types only. Any other value changes nothing and
		// sends nothing.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean isUpdated = false;
				if (updateType == 1 || updateType == 2) {
					try {
						String oldData = logJson.optString("I_World", "");
						String newData = getWorld3();
						if (!oldData.equals(newData)) {
							logJson.put("I_World", newData);
							isUpdated = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (updateType == 3 || updateType == 4) {
					try {
						String oldData = logJson.optString("I_Region", "");
						String newData = getRegion3();
						if (!oldData.equals(newData)) {
							logJson.put("I_Region", newData);
							isUpdated = true;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						String oldData = logJson.optString("I_JoinedCountryCode", "");
						String newData = getJoinedCountryCode3();
						if (!oldData.equals(newData)) {
							logJson.put("I_JoinedCountryCode", newData);
							isUpdated = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						String oldData = logJson.optString("I_ChannelType", "100");
						String newData = getChannelTypes();
						if (!oldData.equals(newData)) {
							logJson.put("I_ChannelType", newData);
							isUpdated = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						String oldData = logJson.optString("I_PID", "");
						String newData = SessionImpl.getInstance().getPlayerID();
						if (!oldData.equals(newData)) {
							logJson.put("I_PID", newData);
							isUpdated = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (updateType == 5) {
					try {
						String oldData = logJson.optString("I_ChannelType", "100");
						String newData = getChannelTypes();
						if (!oldData.equals(newData)) {
							logJson.put("I_ChannelType", newData);
							isUpdated = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (isUpdated) {
					notifyUpdated();
					refreshDietLogs();
				}
			}
		};

		LogThread.getInstance().put(runnable);
	}

	/**
	 * Replaces any earlier listener; null turns update notices off.
	 */
	public void setCommonLogEventListener(CommonLog.CommonLogEventListener listener) {
		commonLogListener = listener;
	}

	// = Utility Functions

	private LogContextSender createSender() {
		// Each send gets its own sender. Success callbacks are queued on LogThread so their key
		// check sees the keys in the order other updates set them. Failures do nothing and leave
		// the state at 1.
		LogContextSender sender = new LogContextSender();
		sender.setOnSendListener(new LogContextSender.OnSendListener() {
			@Override
			public void onSuccessGame(final String logContextKey) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// If a newer send has already replaced gameLogKey, this older success
						// leaves the state alone.
						if (logContextKey.equals(gameLogKey)) {
							LogManager.getInstance().changeGameLogState(2);
						}
					}
				};

				LogThread.getInstance().put(runnable);
			}

			@Override
			public void onSuccessPlatform(final String logContextKey) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Same current-key rule for the platform log.
						if (logContextKey.equals(platformLogKey)) {
							LogManager.getInstance().changePlatformLogState(2);
						}
					}
				};

				LogThread.getInstance().put(runnable);
			}

			@Override
			public void onFailureGame() {

			}

			@Override
			public void onFailurePlatform() {

			}
		});

		return sender;
	}

	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// An upper-case first letter returns the input unchanged; otherwise only that letter is
		// upper-cased.
		return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
	}

	/**
	 * Returns 1 or 0 for roaming on or off, and -1 when unknown. Apps targeting below TIRAMISU
	 * read the global DATA_ROAMING setting from API 17 on. Others need API 29 and at least one of
	 * two permissions to ask TelephonyManager. Any exception keeps -1.
	 */
	private int getDataRoamingState(Context context) {
		int result = -1;

		try {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			int aos = Build.VERSION_CODES.TIRAMISU;

			if (ai.targetSdkVersion < aos) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, -1);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					String[] permissions = new String[]{
						Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.READ_PHONE_STATE,
					};

					boolean granted = false;
					// Either permission is enough; the loop stops at the first granted one.
					for (String permission : permissions) {
						if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
							granted = true;
							break;
						}
					}

					if (granted) {
						boolean isDataRoamingEnabled = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).isDataRoamingEnabled();
						result = isDataRoamingEnabled ? 1 : 0;
					}
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Joins, with commas and in the order of getChannelKeys, the codes of channels that have a
	 * connected channel ID. One connected channel gives its code alone, two give "codeA,codeB",
	 * and none gives "100".
	 */
	private String getChannelTypes() {
		StringBuffer sb = new StringBuffer();

		Context context = ActivityManager.getInstance().getApplicationContext();
		ChannelManager channelManager = ChannelManager.getInstance();
		Set<String> channelKeys = channelManager.getChannelKeys();

		boolean isAddedLocal = true;
		for (String key : channelKeys) {
			String channelID = ChannelDataManager.getConnectedChannelID(context, key);
			if (!TextUtils.isEmpty(channelID)) {
				isAddedLocal = false;
				if (sb.length() > 0) {
					sb.append(",");
				}

				sb.append(channelManager.getChannel(key).getCode());
			}
		}

		// "100" appears only when no channel is connected, never alongside other codes.
		if (isAddedLocal) {
			sb.append("100");
		}

		return sb.toString();
	}

	/**
	 * getCity3 and the other *3 getters turn a null or empty session value into "", so the
	 * optString comparisons never meet null.
	 */
	final String getCity3() {
		String city = SessionImpl.getInstance().getCity();
		return TextUtils.isEmpty(city) ? "" : city;
	}

	final String getConnectIp() {
		String clientIP = SessionImpl.getInstance().getClientIP();
		return TextUtils.isEmpty(clientIP) ? "" : clientIP;
	}

	/**
	 * Interval in seconds from the session URL entry deviceDataTimeInterval, accepted only
	 * strictly between 60 and 3600. "120" gives 120, while "60", "3600" or "abc" give the default
	 * 300.
	 */
	final long getDeviceDataInterval() {
		String interval = SessionImpl.getInstance().getUrl("deviceDataTimeInterval");
		if (!TextUtils.isEmpty(interval)) {
			try {
				long milis = Long.parseLong(interval);

				if (milis > 60 && milis < 3600) {
					return milis;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return 5 * 60; // Default : 5 min
	}

	/**
	 * Parses a fresh copy of the common log so callers can change it without touching logJson; a
	 * parse failure returns null, which sendDietLogs checks.
	 */
	private JSONObject getGameLogContext() {
		JSONObject result = null;

		String commonLog = getCommonLog();
		try {
			result = new JSONObject(commonLog);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	private long getAvailableInternalMemorySize() {
		// API 18 and later use the long getters; the older branch multiplies the int getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			return (blockSize * availableBlocks);
		} else {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			int blockSize = stat.getBlockSize();
			int availableBlocks = stat.getAvailableBlocks();
			return (blockSize * availableBlocks);
		}
	}

	final String getJoinedCountryCode3() {
		String joinedCountry = SessionImpl.getInstance().getJoinedCountryCode();
		return TextUtils.isEmpty(joinedCountry) ? "" : joinedCountry;
	}

	/**
	 * The same copy as the game context, but with I_GameCode replaced by a fixed string; null on
	 * failure.
	 */
	private JSONObject getPlatformLogContext() {
		JSONObject result = null;

		try {
			String commonLog = getCommonLog();
			result = new JSONObject(commonLog);
			result.put("I_GameCode", "netmarbles");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	final String getRegion3() {
		String region = SessionImpl.getInstance().getRegion();
		return TextUtils.isEmpty(region) ? "" : region;
	}

	/**
	 * Timeout in seconds from the session URL entry sessionIdTimeout, accepted when above 0 and
	 * below 43200, which is 12 hours; otherwise 1800.
	 */
	private long getSessionIdTimeout() {
		String value = SessionImpl.getInstance().getUrl("sessionIdTimeout");
		if (!TextUtils.isEmpty(value)) {
			try {
				long timeout = Long.parseLong(value);
				if (timeout > 0 && timeout < 12 * 3600) {
					return timeout;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return 30 * 60; // 30 min
	}

	@SuppressWarnings("deprecation")
	private long getTotalInternalMemorySize() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File path =  Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long totalBlocks = stat.getBlockCountLong();
			return totalBlocks * blockSize;
		} else {
			File path =  Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			int blockSize = stat.getBlockSize();
			int totalBlocks = stat.getBlockCount();
			return (totalBlocks * blockSize);
		}
	}

	final String getWorld3() {
		String world = SessionImpl.getInstance().getWorld();
		return TextUtils.isEmpty(world) ? "" : world;
	}

	/**
	 * Context for one record: a copy of the common log plus I_Now as local time with milliseconds,
	 * I_NMTimestamp and I_NMEventTime set to the same millisecond value, and a new lowercase UUID
	 * as I_LogKey. A JSON error gives an empty object.
	 */
	JSONObject buildLogContext() {

		JSONObject logObj;

		try {
			String now = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss:SSS", Locale.US)
				.format(Calendar.getInstance().getTime());
			String operationID = generateUuid();

			logObj = new JSONObject(getCommonLog());
			logObj.put("I_Now", now);
			long nmTimestamp = Utils.getCurrentTimeMillis();
			logObj.put("I_NMTimestamp", nmTimestamp);

			logObj.put("I_LogKey", operationID);
			logObj.put("I_NMEventTime", nmTimestamp);
		} catch (JSONException e) {
			e.printStackTrace();
			logObj = new JSONObject();
		}

		return logObj;
	}

	/**
	 * Logs an error and returns "" when no Android ID is available.
	 */
	final String getAndroidId(Context context) {
		String id = Utils.getAndroidID(context);
		if (TextUtils.isEmpty(id)) {
			Log.e(LOG_TAG, "ANDROID_ID is null or empty");
			id = "";
		}
		return id;
	}

	/**
	 * Returns the app set ID available now, or "". The listener may fire later and queues a write
	 * of the received value on LogThread, with empty becoming "", without notifying the listener
	 * or resending.
	 */
	final String getAppSetId(Context context) {
		String appSetId = Utils.getAppSetId(context, new Utils.OnGetAppSetIdListener() {
			@Override
			public void onGetAppSetId(final String appSetId) {
				synchronized (this) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								if (TextUtils.isEmpty(appSetId)) {
									logJson.put("I_NMAppSetID", "");
								} else {
									logJson.put("I_NMAppSetID", appSetId);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};

					LogThread.getInstance().put(runnable);
				}
			}
		});

		return TextUtils.isEmpty(appSetId) ? "" : appSetId;
	}

	/**
	 * Synchronized on this manager; the serialized string is the source of every copy built in
	 * this class.
	 */
	synchronized String getCommonLog() {
		return logJson.toString();
	}

	/**
	 * Delivered on the main thread; with a null listener the result is dropped.
	 */
	private void notifyElementListener(final CommonLog.ElementListener listener, final String elements) {
		Looper looper = Looper.getMainLooper();
		Handler handler = new Handler(looper);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetElements(elements);
				}
			}
		});
	}

	/**
	 * 32 lowercase hex characters, used for record keys and diet-send keys.
	 */
	private String generateUuid() {
		return UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Same pattern as getAppSetId: the value available now or "", plus a later callback that
	 * queues an update of I_PlatformADID on LogThread.
	 */
	final String getAdvertisingId(Context context) {
		String advertisingId = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
			@Override
			public void onReceived(final String advertisingId) {
				synchronized (this) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								if (TextUtils.isEmpty(advertisingId)) {
									logJson.put("I_PlatformADID", "");
								} else {
									logJson.put("I_PlatformADID", advertisingId);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};

					LogThread.getInstance().put(runnable);
				}
			}
		});

		return TextUtils.isEmpty(advertisingId) ? "" : advertisingId;
	}

	/**
	 * Reads commonLogListener only when the posted task runs, so the listener current at that
	 * moment gets the notice.
	 */
	private void notifyUpdated() {
		Looper looper = Looper.getMainLooper();
		Handler handler = new Handler(looper);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (commonLogListener != null) {
					commonLogListener.onUpdated();
				}
			}
		});
	}

	/**
	 * Does nothing while either log state is 0; otherwise resends with the current diet flags,
	 * which also resets both states to 1.
	 */
	private void refreshDietLogs() {
		if (LogManager.getInstance().getGameLogState() == 0 ||
			LogManager.getInstance().getPlatformLogState() == 0) {
			Log.d(LOG_TAG, "cannot update: current state is init state");
			return;
		}
		sendDietLogs(LogConfiguration.isDietGameLog(), LogConfiguration.isDietPlatformLog());
	}

	/**
	 * On a mismatch with the stored version, stores the new one and returns true, so the next call
	 * returns false.
	 */
	boolean isVersionUpdated(Context context) {
		String currentVersion = LogDataManager.getVersion(context);
		if (currentVersion.equals("4.8.0.2.1")) {
			return false;
		} else {
			LogDataManager.setVersion(context, "4.8.0.2.1");
			return true;
		}
	}

	/**
	 * diet1 is the game flag and diet2 the platform flag. Both states first move to 1, then each
	 * selected context gets a fresh key and is sent. With neither flag set the states stay at 1
	 * and nothing is sent.
	 */
	private void sendDietLogs(boolean diet1, boolean diet2) {
		if (LogManager.getInstance().getGameLogState() != 1) {
			LogManager.getInstance().changeGameLogState(1);
		}
		if (LogManager.getInstance().getPlatformLogState() != 1) {
			LogManager.getInstance().changePlatformLogState(1);
		}

		if (diet1 && diet2) {
			JSONObject gameCtx = getGameLogContext();
			JSONObject platformCtx = getPlatformLogContext();

			// If either context fails to parse, nothing is sent and both keys stay as they were.
			if (gameCtx == null) {
				Log.e(LOG_TAG, "game log context is null");
				return;
			} else if (platformCtx == null) {
				Log.e(LOG_TAG, "platform log context is null");
				return;
			}

			// New keys are stored before the send, so the sender callbacks compare against these
			// values.
			gameLogKey = generateUuid();
			platformLogKey = generateUuid();
			createSender().send(gameLogKey, platformLogKey, gameCtx, platformCtx);
		} else if (diet1 && !diet2) {
			JSONObject gameCtx = getGameLogContext();

			if (gameCtx == null) {
				Log.e(LOG_TAG, "game log context is null");
				return;
			}

			gameLogKey = generateUuid();
			createSender().send(true, gameLogKey, gameCtx);
		} else if (!diet1 && diet2) {
			JSONObject platformCtx = getPlatformLogContext();

			if (platformCtx == null) {
				Log.e(LOG_TAG, "platform log context is null");
				return;
			}

			platformLogKey = generateUuid();
			createSender().send(false, platformLogKey, platformCtx);
		} else {
			Log.d(LOG_TAG, "game & platform Log is origin Log");
		}
	}
}
