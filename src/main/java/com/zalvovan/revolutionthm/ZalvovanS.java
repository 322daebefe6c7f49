/*
 * Connects a native game to an SDK session, push settings, web views, Google Play Games and
 * Facebook app events. CreateSession has to come first: it stores the Activity that
 * _RunOnUiThread, Facebook logging and the Play Games calls use, and it installs the sign-in,
 * reward and deep-link listeners only after the session exists. Most entry points post their work
 * to that Activity's UI thread, call the SDK there, and turn each SDK result into a primitive
 * native callback. The static fields hold state that outlives single calls: the options saved by
 * the last channel connect, a tracking ID kept in memory and in SharedPreferences, an advertising
 * ID fetched on a background thread, and a detection bitmask.
 */
package com.zalvovan.revolutionthm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.epicgames.ue4.GameActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.AppEvents;
import com.zalvovan.Configuration;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.Util;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Bridge between the game's native code and the Zalvovan SDK. Results go back to the game through
 * the native On* callbacks at the bottom of the class. All state is static, so there is one
 * session per process.
 */
public class ZalvovanS
{
	/**
	 * Name of the hidden AppOpsManager constant that IsEnablePushNotification reads by reflection;
	 * its int value becomes the op argument to checkOpNoThrow.
	 */
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	/**
	 * Hidden AppOpsManager method looked up by name with the signature (int, int, String), so it
	 * can be called even though it is not public API.
	 */
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
	private static String TAG = "NEO-ZALVOVAN-S";
	/**
	 * Result codes passed as the second argument of OnConnectToChannel; native code must use the
	 * same numbers. Note that USED_CHANNEL_ID is 2 and NEW_CHANNEL_ID is 3.
	 */
	public static int CHANNEL_CONNECT_RESULT_SUCCESS = 0;
	public static int CHANNEL_CONNECT_RESULT_FAILURE = 1;
	public static int CHANNEL_CONNECT_RESULT_NEW_CHANNEL_ID = 3;
	public static int CHANNEL_CONNECT_RESULT_USED_CHANNEL_ID = 2;
	public static int CHANNEL_CONNECT_RESULT_USER_CANCELED = 4;
	/**
	 * Request codes for the Play Games intents started by startActivityForResult; OnActivityResult
	 * compares them with the returned requestCode to decide whether to disconnect GooglePlus.
	 */
	public static int REQUEST_SHOW_LEADERBOARD = 10000;
	public static int REQUEST_SHOW_ACHIVEMENT = 10001;

	/**
	 * Values that _GetNativeLocation returns for 301 and 302; ShowNoticeView compares the mapped
	 * location against NOTICE_INTRO only.
	 */
	public static int NOTICE_INTRO = 301;
	public static int NOTICE_INGAME = 302;

	/**
	 * Declared final so they can serve as case labels in ShowCustomerSupportView's switch;
	 * _GetNativeLocation maps 401 to 405 onto them one to one.
	 */
	public static final int CUSTOMERSUPPORT_HOME = 401;
	public static final int CUSTOMERSUPPORT_FAQ = 402;
	public static final int CUSTOMERSUPPORT_INQUIRY = 403;
	public static final int CUSTOMERSUPPORT_GUIDE = 404;
	public static final int CUSTOMERSUPPORT_INQUIRY_HISTORY = 405;

	/**
	 * View type ids sent with the OnShowView* callbacks so native code can tell which view fired;
	 * the terms of service view uses 0.
	 */
	public static int UI_VIEW_TYPE_PROMOTION = 1;
	public static int UI_VIEW_TYPE_NOTICE = 2;
	public static int UI_VIEW_TYPE_GAME_REVIEW = 3;
	public static int UI_VIEW_TYPE_CAFE = 4;
	public static int UI_VIEW_TYPE_COUPON = 5;
	public static int UI_VIEW_TYPE_FREE_CHARGE = 6;
	public static int UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE = 7;
	public static int UI_VIEW_TYPE_WEB_VIEW = 8;
	public static int UI_VIEW_TYPE_GAME_GUIDE = 9;
	public static int UI_VIEW_TYPE_TERMS_OF_SERVICE = 0;

	/**
	 * Set only when Session.createSession succeeds; until then the getters return empty values and
	 * the lifecycle forwarders do nothing.
	 */
	private static Session ms_session;
	/**
	 * Replaced by each _ConnectToChannel result and searched by SelectChannelConnectOption; it
	 * stays null until a connect has completed.
	 */
	private static List<Session.ChannelConnectOption> ms_channelConnectOptionList;
	/**
	 * Stored before session creation is tried, so UI posting and Facebook logging work even when
	 * the session could not be created.
	 */
	private static Activity ms_context;
	/**
	 * In-memory copy of the tracking ID; getTrackingID fills it from preferences or a new UUID the
	 * first time it is needed.
	 */
	private static String ms_trackingID;
	/**
	 * Written from the AsyncTask thread by getADID; it is null until that task finishes and an
	 * empty string after any failure.
	 */
	private static String ms_platformADID;
	/**
	 * Bitmask that OnDetectNotify only ORs into; the native side reads it through
	 * GetDetectNotifyCode.
	 */
	public static int ms_detectNotifyCode = 0;

	/**
	 * Casts the Context to Activity, so it must be given an Activity. Everything else runs on the
	 * UI thread, and a failed creation is only logged, so OnSessionCreated never reaches native
	 * code in that case.
	 */
	public static void CreateSession(Context paramContext)
	{
		ms_context = (Activity)paramContext;
		_RunOnUiThread(new Runnable()
		{
			public void run()
			{
				if (Session.createSession(ms_context))
				{
					// ms_session has to be set before the listener setup below, because
					// _SetChannelSignInListener dereferences it directly.
					ms_session = Session.getInstance();

					// The fetch runs in the background, so I_PlatformADID in GetCommonLog may
					// still be null when OnSessionCreated fires.
					ZalvovanS.getADID();

					_SetPushpermission();
					_SetChannelSignInListener();
					_SetRewardListener();
					_SetDeepLinkListener();

					// Comes last so native code is told about the session only after every
					// listener is installed.
					ZalvovanS.OnSessionCreated();
				}
				else
				{
					Log.e(ZalvovanS.TAG, "ZalvovanS.CreateSession, Failed to create session.");
				}
			}
		});
	}

