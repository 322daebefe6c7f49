/*
 * Receives Firebase Cloud Messaging messages and turns each data payload into a notification,
 * sometimes followed by a popup. onMessageReceived sets the shared application context, creates
 * the "default" channel and checks the global notification setting. It then waits for the
 * advertising-ID lookup and passes the payload to showNotification as a string-only Bundle.
 * showNotification applies a chain of gates, each of which ends the service: campaign payloads, a
 * disabled local ID, an empty alert and the ignore-hour window. Next it derives the notification
 * ID, logs the receipt and forwards the payload to an optional custom service. It then calls
 * sendNotification, which posts at once or after loading an image, and it starts the popup service
 * only while the screen is off. Every context lookup goes through the overridden
 * getApplicationContext, so a test context set beforehand redirects all of them.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String KEY_CUSTOM_LOCAL_PUSH_JOB_SERVICE = "net.zalvovan.local.push.custom.jobservice";
    public static final String KEY_CUSTOM_LOCAL_PUSH_SERVICE = "net.zalvovan.local.push.custom";

	/**
	 * Base ID for pushes that carry neither a numeric pushId nor a numeric notificationID.
	 * showNotification adds the worldId hash to it; for example, worldId "1" hashes to 49, giving
	 * 20140675.
	 */
	public static final int NOTIFICATION_ID = 20140626;
	public static final int NOTICE_NOTIFICATION_ID = 0	;
    /**
     * Same meta-data keys that showNotification reads as string literals when it decides whether a
     * custom push service suppresses the notification.
     */
    public static final String KEY_CUSTOM_PUSH_SERVICE = "net.zalvovan.push.custom";
    public static final String KEY_CUSTOM_PUSH_NOTIFY = "net.zalvovan.push.custom.notify";

	private final static String logTag = FcmListenerService.class.getCanonicalName();

	/**
	 * Reassigned from the system service right before each notify call, so no earlier value is
	 * relied on.
	 */
	private NotificationManager notificationManager;
	/**
	 * When non-null, every getApplicationContext call in this class returns this context's
	 * application context instead of the service's.
	 */
	private Context testContext = null;

    /**
     * True when "pushId" is absent or empty, and false as soon as any non-empty value is present.
     */
    public boolean isInGamePush(Bundle extra) {
        String checkVal = extra.getString("pushId");
        if (!TextUtils.isEmpty(checkVal)) {
            return false;
        }
        return true;
    }

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		String from = remoteMessage.getFrom();
		Map<String, String> data = remoteMessage.getData();

		//컨텍스트를 갱신합니다.
		ActivityManager.getInstance().setApplicationContext(getApplicationContext());

		Log.d("ZalvovanS.Push", "Push received from : " + from);

        // 오레오 버전 대응.
        createNotificationChannel();

        // This global switch stops the whole message before the advertising-ID lookup, so no
        // notification, popup or custom-service start happens.
        if(!PushImpl.isCanUseNotification(getApplicationContext())){
            Log.d("ZalvovanS.Push","Can not excute setLocalNotification. cause of setting. notificationId=0, isUse=false");
            return;
        }
		// 광고 ID 조회가 끝나면 푸시 데이터로 알림을 표시합니다.
		Utils.AdvertisingIdCallback callback = new Utils.AdvertisingIdCallback() {
			@Override
			public void onReceived(String advertisingId) {
				Bundle extras = new Bundle();
				for (Map.Entry<String, String> entry : data.entrySet()) {
					extras.putString(entry.getKey(), entry.getValue());
				}
				showNotification(extras);
			}
		};
		Utils.getAdvertisingId(getApplicationContext(), callback);
	}

	@Override
	public void onNewToken(String token) {
		Log.d(logTag, "Refreshed token: " + token);
		// FCM registration token를 로컬 디바이스에 저장합니다.

		final SharedPreferences prefs = getApplicationContext().getSharedPreferences("FcmRefreshedToken", Context.MODE_PRIVATE);
		// commit writes synchronously, so the token is already stored when receivers of the
		// broadcast below read this preference.
		prefs.edit().putString("fcmRegistrationId", token).commit();

		// The broadcast is limited to this app's own package.
		Intent intent = new Intent("onNewToken");
		intent.setPackage(getApplicationContext().getPackageName());
		intent.putExtra("message", "Registration token has been refreshed!");
		intent.putExtra("token", token);
		getApplicationContext().sendBroadcast(intent);
	}

	public void setTestContext(Context context){
		testContext = context;
	}

	/**
	 * Routes all of this class's context use through the test context when one is set, including
	 * preferences, package metadata and intents.
	 */
	@Override
	public Context getApplicationContext() {
		if(testContext != null){
			return testContext.getApplicationContext();
		}
		return super.getApplicationContext();
	}

	private void showNotification(Bundle extras) {
		if (extras == null) {
			Log.e(logTag, "Can not showing notification. extras is null");
			stopSelf();
			return;
		}

		// Logs every payload key, including ones rejected by the gates below.
		logExtras(extras);

		//컬럼버스 푸시인 경우
		String COLUMBUS_PUSH_KEY = "campaignData";
		if (extras.getString(COLUMBUS_PUSH_KEY) != null) {
			Log.w(logTag, "Can not showing notification. cause of columbus push");
			stopSelf();
			return;
		}

		//Local Push 예외처리
		String notificationIdStr = extras.getString("notificationID");
		// Only a purely numeric notificationID is checked against the local-notification setting.
		// A non-numeric or empty value skips this gate, and Integer.valueOf can throw on digit
		// strings beyond the int range.
		if (!TextUtils.isEmpty(notificationIdStr)
				&& TextUtils.isDigitsOnly(notificationIdStr)
				&& !PushImpl.isCanUseLocalNotification(getApplicationContext(), Integer.valueOf(notificationIdStr))) {
			StringBuffer logBuilder = new StringBuffer();
			logBuilder.append("Can not showing notification. cause of setting.");
			logBuilder.append("\n");
			logBuilder.append("notificationId=");
			logBuilder.append(notificationIdStr);
			logBuilder.append(", isUse=");
			logBuilder.append("false");
			Log.w(logTag, logBuilder.toString());
			stopSelf();
			return;
		}

		String message = extras.getString("alert");

		if (TextUtils.isEmpty(message)) {
			Log.e(logTag, "alert is null or empty");
			stopSelf();
			return;
		}

		String pushId = extras.getString("pushId");
		String reserveType = extras.getString("reserveType");
		String reserveDate = extras.getString("reservedDate");

		String title = extras.getString("title");
		String url = extras.getString("url");

		// decodeUrl turns percent escapes and '+' into text, so the sender may URL-encode the
		// title and alert. A null title stays null and falls back to the app name below.
		title = decodeUrl(title);
		message = decodeUrl(message);

		String sound = extras.getString("sound");
		String messageImagePath = extras.getString("pushImageFilePath");
		String popupType = extras.getString("popupType");
		String popupImagePath = extras.getString("pushPopupImageFilePath");

		if (!TextUtils.isEmpty(sound)) {
			String resourceName = sound;
			String[] splitString = resourceName.split("\\.");
			String name = splitString[0];
			resourceName = "android.resource://" + getApplicationContext().getPackageName() + "/raw/" + name;
			sound = resourceName;
			int resId = Utils.getResourceId(getApplicationContext(), "raw", name);
			if (0 == resId) {
				Log.w("ZalvovanS.Push", "Sound file not setting. set default.");
				sound = "default";
			}
		}

		// title이 없는 경우 기본 정책
		if (TextUtils.isEmpty(title)) {
			title = Utils.getApplicationName(getApplicationContext());
		}

		// alert가 없는 경우 기본 정책
		if (message == null) {
			message = "";
		}

		//설정된 시간인지 검사합니다.
		if (!isPopupAllowedAtCurrentHour()) {
			stopSelf();
			return;
		}

		int worldNumber = 0;
		String strWorldNumber = extras.getString("worldId");
		if (!TextUtils.isEmpty(strWorldNumber)) {
			// String.hashCode can be negative or large, so the sum at the ID step wraps in int
			// arithmetic instead of failing.
			worldNumber = strWorldNumber.hashCode();
		}

		// A numeric pushId keeps the bare world hash as the ID, which is 0 when worldId is absent.
		// Without a numeric pushId, the ID comes from notificationID, or from NOTIFICATION_ID plus
		// the hash.
		int notificationID = worldNumber;
		if (TextUtils.isEmpty(pushId) || !TextUtils.isDigitsOnly(pushId)) {
			// 커스텀 푸시 서비스가 설정되어 있고 알림 사용이 꺼져 있으면 알림을 표시하지 않습니다.
            String customPushAddress = Utils.getMetaDataString(getApplicationContext(), "net.zalvovan.push.custom");
            boolean useNotification = Utils.getMetaDataBoolean(getApplicationContext(), "net.zalvovan.push.custom.notify");
            // The custom-service gate applies only to pushes without a numeric pushId. It returns
            // without stopSelf, unlike the other gates.
            if(!TextUtils.isEmpty(customPushAddress)){
                Log.v(logTag,"customPushService : "+customPushAddress);
                if(!useNotification){
                    Log.v(logTag,"useNotify false. return");
                    return;
                }
            }
			if (TextUtils.isEmpty(notificationIdStr) || !TextUtils.isDigitsOnly(notificationIdStr)) {
                notificationID = NOTIFICATION_ID + worldNumber;
            } else {
				notificationID = Integer.valueOf(notificationIdStr);
			}
		}

		// 로그용 알림 종류: 팝업 있음(1: 이미지 없음, 2: 이미지 있음), 팝업 없음(3: 이미지 없음, 4: 이미지 있음)
		int notiType;

		if (TextUtils.isEmpty(popupType) || popupType.equals("none")) {
			if (TextUtils.isEmpty(messageImagePath)) {
				notiType = 3;
			} else {
				notiType = 4;
			}
		} else {
			if (TextUtils.isEmpty(popupImagePath)) {
				notiType = 1;
			} else {
				notiType = 2;
			}
		}

		// Defaulted only for the log call; the notification ID has already been derived.
		if (TextUtils.isEmpty(pushId)) {
			pushId = "0";
		}

		// 로그 처리
		ZalvovanLog.receivePush(pushId, notiType);
		// Runs before any notification is posted, so the custom service also receives pushes whose
		// display is later skipped by isNotificationUseEnabled.
		startCustomPushService(extras);

		sendNotification(extras, title, message, messageImagePath, sound, url, notificationID);

		// An absent or "none" popupType ends processing once the notification is sent.
		if (TextUtils.isEmpty(popupType))  {
			return;
		}

		if(popupType.equals("none")){
			return;
		}

		// With no popup image the popup starts at once. With an image path it starts only if one
		// of up to two image loads succeeds, and the service receives the path, not the loaded
		// bitmap.
		if (TextUtils.isEmpty(popupImagePath)) {
			startPopupService(extras, popupImagePath);
		} else {
			loadPopupImage(extras, popupImagePath);
		}
	}

	private void sendNotification(final Bundle extras, final String title, final String message, final String imgFilePath, final String sound, String url, final int notificationID) {

		Log.d(logTag, "sendNotification. notificationID : " + notificationID);

		// Returns before either the text or the image path, so the notification is skipped while
		// the popup logic in showNotification still runs.
		if(!isNotificationUseEnabled()){
			Log.d(logTag, "Use Notification : false");
			return;
		}
		// 이미지가 없으면 텍스트 알림을, 있으면 이미지를 받은 뒤 알림을 표시합니다.
		if (TextUtils.isEmpty(imgFilePath)) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(getApplicationContext(), GCMPopupService.class);
			intent.putExtras(extras);
			intent.putExtra("isShowPopup", false);
			intent.putExtra("notificationID", notificationID);

			// Using notificationID as the request code keeps one PendingIntent per ID, and
			// FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same ID.
			// FLAG_IMMUTABLE is required when targeting Android 12 or later.
			PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), notificationID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			int icon = Utils.getDrawableId(getApplicationContext(), "push_icon");
			if (icon == 0) {
				icon = Utils.getIconResourceID(getApplicationContext());
			}

			// The extras built in onMessageReceived hold only strings, so getBoolean finds no
			// boolean under this key and returns the default, true.
			boolean useCustomizedPush = extras.getBoolean("isCustomized", true);
			String backgroundColor = extras.getString("backgroundColor");

			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default");
			if (isCustomizedPushEnabled() == true && useCustomizedPush == true) {
				// Custom RemoteViews are applied only on API 16 through 23 and only when both the
				// "customizedPush" preference and the per-push flag are on; other versions use the
				// standard layout with the style below.
				if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 23) {
					RemoteViews contentView = buildUnfoldedTextView(icon, title, message, backgroundColor);
					RemoteViews smallContentView = buildFoldedView(icon, title, message, backgroundColor);
					builder.setCustomBigContentView(contentView);
					builder.setCustomContentView(smallContentView);
					builder.setCustomHeadsUpContentView(smallContentView);
				}
			}
			builder.setSmallIcon(icon);
			// Title and message are parsed as HTML, so markup such as "<b>Sale</b>" renders bold.
			builder.setContentTitle(Html.fromHtml(title));
			builder.setContentText(Html.fromHtml(message));
			builder.setContentIntent(contentIntent);
			// 2 is NotificationCompat.PRIORITY_MAX. It affects heads-up display before API 26;
			// from API 26 the channel's importance decides instead.
			builder.setPriority(2);
			builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
			builder.setAutoCancel(true);

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(Html.fromHtml(message));
			bigTextStyle.setBigContentTitle(Html.fromHtml(title));
			builder.setStyle(bigTextStyle);

			// 알림 볼륨이 0이면 소리를 설정하지 않습니다.
			if (TextUtils.isEmpty(sound)) {
				if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
					builder.setDefaults(Notification.DEFAULT_ALL);
				}
			} else if (sound.equals("default")) {
				if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
					builder.setDefaults(Notification.DEFAULT_ALL);
				}
			} else if (!sound.equals("noSound")
					&& ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				builder.setSound(Uri.parse(sound));
			}

			notificationManager.notify(notificationID, builder.build());
			return;
		}
		// Image notifications are posted asynchronously from the bitmap callback, and nothing is
		// shown if both loads fail.
		loadBitmapThenNotify(extras, title, message, imgFilePath, sound, notificationID);
	}


	private boolean isNotificationUseEnabled(){
		// Only the exact value "false" disables notifications. Missing metadata makes metaData
		// null, and the resulting exception is caught, so the method falls through to true.
		String key = "net.zalvovan.m.push.use.notificaiton";
		try {
			PackageManager packageManager = getApplicationContext().getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			String checkVal = applicationInfo.metaData.getString(key);
			if(!TextUtils.isEmpty(checkVal) && checkVal.equals("false")){
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Despite its name, url receives the image file path from sendNotification. The first load is
	 * retried once with the same path, and errorCode 0 means success.
	 */
	private void loadBitmapThenNotify(final Bundle extras, final String title, final String message, final String url, final String sound, final int notificationID) {
		PushNetwork.GetBitmapListener second = new PushNetwork.GetBitmapListener() {
			public void onGet(int errorCode, Bitmap img) {
				if (errorCode == 0) {
					showNotiApi11Over(extras, title, message, img, sound, notificationID);
				}

			}
		};
		PushNetwork.GetBitmapListener first = new PushNetwork.GetBitmapListener() {
			public void onGet(int errorCode, Bitmap img) {
				if (errorCode == 0) {
					showNotiApi11Over(extras, title, message, img, sound, notificationID);
				} else {
					PushNetwork.getBitmap(getApplicationContext(), url, second);
				}

			}
		};
		PushNetwork.getBitmap(getApplicationContext(), url, first);
	}

	/**
	 * Same two-attempt pattern as loadBitmapThenNotify. The bitmap is discarded, and a successful
	 * load only gates the popup start.
	 */
	private void loadPopupImage(final Bundle extras, final String imagePath) {
		PushNetwork.GetBitmapListener second = new PushNetwork.GetBitmapListener() {
			public void onGet(int errorCode, Bitmap img) {
				if (errorCode == 0) {
					startPopupService(extras, imagePath);
				}

			}
		};
		PushNetwork.GetBitmapListener first = new PushNetwork.GetBitmapListener() {
			public void onGet(int errorCode, Bitmap img) {
				if (errorCode == 0) {
					startPopupService(extras, imagePath);
				} else {
					PushNetwork.getBitmap(getApplicationContext(), imagePath, second);
				}

			}
		};
		PushNetwork.getBitmap(getApplicationContext(), imagePath, first);
	}

	/**
	 * A null input or a malformed escape such as a lone "%" throws inside decode. The exception is
	 * swallowed, and the input is returned unchanged.
	 */
	private String decodeUrl(String url) {
		String decodedUrl = url;

		try {
			decodedUrl = URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {

		}
		return decodedUrl;
	}

	private void logExtras(Bundle extras) {
		StringBuffer buffer = new StringBuffer();

		buffer.append("Push data : ");
		buffer.append(extras.toString());

		for (String key : extras.keySet()) {
			buffer.append("\n");
			buffer.append(key);
			buffer.append(" : ");

			Object valueObj = extras.get(key);
			buffer.append(valueObj);
		}

		Log.d("ZalvovanS.Push", buffer.toString());
	}

	/**
	 * The popup is started only when the screen is off or the PowerManager is unavailable; with
	 * the screen on it is dropped, not postponed.
	 */
	private void startPopupService(Bundle extras, String imageFileName) {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null && pm.isScreenOn()) {
			Log.d(
					"ZalvovanS.Push",
					new StringBuffer()
							.append("ScreenOn  : ").append(pm.isScreenOn())
							.append("\n")
							.append("don't show popup")
							.toString()
			);
			return;
		}
		Intent intent = new Intent(getApplicationContext(), GCMPopupService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtras(extras);
		// This flag tells GCMPopupService to show the popup, whereas the notification tap intents
		// set it to false.
		intent.putExtra("isShowPopup", true);
		startService(intent);
	}

	/**
	 * Runs only when this app holds "<package>.permission.CUSTOM_PUSH_SERVICE". The class named in
	 * meta-data "net.zalvovan.m.push.service" is then started as a component of this package with
	 * the full payload. Missing metaData or a failed start is caught and printed.
	 */
	private void startCustomPushService(Bundle extras) {
	    String packageName = getPackageName();
        String permission = packageName + ".permission.CUSTOM_PUSH_SERVICE";
        boolean isGranted = Utils.checkPermission(getApplicationContext(), permission);
        if (isGranted) {
            Log.d("ZalvovanS.Push", permission + " is granted");

            try {
                PackageManager ps = getApplicationContext().getPackageManager();
                ApplicationInfo applicationInfo = ps.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                String meteKey = "net.zalvovan.m.push.service";
                String serviceClassName = applicationInfo.metaData.getString(meteKey);
                if (TextUtils.isEmpty(serviceClassName)) {

                    StringBuffer builder = new StringBuffer();
                    builder.append("You are not setting meta-data");
                    builder.append("\n");
                    builder.append("please check your AndroidManifest.xml");
                    builder.append("\n");
                    builder.append("<meta-data");
                    builder.append("\n");
                    builder.append("android:name=\"net.zalvovan.m.push.service\"");
                    builder.append("\n");
                    builder.append("android:value=\"Your class name\" />");
                    builder.append("\n");

                    Log.e("ZalvovanS.Push", builder.toString());
                    return;
                }
                Intent intent = new Intent();
                intent.putExtras(extras);
                startService(intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), serviceClassName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Builds the same notification as the text path but with BigPictureStyle and the unfolded
	 * image layout. Unlike the text path, its sound defaults are applied without checking the
	 * notification stream volume.
	 */
	private void showNotiApi11Over(Bundle extras, String _title, String _message, Bitmap image, String sound, int notificationID) {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent intent = new Intent(getApplicationContext(), GCMPopupService.class);
		intent.putExtras(extras);
		intent.putExtra("notificationID", notificationID);
		intent.putExtra("isShowPopup", false);

		// Request code notificationID gives one PendingIntent per ID, matching the text path; the
		// flags come from Utils.
		PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), notificationID, intent, Utils.getUpdateCurrentFlag());
		int icon = Utils.getDrawableId(getApplicationContext(), "push_icon");
		if (icon == 0) {
			icon = Utils.getIconResourceID(getApplicationContext());
		}

        boolean useCustomizedPush = extras.getBoolean("isCustomized", true);
        String backgroundColor = extras.getString("backgroundColor");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default");
            if (isCustomizedPushEnabled() == true && useCustomizedPush == true) {
                if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 23) {
                    RemoteViews contentView = buildUnfoldedImageView(icon, _title, _message, image, backgroundColor);
                    RemoteViews smallContentView = buildFoldedView(icon, _title, _message, backgroundColor);
                    builder.setCustomBigContentView(contentView);
                    builder.setCustomContentView(smallContentView);
                    builder.setCustomHeadsUpContentView(smallContentView);
                }
            }
            builder.setSmallIcon(icon);
            builder.setContentTitle(Html.fromHtml(_title));
            builder.setContentText(Html.fromHtml(_message));
            builder.setAutoCancel(true);
            builder.setPriority(2);
            builder.setContentIntent(contentIntent);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
            bigStyle.bigPicture(image);
            bigStyle.setSummaryText(Html.fromHtml(_message));
            builder.setStyle(bigStyle);

            if (TextUtils.isEmpty(sound)) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else if (sound.equals("default")) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else if (sound.equals("noSound")) {
            } else {
                builder.setSound(Uri.parse(sound));
            }

        notificationManager.notify(notificationID, builder.build());
	}

	private RemoteViews buildUnfoldedImageView(int icon, String title, String message, Bitmap image, String backgroundColor) {
		// Layout and view IDs are looked up by resource name at runtime. Color.parseColor accepts
		// forms such as "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on other
		// values, which nothing here catches.
		int layoutId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_image_view");
		RemoteViews views = new RemoteViews(getPackageName(), layoutId);
		if (!TextUtils.isEmpty(backgroundColor)) {
			views.setInt(Utils.getViewId(getApplicationContext(), "nm_push_custom_notification"), "setBackgroundColor",
					Color.parseColor(backgroundColor));
		}
		// Calls the time view's setTime with the current milliseconds, since custom layouts do not
		// get the standard header's timestamp.
		views.setLong(Utils.getViewId(getApplicationContext(), "nm_push_time"), "setTime", Utils.getCurrentTimeMillis());
		views.setImageViewResource(Utils.getViewId(getApplicationContext(), "nm_push_icon_image"), icon);
		views.setTextViewText(Utils.getViewId(getApplicationContext(), "nm_push_title"), Html.fromHtml(title));
		views.setTextViewText(Utils.getViewId(getApplicationContext(), "nm_push_content"), Html.fromHtml(message));
		views.setImageViewBitmap(Utils.getViewId(getApplicationContext(), "nm_push_content_image"), image);
		return views;
	}

	/**
	 * Used both as the collapsed view and as the heads-up view in both notification paths.
	 */
	private RemoteViews buildFoldedView(int icon, String title, String message, String backgroundColor) {
		int layoutId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_folded_view");
		RemoteViews views = new RemoteViews(getPackageName(), layoutId);
		if (!TextUtils.isEmpty(backgroundColor)) {
			views.setInt(Utils.getViewId(getApplicationContext(), "nm_push_custom_notification"), "setBackgroundColor",
					Color.parseColor(backgroundColor));
		}
		views.setLong(Utils.getViewId(getApplicationContext(), "nm_push_time"), "setTime", Utils.getCurrentTimeMillis());
		views.setImageViewResource(Utils.getViewId(getApplicationContext(), "nm_push_icon_image"), icon);
		views.setTextViewText(Utils.getViewId(getApplicationContext(), "nm_push_title"), Html.fromHtml(title));
		views.setTextViewText(Utils.getViewId(getApplicationContext(), "nm_push_content"), Html.fromHtml(message));
		return views;
	}

	private RemoteViews buildUnfoldedTextView(int icon, String title, String message, String backgroundColor) {
		int layoutId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");
		RemoteViews views = new RemoteViews(getPackageName(), layoutId);
		if (!TextUtils.isEmpty(backgroundColor)) {
			views.setInt(Utils.getViewId(getApplicationContext(), "nm_push_custom_notification"), "setBackgroundColor",
					Color.parseColor(backgroundColor));
		}
		views.setLong(Utils.getViewId(getApplicationContext(), "nm_push_time"), "setTime", Utils.getCurrentTimeMillis());
		views.setImageViewResource(Utils.getViewId(getApplicationContext(), "nm_push_icon_image"), icon);
		views.setTextViewText(Utils.getViewId(getApplicationContext(), "nm_push_title"), Html.fromHtml(title));
		views.setTextViewText(Utils.getViewId(getApplicationContext(), "nm_push_content"), Html.fromHtml(message));
		return views;
	}

    /**
     * When either bound is 0 the filter is off entirely, so midnight can never serve as a window
     * bound. Equal bounds, such as 5 and 5, block only that single hour.
     */
    private boolean isPopupAllowedAtCurrentHour() {
        PushImpl pushImpl = PushImpl.getInstance();
        int ignoreStartHour = pushImpl.getIgnoreStartHour();
        int ignoreEndHour = pushImpl.getIgnoreEndHour();
        if (ignoreStartHour != 0 && ignoreEndHour != 0) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            int currentHour = cal.get(Calendar.HOUR_OF_DAY);
            // Hours outside the ignore window are allowed, and both bounds are blocked;
            // e.g. start 22, end 7 allows hours 8 to 21 and blocks 22 through 7. With start 7,
            // end 22 hours 23 to 6 are allowed.
            if (ignoreStartHour <= ignoreEndHour
                    ? (currentHour < ignoreStartHour || currentHour > ignoreEndHour)
                    : (ignoreStartHour > currentHour && ignoreEndHour < currentHour)) {
                return true;
            } else {
                StringBuffer builder = new StringBuffer();
                builder.append("Set ignore time");
                builder.append("\n");
                builder.append("ignoreStartHour : ");
                builder.append(ignoreStartHour);
                builder.append("\n");
                builder.append("ignoreEndHour : ");
                builder.append(ignoreEndHour);
                builder.append("\n");
                builder.append("currentHour : ");
                builder.append(currentHour);
                builder.append("\n");
                builder.append("don't show popup");
                Log.d("ZalvovanS.Push", builder.toString());
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean isCustomizedPushEnabled() {
        // Only the exact string "true" enables custom layouts; a missing value reads as "" and
        // disables them.
        String activityCheckString = getApplicationContext().getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE).getString("customizedPush", "");
        if (!TextUtils.isEmpty(activityCheckString) &&
                (true == activityCheckString.equals("true"))) {
            return true;
        } else {
            return false;
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {

            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                Log.e(logTag, "notificationManager is null");
                return;
            }

            // The channel ID "default" must match the ID passed to each
            // NotificationCompat.Builder. Creating a channel that already exists changes at most
            // its name and description, so running this for every message keeps the user's later
            // channel settings.
            NotificationChannel channel = new NotificationChannel(
                    "default",
                    "default",
                    NotificationManager.IMPORTANCE_HIGH
            );

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.GREEN);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
    }
}