	/**
	 * Reads the notification op mode through reflection and returns true only when the mode equals
	 * MODE_ALLOWED. A missing context, any other mode, or any of the caught reflection exceptions
	 * gives false.
	 */
	public static boolean IsEnablePushNotification()
	{
		Log.e(ZalvovanS.TAG, "ZalvovanS.IsEnablePushNotification");
		if (ms_context == null)
		{
			Log.e(ZalvovanS.TAG, "ZalvovanS.IsEnablePushNotification, fail context is null");
			return false;
		}

		AppOpsManager appOpsManager = (AppOpsManager)ms_context.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo applicationInfo = ms_context.getApplicationInfo();		
		String packageName = ms_context.getApplicationContext().getPackageName();
		int uid = applicationInfo.uid;
		Class appOpsClass;
		try
		{
			// Class.forName on AppOpsManager's own name gives the same class; reflection is used
			// only to reach the hidden method and field.
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			// The op field is static, so the argument to get is ignored; the call becomes
			// checkOpNoThrow(op, uid, packageName) on the real service instance.
			int mode =  (Integer)appOpsClass.getMethod(
						CHECK_OP_NO_THROW, new Class[] { Integer.TYPE, Integer.TYPE, String.class })
				.invoke(appOpsManager, new Object[] { (Integer)appOpsClass.getDeclaredField(OP_POST_NOTIFICATION).get(Integer.class),Integer.valueOf(uid), packageName });
			
			if (mode == AppOpsManager.MODE_ALLOWED)
				return true;            
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();	
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();	
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Returns true when the device holds at least one account of type "com.google". The game
	 * session is not consulted, so this says nothing about whether the player linked that account
	 * in the game.
	 */
	public static boolean IsLinkGoogleAccount()
	{
		Log.e(ZalvovanS.TAG, "ZalvovanS.IsLinkGoogleAccount");
		if (ms_context == null)
		{
			Log.e(ZalvovanS.TAG, "ZalvovanS.IsLinkGoogleAccount, fail context is null");
			return false;
		}

		Account[] arrayOfAccount = AccountManager.get(ms_context).getAccountsByType("com.google");

		if (arrayOfAccount.length != 0){
			return true;

		}
		return false;
	}

	/**
	 * Uses Session.getInstance rather than ms_session, so it still forwards when a session exists
	 * that this class did not store.
	 */
	public static void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		Session session = Session.getInstance();
		Log.e(ZalvovanS.TAG, "ZalvovanS.OnActivityResult : " + session);
		if (session == null)
		{
			return;
		}

		// When the leaderboard screen returns resultCode 10001, GooglePlus is disconnected and
		// native code gets OnDisconnectFromChannelSuccess through _DisconnectFromChannel.
		if (REQUEST_SHOW_LEADERBOARD == requestCode && 10001 == resultCode)
		{
			_DisconnectFromChannel("GooglePlus");
		}
		else if (REQUEST_SHOW_ACHIVEMENT == requestCode && 10001 == resultCode)
		{	
			Log.e(ZalvovanS.TAG,"-------------------------ZalvovanS. REQUEST_SHOW_ACHIVEMENT ");
			// The achievement path disconnects with an empty listener, so unlike the leaderboard
			// path no native callback follows.
			session.disconnectFromChannel("GooglePlus", new Session.DisconnectFromChannelListener() {
				public void onDisconnect(Result result)
				{

				}
			});
		}
		// Runs for every request code, including the two handled above, so the SDK sees every
		// activity result.
		session.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This and the lifecycle forwarders below do nothing before CreateSession has stored a
	 * session, so early calls are dropped rather than queued.
	 */
	public static void OnConfigurationChanged(android.content.res.Configuration configuration)
	{
		if (ms_session != null)
		{
			ms_session.onConfigurationChanged(configuration);
		}
	}

	public static void OnDestroy()
	{
		if (ms_session != null)
		{
			ms_session.onDestroy();
		}
	}

	/**
	 * Forwards to the static Session.onCreated whether or not a session exists yet, so it can be
	 * called before CreateSession.
	 */
	public static void onCreate( Activity activity )
	{
		Session.onCreated( activity );
	}

	/**
	 * A lower value sets more bits: 1 sets 0x1F, 2 sets 0x1E, 3 sets 0x1C, 4 sets 0x18 and 5 sets
	 * 0x10; any other value leaves the mask unchanged. Bits are only ever added, so calls with
	 * value 3 and then value 1 leave 0x1F.
	 */
	public static void OnDetectNotify(int value, String data)
	{
		if (value == 1)
		{	ms_detectNotifyCode |= 0x0001;
			ms_detectNotifyCode |= 0x0002;
			ms_detectNotifyCode |= 0x0004;
			ms_detectNotifyCode |= 0x0008;
			ms_detectNotifyCode |= 0x0010;
		}
		else if (value == 2)
		{
			ms_detectNotifyCode |= 0x0002;
			ms_detectNotifyCode |= 0x0004;
			ms_detectNotifyCode |= 0x0008;
			ms_detectNotifyCode |= 0x0010;
		}
		else if (value == 3)
		{
			ms_detectNotifyCode |= 0x0004;
			ms_detectNotifyCode |= 0x0008;
			ms_detectNotifyCode |= 0x0010;
		}	
		else if (value == 4)
		{
			ms_detectNotifyCode |= 0x0008;
			ms_detectNotifyCode |= 0x0010;
		}	
		else if (value == 5)
		{
			ms_detectNotifyCode |= 0x0010;
		}

		Log.e(ZalvovanS.TAG, "OnDetectNotify");
		// The mask is updated even without a session; only the native event is suppressed in that
		// case.
		if (ms_session == null)
		{
			Log.e(ZalvovanS.TAG, "OnDetectNotify, session is null!");
			return;
		}
		
		ZalvovanS.OnDetectNotifyEvent(value,data);


	}

	public static int GetDetectNotifyCode() {
		return ms_detectNotifyCode;
	}

	/**
	 * The session sees every intent first; native code is told only when the intent carries a data
	 * URI. The intent must not be null, because getData is called on it.
	 */
	public static void OnNewIntent( Context context, Intent intent ) {
		Log.e(ZalvovanS.TAG, "OnNewIntent");
		Session.onNewIntent(context,intent);
		Uri uri = intent.getData();

		if(uri != null )
		{
			ZalvovanS.OnNewIntentEvent(uri.toString());    
		}
	}

	public static void OnPause() {
		if (ms_session != null) {
			ms_session.onPause();
		}
	}

	public static void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (ms_session != null) {
			ms_session.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public static void OnResume() {
		if (ms_session != null) {
			ms_session.onResume();
		}
	}

	public static void OnStop() {
		if (ms_session != null) {
			ms_session.onStop();
		}
	}

	/**
	 * Posts to the UI thread and reports success plus three flags, each true only when the SDK
	 * reports AllowType.ON. The callback reads the AllowTypes getters even when the result failed,
	 * so the SDK must pass a non-null value.
	 */
	public static void GetAllowPushNotification()
	{
		_RunOnUiThread(new Runnable()
		{
			public void run()
			{
				PushNotification.INSTANCE.getAllowPushNotification(ms_context, new Function2<Result, PushNotification.AllowTypes, Unit>() {
					@Override
					public Unit invoke(Result result, PushNotification.AllowTypes noticeAllowPushNotification) {
						ZalvovanS.OnGetAllowPushNotification( result.isSuccess(), noticeAllowPushNotification.getNotice().equals(PushNotification.AllowType.ON), noticeAllowPushNotification.getGame().equals(PushNotification.AllowType.ON), noticeAllowPushNotification.getNightNotice().equals(PushNotification.AllowType.ON));
						return null;
					}
				});
			}
		});
	}

	/**
	 * Maps the flags to ON or OFF in the order notice, game, night notice. The object is built on
	 * the calling thread and captured as final for the UI runnable.
	 */
	public static void SetAllowPushNotification( boolean bNoticeFlag, boolean bGameFlag, boolean bNightNoticeFlag )
	{
		final PushNotification.AllowTypes NoticeAllowPushNotification = new PushNotification.AllowTypes(
				bNoticeFlag ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF,
				bGameFlag ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF,
				bNightNoticeFlag ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF
		);

		_RunOnUiThread(new Runnable()
		{
			public void run()
			{
				PushNotification.INSTANCE.setAllowPushNotification(ms_context, NoticeAllowPushNotification, new Function1<Result, Unit>() {
					@Override
					public Unit invoke(Result result) {
						ZalvovanS.OnSetAllowPushNotification(result.isSuccess());
						return null;
					}
				});
			}
		});

	}

	/**
	 * Reports the SDK's return code to native code with the same id. The empty extra map and the
	 * "zalvovan.mp3" sound name are passed through unchanged.
	 */
	public static void SetLocalPushNotification(int notificationId, int triggerInSeconds, String content)
	{
		// A new empty map is made for each call; the parameters are captured by the runnable, so
		// they are effectively final.
		final Map<String, Object> extra = new HashMap();

		_RunOnUiThread(new Runnable()
		{
			public void run()
			{
				// Push.setLocalNotification takes its arguments in a different order from this
				// method: the delay comes first and the id third.
				int ret = Push.setLocalNotification(triggerInSeconds, content, notificationId, "zalvovan.mp3", extra);
				ZalvovanS.OnSetLocalPushNotification(notificationId, ret);
			}
		});
	}


	/**
	 * The boolean returned by the SDK is only logged; native code gets no callback for a
	 * cancellation.
	 */
	public static void CancelLocalPushNotification(final int notificationId)
	{
		_RunOnUiThread(new Runnable()
		{
			public void run()
			{
				if(true == Push.cancelLocalNotification(notificationId))
				{
					Log.e(ZalvovanS.TAG, "ZalvovanS.CancelLocalPushNotification, Failed to Cancel LocalPush : " + notificationId);
				}
				else
				{
					Log.e(ZalvovanS.TAG, "ZalvovanS.CancelLocalPushNotification, Success to Cancel LocalPush : " + notificationId);
				}
			}
		});
	}

	/**
	 * Reads from the SessionImpl singleton instead of ms_session, so it works whenever that
	 * singleton exists and returns an empty string otherwise.
	 */
	public static String GetCityCode() {
		if (SessionImpl.getInstance() == null) {
			return new String();
		}
		return SessionImpl.getInstance().getCity();
	}

	/**
	 * The int is mapped by _GetNativeChannel: 1 becomes "Facebook" and any other value becomes
	 * "GooglePlus".
	 */
	public static String GetChannelId(int channel) {
		if(ms_session == null){
			return new String();
		}
		return ms_session.getChannelID(_GetNativeChannel(channel));
	}

	public static String GetCountryCode() {
		if(ms_session == null){
			return new String();
		}
		return ms_session.getCountryCode();
	}

	public static String GetGameToken() {
		if(ms_session == null){
			return new String();
		}
		return ms_session.getGameToken();
	}

	public static String GetNMDeviceKey() {
		return Util.getNMDeviceKey();
	}

	// Total PSS of the game process in MB, 0 if not found
	public static int GetMemoryInfo() {
		if (ms_context == null) {
			return 0;
		}
		ActivityManager activityManager = (ActivityManager) ms_context.getSystemService("activity");
		// Matching is by substring, so a process whose name extends the package name (such as one
		// with a ":" suffix) also matches; the first match with memory info returns.
		for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
			if (!processInfo.processName.contains("com.zalvovan.revolutionthm") && !processInfo.processName.contains("com.zalvovan.revolutionthm")) {
				continue;
			}
			Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[] { processInfo.pid });
			if (memoryInfos.length > 0) {
				// getTotalPss is in kilobytes, and integer division truncates; for example 153,700
				// KB gives 150 MB.
				return memoryInfos[0].getTotalPss() / 1024;
			}
		}
		return 0;
	}

	/**
	 * A vendor "acme" with model "X100" gives "Acme X100". If the model already starts with the
	 * vendor (a case-sensitive check), only the capitalized model is returned, so "acme X100" also
	 * gives "Acme X100".
	 */
	private static String getDeviceModelName() {
		String vendor = Build.MANUFACTURER;
		String model = Build.MODEL;
		return model.startsWith(vendor) ? capitalize(model) : (capitalize(vendor) + " " + model);
	}

	/**
	 * Changes only the first character; null or empty input gives "" and the rest of the string is
	 * left as it is.
	 */
	private static String capitalize(String str) {
		if (str == null || str.length() == 0) return "";
		char first = str.charAt(0);
		return Character.isUpperCase(first) ? str : Character.toUpperCase(first) + str.substring(1);
	}

	/**
	 * Builds a comma-separated list of linked channel codes: "5" for GooglePlus, "1" for Facebook,
	 * "5,1" for both, and "100" when neither has a channel ID. It dereferences ms_session, so
	 * callers must check the session first, as GetCommonLog does.
	 */
	private static String getChannelTypeData() {
		StringBuffer sb = new StringBuffer();
		boolean doneJobs = false;
		if (!TextUtils.isEmpty(ms_session.getChannelID("GooglePlus"))) {
			sb.append("5");
			doneJobs = true;
		}
		if (!TextUtils.isEmpty(ms_session.getChannelID("Facebook"))) {
			if (sb.length() > 0) sb.append(",");
			sb.append("1");
			doneJobs = true;
		}
		if (!doneJobs) sb.append("100");
		return sb.toString();
	}

	/**
	 * Returns "" when there is no context or the package lookup fails; otherwise it returns
	 * whatever versionName the manifest declares.
	 */
	private static String getAppVersion() {
		if(ms_context == null){
			return "";

		}

		String version = "";
		try {
			PackageInfo pinfo = ms_context.getApplicationContext().getPackageManager().getPackageInfo(ms_context.getApplicationContext().getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}


	/**
	 * AdvertisingIdClient blocks and refuses to run on the main thread, so the lookup goes through
	 * AsyncTask.execute. Each caught failure, a null Info and a null id all end with an empty
	 * string.
	 */
	private static void getADID(){
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = null;
					// retrieve the ADID
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ms_context);
					if (adInfo != null)
					{
						ZalvovanS.ms_platformADID = (adInfo.getId() == null) ? new String() : adInfo.getId();
						return;
					}
					else
					{
						ZalvovanS.ms_platformADID = new String();
						return;
					}

				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
				ZalvovanS.ms_platformADID = new String();

			}
		});

	}
	/**
	 * Returns an empty map when there is no session; otherwise it returns the I_* fields sent to
	 * native code after a successful sign-in. I_OS is "1" and I_Market is "google". I_World
	 * becomes "" when unset, and I_PlatformADID can be null if getADID has not finished.
	 */
	public static Map<String, Object> GetCommonLog() {
		Map<String, Object> rst = new HashMap<>();
		if(ms_session == null){
			return rst;
		}

		rst.put("I_PID", ms_session.getPlayerID());
		rst.put("I_CountryCD", ms_session.getCountryCode());
		rst.put("I_LanguageCD", Locale.getDefault().toString());

		rst.put("I_OS", "1");
		rst.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
		rst.put("I_DeviceModel", getDeviceModelName());
		rst.put("I_TimeZone", Util.getTimeZone());

		rst.put("I_SDKVersion", Configuration.getSDKVersion());

		rst.put("I_ChannelType", getChannelTypeData());
		// It may create and persist a new tracking ID the first time it is called.
		rst.put("I_TID", getTrackingID());
		rst.put("I_JoinedCountryCode", ms_session.getJoinedCountryCode());
		rst.put("I_Region", ms_session.getRegion());
		rst.put("I_UDID", Util.getNMDeviceKey());
		rst.put("I_ConnectIP", ms_session.getIPAddress());

		rst.put("I_PlatformADID", ms_platformADID);
		rst.put("I_World", (ms_session.getWorld()) == null ? new String() : ms_session.getWorld());
		rst.put("I_GameVersion", getAppVersion());

		rst.put("I_Market", "google");

		return rst;
	}


	/**
	 * Looks in three places in order: the in-memory field, the "TID" key in preferences, and then
	 * a new random UUID. The UUID has its dashes removed and is upper-cased, giving 32 hex
	 * characters. Without a cached value it needs ms_context.
	 */
	public static String getTrackingID() {
		String tid = ms_trackingID;
		if (tid != null) {
			return tid;
		}

		SharedPreferences prefs = ms_context.getSharedPreferences("LINEAGE2_PREF", 0);
		tid = prefs.getString("TID", null);

		if (!TextUtils.isEmpty(tid)) {
			return ms_trackingID = tid;
		}

		ms_trackingID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
		// commit writes synchronously, so the ID is on disk before it is returned and reused after
		// a restart.
		prefs.edit().putString("TID", ms_trackingID).commit();

		return ms_trackingID;
	}

	/**
	 * Sends a "Login" event whose bundle holds the string parameter "idx".
	 */
	public static void Login( String idx ) { // 로그인
		Bundle parameters = new Bundle();
		parameters.putString("idx",idx);
		SendFBEvent("Login",parameters);
	}

	/**
	 * The character-level event is sent on every call. Milestone events fire only for exactly 30,
	 * 121 or 180, so level 31 sends just the first event.
	 */
	public static void LevelUp( int level ) { // 레벨업
		Bundle parameters = new Bundle();
		parameters.putInt("level", level);
		SendFBEvent("fb_mobile_character_level",parameters); // 캐릭터 레벨


		if (level == 30) { // 30 레벨 도달
			SendFBEvent("fb_mobile_level_achieved");
		} else if(level == 121) { // 121lv 도달
			SendFBEvent("fb_mobile_lv121");
		} else if(level == 180) { // 180lv 도달
			SendFBEvent("fb_mobile_lv180");
		}
	}

	public static void JoinClan() { // 클랜 가입


		SendFBEvent("fb_mobile_achievement_unlocked");
	}

	public static void VIPUser() { // VIP 유저


		SendFBEvent("fb_mobile_vip_user");
	}

	public static void PeriodicalProductUser() {


		SendFBEvent("fb_mobile_periodical_product_user");
	}

	/**
	 * This event and the two class-transfer events below each carry the given idx as a single
	 * string parameter.
	 */
	public static void GuildCheckIn(String idx) { // 길드출석
		Bundle parameters = new Bundle();
		parameters.putString("idx",idx);
		SendFBEvent("GuildCheckIn",parameters);
	}

	public static void ClassTransferFirstUpgrate(String idx) { // 1차전직
		Bundle parameters = new Bundle();
		parameters.putString("idx",idx);
		SendFBEvent("ClassTransferFirstUpgrate",parameters);
	}

	public static void ClassTransferSecondUpgrate(String idx) { // 2차전직
		Bundle parameters = new Bundle();
		parameters.putString("idx",idx);
		SendFBEvent("ClassTransferSecondUpgrate",parameters);
	}

	public static void ClassTransferUser() {
		SendFBEvent("fb_mobile_class_transfer");
	}

	/**
	 * Package-private helpers that each send one parameterless Facebook event.
	 */
	static void CDNComplete() { // CDN다운로드 완료 시
		SendFBEvent( "event_name_searched" );
	}

	static void BuyGoodsChall001() {
		SendFBEvent( "pack_chall_001" );
	}

	public static void VisitShop() { // 매출페이지(상점)에 진입
		 SendFBEvent("fb_mobile_initiated_checkout");
	}

	static void BuyGoods1000() {
		SendFBEvent( "event_name_added_to_wishlist" );
	}
	static void BuyGoodsEvent001() {
		SendFBEvent( "pack_event_001" );
	}

	public static void Achievement(String idx) {
		Bundle parameters = new Bundle();
		parameters.putString("idx",idx);
		SendFBEvent("fb_mobile_achieve_achievement",parameters);
	}
	public static void RegistrationComplete() {
		SendFBEvent("fb_mobile_complete_registration");
	}
	/**
	 * Builds its own logger on the UI thread instead of going through SendFBEvent; the event is
	 * logged without parameters.
	 */
	public static void CompleteTutorial() {
		_RunOnUiThread(new Runnable()
		{
			public void run() {
				AppEventsLogger logger = AppEventsLogger.newLogger(ms_context);
				Bundle parameters = new Bundle();
				logger.logEvent("fb_mobile_tutorial_completion");
			}
		});
	}

	public static void SetUseLog(boolean isUseLog)
	{
		Configuration.setUseLog(isUseLog);
	}

	/**
	 * Only exact, case-sensitive codes match, so "ko" stays NONE while "ko_KR" becomes KOREAN. The
	 * input must be non-null. The second log reads the language back through GetLanguage.
	 */
	public static void SetLanguage(String language)
	{
		Configuration.Language languageNative = Configuration.Language.NONE;

		if (language.equals("ko_KR"))
		{
			languageNative = Configuration.Language.KOREAN;
		}
		else if (language.equals("en"))
		{
			languageNative = Configuration.Language.ENGLISH;
		}
		else if (language.equals("ja_JP"))
		{
			languageNative = Configuration.Language.JAPANESE;
		}
		else if (language.equals("th_TH"))
		{
			languageNative = Configuration.Language.THAI;
		}
		else if (language.equals("zh_CN"))
		{
			languageNative = Configuration.Language.SIMPLIFIED_CHINESE;
		}
		else if (language.equals("zh_TW"))
		{
			languageNative = Configuration.Language.TRADITIONAL_CHINESE;
		}
		else if (language.equals("tr"))
		{
			languageNative = Configuration.Language.TURKISH;
		}
		else if (language.equals("ar"))
		{
			languageNative = Configuration.Language.ARABIC;
		}
		else if (language.equals("fr"))
		{
			languageNative = Configuration.Language.FRENCH;
		}
		else if (language.equals("it"))
		{
			languageNative = Configuration.Language.ITALIAN;
		}
		else if (language.equals("de"))
		{
			languageNative = Configuration.Language.GERMAN;
		}
		else if (language.equals("es"))
		{
			languageNative = Configuration.Language.SPANISH;
		}
		else if (language.equals("pt"))
		{
			languageNative = Configuration.Language.PORTUGUESE;
		}
		else if (language.equals("id_ID"))
		{
			languageNative = Configuration.Language.INDONESIAN;
		}
		else if (language.equals("ru"))
		{
			languageNative = Configuration.Language.RUSSIAN;
		}


		try
		{
			Log.e(ZalvovanS.TAG, "ZalvovanS.AOS REQUEST SET LANGUAGE: " + languageNative.toString());
			Configuration.setLanguage(languageNative);
			Log.e(ZalvovanS.TAG, "ZalvovanS.AOS REQUEST SET LANGUAGE: " + GetLanguage().toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Reverse of SetLanguage's table. NONE, and any language without a case, reads back as
	 * "ko_KR".
	 */
	public static String GetLanguage() {
		Configuration.Language languageNative = Configuration.getLanguage();

		switch (languageNative)
		{
			case KOREAN:
			{
				return "ko_KR";
			}
			case JAPANESE:
			{
				return "ja_JP";
			}
			case ENGLISH:
			{
				return "en";
			}
			case THAI:
			{
				return "th_TH";
			}
			case SIMPLIFIED_CHINESE:
			{
				return "zh_CN";
			}
			case  TRADITIONAL_CHINESE:
			{
				return "zh_TW";
			}
			case TURKISH:
			{
				return "tr";
			}
			case ARABIC:
			{
				return "ar";
			}
			case FRENCH:
			{
				return "fr";
			}
			case ITALIAN:
			{
				return "it";
			}
			case GERMAN:
			{
				return "de";
			}
			case SPANISH:
			{
				return "es";
			}
			case PORTUGUESE:
			{
				return "pt";
			}
			case INDONESIAN:
			{
				return "id_ID";
			}
			case RUSSIAN:
			{
				return "ru";
			}

		}
		return "ko_KR";
	}

	public static void SetZone(String zone)
	{
		Configuration.setZone(zone);
	}

	/**
	 * Wraps the three flags for a single world in a one-element list, because the SDK call accepts
	 * several worlds at once.
	 */
	public static void SetWorldsAllowPushNotification( String worldId, boolean notice, boolean game, boolean nightNotice )
	{
		final Push.AllowPushNotification NoticeAllowPushNotification = notice ? Push.AllowPushNotification.ON : Push.AllowPushNotification.OFF;
		final Push.AllowPushNotification GameAllowPushNotification = game ? Push.AllowPushNotification.ON : Push.AllowPushNotification.OFF;
		final Push.AllowPushNotification NightNoticeAllowPushNotification = nightNotice ? Push.AllowPushNotification.ON : Push.AllowPushNotification.OFF;
		final List<Push.WorldAllowPushNotification> worldsAllowPushNotification = new ArrayList<>();
		worldsAllowPushNotification.add(new Push.WorldAllowPushNotification(
				worldId, NoticeAllowPushNotification, GameAllowPushNotification, NightNoticeAllowPushNotification
		));

		_RunOnUiThread(new Runnable(){
			public void run()
			{
				Push.setWorldsAllowPushNotification(worldsAllowPushNotification, new Push.SetWorldsAllowPushNotificationListener() {
					@Override
					public void onSet(Result result) {
						ZalvovanS.OnSetWorldsAllowPushNotification( result.isSuccess() );
					}
				});
			}
		});

	}
	/**
	 * Sends one native callback per world in the returned list. A failed result, a null list or an
	 * empty list sends none, so native code has to allow for getting no reply.
	 */
	public static void GetWorldsAllowPushNotification()
	{
		_RunOnUiThread(new Runnable(){

			public void run()
			{
				Push.getWorldsAllowPushNotification(new Push.GetWorldsAllowPushNotificationListener() {
					@Override
					public void onGet(Result result, List<Push.WorldAllowPushNotification> worldAllowPushNotification) {
						boolean success = result.isSuccess();

						if(success == true)
						{
							if( worldAllowPushNotification != null ) {
								for (Push.WorldAllowPushNotification value : worldAllowPushNotification) {
									String worldId = value.getWorldID();
									Push.AllowPushNotification noticeAllowPushNotification = value.getNotice();
									Push.AllowPushNotification gameAllowPushNotification = value.getGame();
									Push.AllowPushNotification nightNoticeAllowPushNotification = value.getNightNotice();

									ZalvovanS.OnGetWorldsAllowPushNotification( result.isSuccess(), worldId, noticeAllowPushNotification.equals(Push.AllowPushNotification.ON), gameAllowPushNotification.equals(Push.AllowPushNotification.ON), nightNoticeAllowPushNotification.equals(Push.AllowPushNotification.ON));
								}
							}
							else
							{
								Log.e(ZalvovanS.TAG, "GetWorldsAllowPushNotification Failed: worldAllowPushNotification is null " + result );
							}
						}
						else
						{
							Log.e(ZalvovanS.TAG, "GetWorldsAllowPushNotification Failed: " + result );
						}
					}
				});
			}
		});
	}

	/**
	 * This method and RemoveWorldId do nothing when no session exists yet.
	 */
	public static void SetWorldId(String worldId) {
		if(ms_session == null){
			return;
		}
		ms_session.setWorld(worldId);
	}
	public static void RemoveWorldId() {
		if(ms_session == null){
			return;
		}
		ms_session.removeWorld();
	}

	/**
	 * Stores the same ID in two caches under different keys, one read when building network
	 * requests and one when building logs.
	 */
	public static void SetCharacterId(String serverCharacterId){
		NetworkExtensionCache.getInstance().put("NMCharacterID", serverCharacterId);
		LogExtensionCache.getInstance().put("I_NMCharacterID", serverCharacterId);
	}

	public static void SignIn() {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				_SignIn();
			}
		});
	}
	/**
	 * After the reset, the terms of service view is shown again; _SignIn calls this for the
	 * withdrawn-user result code.
	 */
	public static void ResetSession() {
		if (ms_session != null) {
			Log.e(ZalvovanS.TAG, "## AccountDelete ResetSession");
			ms_session.resetSession();
			ShowTermsOfServiceView();
		}
	}

	public static String GetPlayerId() {
		if(ms_session == null){
			return new String();
		}
		return ms_session.getPlayerID();
	}

	public static String GetJoinedCountryCode() {
		if(ms_session == null){
			return new String();
		}
		return ms_session.getJoinedCountryCode();
	}

	/**
	 * Converts the game's int channel to an SDK channel name before connecting on the UI thread.
	 */
	public static void ConnectToChannel(final int channel) {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				_ConnectToChannel(_GetNativeChannel(channel));
			}
		});
	}

	public static void DisconnectFromChannel(final int channel) {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				_DisconnectFromChannel(_GetNativeChannel(channel));
			}
		});
	}

	/**
	 * Picks the first saved option whose type value equals the argument. With no match nothing
	 * happens and no callback is sent. A ConnectToChannel result must have stored the list first.
	 */
	public static void SelectChannelConnectOption(final int channelConnectType) {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				int length = ms_channelConnectOptionList.size();
				for(int index = 0; index < length; ++index)
				{
					Session.ChannelConnectOption channelConnectOption = ms_channelConnectOptionList.get(index);
					if( channelConnectOption.getType().getValue() == channelConnectType )
					{
						Session session = Session.getInstance();
						session.selectChannelConnectOption(channelConnectOption, new Session.SelectChannelConnectOptionListener() {
							public void onSelect(Result result) {
								ZalvovanS.OnSelectChannelConnectOption(result.isSuccess());
							}
						});
						break;
					}
				}
			}
		});
	}

	/**
	 * Maps the location through _GetNativeLocation (201 to 203 become 1 to 3, and unknown values
	 * become 0), then reports each web view state with UI_VIEW_TYPE_PROMOTION.
	 */
	public static void ShowPromotionView(final int location) {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				WebView.contents(new Promotion( _GetNativeLocation(location) )).listener(new OnWebViewEventListener() {
					public void onEvent(WebViewState state, WebViewResult result)
					{
						switch (state)
						{
							case OPENED:
								ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_PROMOTION);
								break;
							case CLOSED:
								ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_PROMOTION);
								break;
							case FAILED:
								ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_PROMOTION);
								break;
							case REWARDED:
								ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_PROMOTION);
								break;
						}
					}
				}).show();
			}
		});
	}

	/**
	 * Only a location mapping to 301 opens the intro notice; every other value, including unmapped
	 * ones, opens the in-game notice.
	 */
	public static void ShowNoticeView(final int location) {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				if (ZalvovanS._GetNativeLocation(location) == ZalvovanS.NOTICE_INTRO )
				{
					WebView.contents(new Notice.Intro()).listener(new OnWebViewEventListener() {
						public void onEvent(WebViewState state, WebViewResult result) {
							switch (state)
							{
								case OPENED:
									ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_NOTICE);
									break;
								case CLOSED:
									ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_NOTICE);
									break;
								case FAILED:
									ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_NOTICE);
									break;
								case REWARDED:
									ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_NOTICE);
									break;
							}
						}
					}).show();
				}
				else
				{
					WebView.contents(new Notice.InGame()).listener(new OnWebViewEventListener() {
						public void onEvent(WebViewState state, WebViewResult result) {
							switch (state)
							{
								case OPENED:
									ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_NOTICE);
									break;
								case CLOSED:
									ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_NOTICE);
									break;
								case FAILED:
									ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_NOTICE);
									break;
								case REWARDED:
									ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_NOTICE);
									break;
							}
						}
					}).show();
				}
			}
		});
	}

	/**
	 * Locations 401 to 405 choose the page. Any other value falls through the switch, so no view
	 * opens and no callback is sent.
	 */
	public static void ShowCustomerSupportView(final int location) {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				switch (_GetNativeLocation(location))
				{
					case CUSTOMERSUPPORT_HOME:
						WebView.contents(new CustomerSupport.Home()).listener(new OnWebViewEventListener() {
							public void onEvent(WebViewState state, WebViewResult result) {
								switch (state)
								{
									case OPENED:
										ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}
							}
						}).show();
						break;
					case CUSTOMERSUPPORT_FAQ:
						WebView.contents(new CustomerSupport.Faq()).listener(new OnWebViewEventListener() {
							public void onEvent(WebViewState state, WebViewResult result) {
								switch (state)
								{
									case OPENED:
										ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}
							}
						}).show();
						break;
					case CUSTOMERSUPPORT_INQUIRY:
						WebView.contents(new CustomerSupport.Inquiry()).listener(new OnWebViewEventListener() {
							public void onEvent(WebViewState state, WebViewResult result) {
								switch (state)
								{
									case OPENED:
										ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}
							}
						}).show();
						break;
					case CUSTOMERSUPPORT_GUIDE:
						WebView.contents(new CustomerSupport.Guide()).listener(new OnWebViewEventListener() {
							public void onEvent(WebViewState state, WebViewResult result) {
								switch (state)
								{
									case OPENED:
										ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}
							}
						}).show();
						break;
					case CUSTOMERSUPPORT_INQUIRY_HISTORY:
						WebView.contents(new CustomerSupport.InquiryHistory()).listener(new OnWebViewEventListener() {
							public void onEvent(WebViewState state, WebViewResult result) {
								switch (state)
								{
									case OPENED:
										ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}
							}
						}).show();
						break;
				}
			}
		});
	}

	/**
	 * Shows the review view through UIView and reports each listener event with
	 * UI_VIEW_TYPE_GAME_REVIEW.
	 */
	public static void ShowGameReviewView()
	{
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				UIView.show(GameReview.GAME_REVIEW, new UIView.UIViewListener(){
					@Override
					public void onClosed() { ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_GAME_REVIEW); }
					@Override
					public void onFailed() { ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_GAME_REVIEW); }
					@Override
					public void onOpened() { ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_GAME_REVIEW); }
					@Override
					public void onRewarded() { ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_GAME_REVIEW); }
				});
			}
		});
	}

	/**
	 * Each coupon view state becomes the matching OnShowView* call with UI_VIEW_TYPE_COUPON.
	 */
	public static void ShowCouponView()
	{
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				WebView.contents(new Coupon()).listener(new OnWebViewEventListener() {
					public void onEvent(WebViewState state, WebViewResult result) {
						switch (state) {
							case OPENED:
								ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_COUPON);
								break;
							case CLOSED:
								ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_COUPON);
								break;
							case FAILED:
								ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_COUPON);
								break;
							case REWARDED:
								ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_COUPON);
								break;
						}
					}
				}).show();
			}
		});
	}

	public static void ShowCafeView(String url)
	{
	}

	public static void ShowQuickMenuView()
	{
	}

	public static void HideQuickMenuView()
	{
	}

	/**
	 * Opens the given URL in the SDK web view and reports its states as UI_VIEW_TYPE_GAME_GUIDE.
	 */
	public static void ShowGameGuideView(String url)
	{
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				WebView.contents(url).listener(new OnWebViewEventListener() {
					public void onEvent(WebViewState state, WebViewResult result) {
						switch (state) {
							case OPENED:
								ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_GAME_GUIDE);
								break;
							case CLOSED:
								ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_GAME_GUIDE);
								int newUiOptions = GameActivity.Get().getWindow().getDecorView().getSystemUiVisibility();
								// XOR flips each of the three flags, so a flag that is set when
								// the view closes is cleared and a clear one is set; the result
								// depends on the visibility state at that moment.
								newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; //for hide bottom bar
								newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
								newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
								GameActivity.Get().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
								// Asks for sensor landscape again after the web view closes, so
								// the game is back in landscape.
								GameActivity.Get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
								break;
							case FAILED:
								ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_GAME_GUIDE);
								break;
							case REWARDED:
								ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_GAME_GUIDE);
								break;
						}
					}
				}).show();
			}
		});
	}

	/**
	 * Works like ShowGameGuideView for any URL. It reports with UI_VIEW_TYPE_GAME_GUIDE as well,
	 * so native code cannot tell the two apart by type.
	 */
	public static void ShowCommonView(String url)
	{
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				WebView.contents(url).listener(new OnWebViewEventListener() {
					public void onEvent(WebViewState state, WebViewResult result) {
						switch (state) {
							case OPENED:
								ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_GAME_GUIDE);
								break;
							case CLOSED:
								ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_GAME_GUIDE);
								int newUiOptions = GameActivity.Get().getWindow().getDecorView().getSystemUiVisibility();
								newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
								newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
								newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
								GameActivity.Get().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
								GameActivity.Get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
								break;
							case FAILED:
								ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_GAME_GUIDE);
								break;
							case REWARDED:
								ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_GAME_GUIDE);
								break;
						}
					}
				}).show();
			}
		});
	}

	public static void ShowExitView()
	{
	}

	/**
	 * Passes the native type through unchanged and reports through the OnShowUIView* callbacks,
	 * which echo that same type back.
	 */
	public static void ShowUIView(final int type) {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				UIView.show(type, new UIView.UIViewListener(){
					@Override
					public void onClosed() { ZalvovanS.OnShowUIViewClosed(type); }
					@Override
					public void onFailed() { ZalvovanS.OnShowUIViewFailed(type); }
					@Override
					public void onOpened() { ZalvovanS.OnShowUIViewOpened(type); }
					@Override
					public void onRewarded() { ZalvovanS.OnShowUIViewRewarded(type); }
				});
			}
		});
	}

	/**
	 * Unlike ShowPromotionView, the location goes to Promotion without _GetNativeLocation, and
	 * states are reported as UI_VIEW_TYPE_WEB_VIEW.
	 */
	public static void ShowWithLocation(final int location) {
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				WebView.contents(new Promotion( location )).listener(new OnWebViewEventListener() {
					public void onEvent(WebViewState state, WebViewResult result)
					{
						switch (state)
						{
							case OPENED:
								ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_WEB_VIEW);
								break;
							case CLOSED:
								ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_WEB_VIEW);
								break;
							case FAILED:
								ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_WEB_VIEW);
								break;
							case REWARDED:
								ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_WEB_VIEW);
								break;
						}
					}
				}).show();
			}
		});
	}

	public static void  ShowTermsOfServiceView()
	{
		_RunOnUiThread(new Runnable(){
			public void run()
			{
				_CheckTermsOfServiceView();
			}
		});
	}

	/**
	 * Needs the last signed-in Google account. If there is none, or the intent task fails, it
	 * calls ConnectToChannel(2), which signs in to GooglePlus but does not reopen the leaderboard
	 * afterwards. The activity result later comes back through OnActivityResult with
	 * REQUEST_SHOW_LEADERBOARD.
	 */
	public static void  ShowLeaderboardViewForGameCenter()
	{
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ms_context);
		if (account != null)
		{
			Games.getLeaderboardsClient(ms_context, account).getAllLeaderboardsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
				@Override
				public void onComplete(Task<Intent> task) {
					if (task.isSuccessful())
					{
						Intent intent = task.getResult();
						ms_context.startActivityForResult(intent, REQUEST_SHOW_LEADERBOARD);
					}
					else
					{
						Log.d(TAG, "" + task.getException().toString());
						ConnectToChannel(2);
					}
				}
			});
		}
		else
		{
			Log.e(TAG, "not authenticated google");	
			ConnectToChannel(2);	
		}
	}

	/**
	 * Follows the same flow as the leaderboard method, using the achievements intent and
	 * REQUEST_SHOW_ACHIVEMENT.
	 */
	public static void  ShowAchievementViewForGameCenter()
	{
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ms_context);
		if (account != null)
		{
			Games.getAchievementsClient(ms_context, account).getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
				@Override
				public void onComplete(Task<Intent> task) {
					if (task.isSuccessful())
					{
						Intent intent = task.getResult();

						ms_context.startActivityForResult(intent, REQUEST_SHOW_ACHIVEMENT);
					}
					else
					{
						Log.d(TAG, "" + task.getException().toString());
						ConnectToChannel(2);
					}
				}
			});
		}
		else
		{
			Log.e(TAG, "not authenticated google");
			ConnectToChannel(2);
		}
	}

	/**
	 * Fire-and-forget: no native callback either way, and without a signed-in account the score is
	 * only logged as skipped.
	 */
	public static void SubmitScoreForGameCenter(String leaderBoardId, long score) {

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ms_context);
		if (account != null) {
			Games.getLeaderboardsClient(ms_context, account).submitScore(leaderBoardId,score);
		}else {
			Log.e(TAG,"not authenticated google");
		}
	}

	/**
	 * Fire-and-forget like SubmitScoreForGameCenter; without an account nothing is unlocked.
	 */
	public static void UnlockAchievementForGameCenter(String achivementId) {

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ms_context);

		if (account != null) {
			Games.getAchievementsClient(ms_context, account).unlock(achivementId);
		}else {
			Log.e(TAG,"not authenticated google");
		}
	}

	/**
	 * Only six (episode, stage) pairs send an event; for example (2, 5) sends nothing, and (6, 5)
	 * sends "fb_mobile_content_view".
	 */
	public static void EpisodeClear( int episode, int stage ) {
		String eventName = "";
		if ( episode == 1 && stage == 5)
		{
			eventName = "fb_mobile_episode_1_5_clear";
		}
		else if (  episode == 2 && stage == 3 )
		{
			eventName = "fb_mobile_episode_2_3_clear";
		}
		else if (  episode == 3 && stage == 5 )
		{
			eventName = "fb_mobile_episode_3_5_clear";
		}
		else if (  episode == 4 && stage == 5 )
		{
			eventName = "fb_mobile_episode_4_5_clear";
		}
		else if (  episode == 5 && stage == 5 )
		{
			eventName = "fb_mobile_episode_5_5_clear";
		}
		else if (  episode == 6 && stage == 5 )
		{
			eventName = "fb_mobile_content_view";
		}

		// Identity comparison works here because the unmatched value is the same literal assigned
		// at the start of the method.
		if (eventName == "") return;

		SendFBEvent(eventName);
	}

	/**
	 * Dropped when no session exists. It is fully qualified because android.util.Log is imported
	 * under the same simple name.
	 */
	public static void SendGameLog(int type, int _detailCode, String description, HashMap extension)
	{
		if (ms_session == null) {
			return;
		}
		
		com.zalvovan.Log.sendGameLog(type, _detailCode, description, extension);
	}

	/**
	 * Installed by CreateSession; each SDK reward event becomes a parameterless native OnRewarded.
	 */
	public static void _SetRewardListener()
	{
		AppEvents.setRewardListener(new AppEvents.RewardListener() {
			public void onRewarded() {
				Log.e(ZalvovanS.TAG, "## AppEvents.RewardListener.onRewarded");
				ZalvovanS.OnRewarded();
			}
		});
	}

	/**
	 * Installed by CreateSession; deep links from the SDK reach native code as URI strings. This
	 * is separate from OnNewIntentEvent.
	 */
	public static void _SetDeepLinkListener()
	{
		Log.e(ZalvovanS.TAG, "## ZalvovanS._SetDeepLinkListener");
		AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener() {
			public void onDeepLink(Uri uri) {
				Log.e(ZalvovanS.TAG, "## AppEvents.DeepLinkListener.onDeepLink : " + uri.toString());
				ZalvovanS.OnDeepLink(uri.toString());
			}
		});
	}

	/**
	 * Handles channel sign-ins that the SDK starts on its own rather than through
	 * ConnectToChannel. These report an empty option list, and code 131073 is reported as
	 * USER_CANCELED.
	 */
	private static void _SetChannelSignInListener() {
		ms_session.setChannelSignInListener(new Session.ChannelSignInListener() {
			public void onChannelSignIn(Result result, String channel) {
				if (result.isSuccess()) {
					Log.e(ZalvovanS.TAG, "onChannelSignIn succeed " + channel);
					ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_SUCCESS, new ArrayList<Session.ChannelConnectOption>());
				} else if (131073 == result.getCode()) {
					ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_USER_CANCELED, new ArrayList<Session.ChannelConnectOption>());
				} else {
					Log.e(ZalvovanS.TAG, "onChannelSignIn fail " + channel + ", " + result);
					ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_FAILURE, new ArrayList<Session.ChannelConnectOption>());				
				}
			}
		});
	}

	public static void _SetPushpermission() {
		Log.e(ZalvovanS.TAG, "###ZalvovanS._SetPushpermission");
		// Only a code of -1 triggers the request; the request's result is only logged and no
		// native callback follows.
		int permissionCode = PushNotification.getCurrentNotificationPermissionCode( ms_context );

		// -1: notification permission denied
		if (permissionCode == -1) {
			Log.e(ZalvovanS.TAG, "###ZalvovanS.PERMISSION_CODE_DENIED");
			PushNotification.requestNotificationPermission(ms_context, new PushNotification.NotificationPermissionResultListener() {
				@Override
				public void onRequestPermissionResult(int code) {
					Log.e(TAG, "###ZalvovanS.onRequestPermissionResult");
				}
			});
		}
	}

	/**
	 * Runs on whatever thread calls it; its one caller here, ShowTermsOfServiceView, already posts
	 * it to the UI thread.
	 */
	private static void _CheckTermsOfServiceView()
	{
		UIView.show(TermsOfService.TERMS_OF_SERVICE, new UIView.UIViewListener() {
			public void onClosed() {
				Log.e(ZalvovanS.TAG, "showTermsOfServiceView onClosed");
				ZalvovanS.OnShowViewClosed(UI_VIEW_TYPE_TERMS_OF_SERVICE);
			}
		
		 	public void onFailed() {
				Log.e(ZalvovanS.TAG, "showTermsOfServiceView onFailed");
		 		ZalvovanS.OnShowViewFailed(UI_VIEW_TYPE_TERMS_OF_SERVICE);
		 	}
			
		 	public void onOpened() {
				Log.e(ZalvovanS.TAG, "showTermsOfServiceView onOpened");
		 		ZalvovanS.OnShowViewOpened(UI_VIEW_TYPE_TERMS_OF_SERVICE);
		 	}

		 	public void onRewarded() {
				 Log.e(ZalvovanS.TAG, "showTermsOfServiceView onRewarded");
		 		ZalvovanS.OnShowViewRewarded(UI_VIEW_TYPE_TERMS_OF_SERVICE);
		 	}
		});
	}

	//Events
	public static native void OnDetectNotifyEvent(int detectNotifyCode, String detailMessage);
	/**
	 * Each needs a matching JNI implementation in the loaded native library, or the first call
	 * throws UnsatisfiedLinkError; most of them are called from SDK callbacks on the UI thread.
	 */
	public static native void OnSessionCreated();
	public static native void OnNewIntentEvent(String url);

	public static native void OnGetAllowPushNotification(boolean result, boolean notice, boolean game, boolean nightNotice);
	public static native void OnSetAllowPushNotification(boolean result);
	public static native void OnSetLocalPushNotification(int pushId, int status);
	public static native void OnGetWorldsAllowPushNotification(boolean result, String worldId, boolean notice, boolean game, boolean nightNotice);
	public static native void OnSetWorldsAllowPushNotification(boolean result);

	public static native void OnGameClosed(boolean closeFlag);
	public static native void OnSignInSuccess(String token, Map<String, Object> commonLog);
	public static native void OnSignInFailure(int code);
	public static native void OnShowViewOpened(int uiViewType);
	public static native void OnShowViewClosed(int uiViewType);
	public static native void OnShowViewFailed(int uiViewType);
	public static native void OnShowViewRewarded(int uiViewType);

	public static native void OnShowUIViewOpened(int type);
	public static native void OnShowUIViewClosed(int type);
	public static native void OnShowUIViewFailed(int type);
	public static native void OnShowUIViewRewarded(int type);
	public static native void OnDeepLink(String url);
	public static native void OnConnectToChannel(int channelType, int result, List<Session.ChannelConnectOption> channelConnectOptionList);
	public static native void OnSelectChannelConnectOption(boolean result);
	public static native void OnDisconnectFromChannelSuccess(int channelType);
	public static native void OnRewarded();


	/**
	 * A null bundle makes SendFBEvent log the event without parameters.
	 */
	static void SendFBEvent( String eventName ) {
		SendFBEvent(eventName, null);
	}


	/**
	 * Logs at once but sends on the UI thread, with a new logger for each event; before
	 * CreateSession, _RunOnUiThread drops the event without any error.
	 */
	static void SendFBEvent( final String eventName, final Bundle bundle ) {
		Log.i(TAG, "Facebook Send Event : "  + eventName);
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppEventsLogger logger = AppEventsLogger.newLogger( ms_context );

				if(bundle != null) {
					logger.logEvent(eventName,bundle);
				}
				else {
					logger.logEvent(eventName);
				}

			}
		});
	}

		/**
		 * Success sends the game token and GetCommonLog. Code 65538 with detail 1009 goes to
		 * ResetSession instead of a failure callback, so native code then hears only about the
		 * terms view. Every other result sends its code to OnSignInFailure.
		 */
		private static void _SignIn()
	{
		Session.SignInListener signInListerner = new Session.SignInListener() {
			public void onSignIn(Result result) {
				if (result.isSuccess()) {
					ZalvovanS.OnSignInSuccess(ZalvovanS.ms_session.getGameToken(), ZalvovanS.GetCommonLog());
				} else if (result.getCode() == 65538 && result.getDetailCode() == 1009) { // 탈퇴한 유저
					ZalvovanS.ResetSession();
				} else {
					ZalvovanS.OnSignInFailure(result.getCode());
				}
			}
		};

		Session session = Session.getInstance();

		session.signIn(signInListerner);
	}

	private static void _ConnectToChannel(String channel) {
		Session.ConnectToChannelListener connectToChannelListener = new Session.ConnectToChannelListener() {
			public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
				// Saved before any callback so that SelectChannelConnectOption can find the
				// options the native side chooses from.
				ZalvovanS.ms_channelConnectOptionList = channelConnectOptionList;
				if (result.isSuccess()) {
					ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_SUCCESS, channelConnectOptionList);
				} else {
					// Code 327683 is reported as NEW_CHANNEL_ID (3) and 327682 as USED_CHANNEL_ID
					// (2); both pass the SDK's options through.
					if (327683 == result.getCode()) {
						ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_NEW_CHANNEL_ID, channelConnectOptionList);
					} else if (327682 == result.getCode()) {
						ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_USED_CHANNEL_ID, channelConnectOptionList);
					} else if (131073 == result.getCode()) {
						ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_USER_CANCELED, new ArrayList());
					} else if (result.getDomain().equals("GOOGLEPLUS_DOMAIN")) {
						ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_FAILURE, channelConnectOptionList);
					} else {
						ZalvovanS.OnConnectToChannel(ZalvovanS._GetIntChannel(channel), ZalvovanS.CHANNEL_CONNECT_RESULT_FAILURE, channelConnectOptionList);
					}
				}
			}
		};

		Session session = Session.getInstance();
		session.connectToChannel(channel, connectToChannelListener);
	}

	/**
	 * Reports OnDisconnectFromChannelSuccess whatever the Result says, so native code cannot tell
	 * a failed disconnect from a successful one.
	 */
	private static void _DisconnectFromChannel(String channel) {
		Session.DisconnectFromChannelListener disconnectFromChannelListener = new Session.DisconnectFromChannelListener() {
			public void onDisconnect(Result result) {
				ZalvovanS.OnDisconnectFromChannelSuccess(ZalvovanS._GetIntChannel(channel));
			}
		};

		Session session = Session.getInstance();

		session.disconnectFromChannel(channel, disconnectFromChannelListener);
	}

	// 1: Facebook, 2: GooglePlus
	public static int _GetIntChannel(String channel) {
		// Any name other than the two known ones maps to 1, and a null name throws.
		if (channel.equals("Facebook")) return 1;
		if (channel.equals("GooglePlus")) return 2;

		return 1;
	}

	/**
	 * Only 1 becomes "Facebook"; 0, 2 and every other value become "GooglePlus", so
	 * _GetIntChannel(_GetNativeChannel(7)) gives 2.
	 */
	public static String  _GetNativeChannel(int channel) {
		switch ( channel )
		{
			case 1:
				return "Facebook";
			default:
				return "GooglePlus";
		}
	}

	/**
	 * 201 to 203 become 1 to 3; 301, 302, 401 to 405 and 100 map to themselves; every other value
	 * becomes 0, which matches none of the location cases above.
	 */
	private static int _GetNativeLocation(int location) {
		switch ( location )
		{
			case 201:
				return 1;

			case 202:
				return 2;

			case 203:
				return 3;

			case 301:
				return NOTICE_INTRO;

			case 302:
				return NOTICE_INGAME;

			case 401:
				return CUSTOMERSUPPORT_HOME;

			case 402:
				return CUSTOMERSUPPORT_FAQ;

			case 403:
				return CUSTOMERSUPPORT_INQUIRY;

			case 404:
				return CUSTOMERSUPPORT_GUIDE;

			case 405:
				return CUSTOMERSUPPORT_INQUIRY_HISTORY;

			case 100:
				return 100;
		}

		return 0;
	}

	/**
	 * Silently drops the work when no Activity is stored, so calls made before CreateSession never
	 * run and send no callback. runOnUiThread runs the task at once if the caller is already on
	 * the UI thread.
	 */
	private static void _RunOnUiThread(Runnable runnable) {
		if (ms_context == null) {
			return;
		}
		ms_context.runOnUiThread(runnable);
	}
}
