/*
 * Handles incoming GCM push messages. Each message passes a settings check and an advertising id
 * lookup, then a chain of guards, and is then either turned into an alarm for later delivery or
 * shown at once. Immediate pushes respect a quiet-hours window, pick a notification id from
 * worldId, pushId and notificationID, are logged with a type code, go to an optional app-defined
 * service, and become a text or downloaded-image notification, with custom RemoteViews when
 * enabled. A popupType other than "none" also starts a popup service while the screen is off.
 * Manifest meta-data and a private SharedPreferences flag switch these features on or off.
 */
package com.zalvovan.push;

import android.app.AlarmManager;
import android.app.Notification;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.AlarmWakeLock;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GcmListenerService {
    /**
     * Action put on the reserved-push broadcast intent. Because PendingIntent matching compares
     * action and component, the cancel path for reserveType "D" must build the intent with this
     * same action to find the alarm set by "C".
     */
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Meta-data key read only when pushId is missing or non-numeric. A non-empty value means the
     * host app handles pushes itself, and a notification is then posted only if the
     * KEY_CUSTOM_PUSH_NOTIFY meta-data is true.
     */
    public static final String KEY_CUSTOM_PUSH_SERVICE = "net.zalvovan.push.custom";
    public static final String KEY_CUSTOM_LOCAL_PUSH_SERVICE = "net.zalvovan.local.push.custom";
    public static final String KEY_CUSTOM_PUSH_NOTIFY = "net.zalvovan.push.custom.notify";
    public static final int NOTICE_NOTIFICATION_ID = 0;
    /**
     * Base added to the worldId hash when neither a numeric pushId nor a numeric notificationID
     * decides the id. With no worldId the hash part is 0, so the id is exactly this value.
     */
    public static final int NOTIFICATION_ID = 20140626;

    private static final String TAG = GCMIntentService.class.getCanonicalName();

    /**
     * Reassigned from getSystemService right before each notify call, in both the text and the
     * image path.
     */
    private NotificationManager mNotificationManager;

    // start Popup Activity Service
    private void startGCMPopService(final Bundle extras, String imagePushUrl) {
        // A null PowerManager leaves isForeground false, so the popup is then attempted as if the
        // screen were off.
        PowerManager pm =  (PowerManager)getSystemService(Context.POWER_SERVICE);
        boolean isForeground = false;
        if (null != pm) {
            isForeground = pm.isScreenOn();
        }

        // A lit screen skips the popup entirely. The notification posted by the caller is left as
        // the only visible result.
        if(isForeground) {
            StringBuffer errorMessage = new StringBuffer();
            errorMessage.append("ScreenOn  : ");
            errorMessage.append(pm.isScreenOn());
            errorMessage.append("\ndon't show popup");
            Log.d("ZalvovanS.Push", errorMessage.toString());
        }
        else {
            // Holds a wake lock before starting GCMPopupService so the device stays awake for the
            // popup. The intent carries every push extra, and isShowPopup=true tells it apart from
            // the notification tap intents, which send false.
            AlarmWakeLock.wakeLock(getApplicationContext());
            Intent notificationPopupIntent = new Intent(getApplicationContext(), GCMPopupService.class);
            notificationPopupIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationPopupIntent.putExtras(extras);
            notificationPopupIntent.putExtra("isShowPopup", true);  // add showPopup flag.
            startService(notificationPopupIntent);
        }
    }

    /**
     * Downloads the popup image before showing the popup and tries at most twice. The first
     * listener retries once on a nonzero result, and the retry listener does nothing on failure,
     * so two failures mean no popup. Only result 0 matters here; the bitmap itself is not used.
     */
    private void startImagePushService(final Bundle extras, final String imagePushUrl) {
        // retry downloading
        final PushNetwork.GetBitmapListener retryGetBitmapListener = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int result, Bitmap bitmap) {
                if(result == 0) {
                    startGCMPopService(extras, imagePushUrl);
                }
            }
        };

        /**
         *  try download and show popup message .
         */
        PushNetwork.GetBitmapListener getBitmapListener = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int result, Bitmap bitmap) {
                if( 0 == result) {
                    startGCMPopService(extras, imagePushUrl);
                } else {
                    PushNetwork.getBitmap(getApplicationContext(), imagePushUrl, retryGetBitmapListener);
                }
            }
        };
        PushNetwork.getBitmap(getApplicationContext(), imagePushUrl, getBitmapListener);
    }

    /**
     * The URL passed here is pushPopupImageFilePath, not the notification image. With a URL the
     * popup waits for the download; without one it starts straight away.
     */
    private void startPushService(Bundle extras, String imagePUshUrl) {
        if( !TextUtils.isEmpty(imagePUshUrl)) {
            startImagePushService(extras, imagePUshUrl);
        } else {
            startGCMPopService(extras, imagePUshUrl);
        }
    }

    /**
     * Decodes URL-encoded UTF-8 text, so "Hello%20World" and "Hello+World" both become "Hello
     * World". Any exception returns the input unchanged.
     */
    private String decodeString(String decodeString){
        String string = decodeString;
        try {
            string = URLDecoder.decode(decodeString,"UTF-8");
        } catch(Exception e) {
        }
        return string;
    }

    /**
     * Forwards the whole push bundle to a service the host app names in manifest meta-data. This
     * happens only when the app holds a permission built from its own package name, e.g.
     * com.example.app.permission.CUSTOM_PUSH_SERVICE; without it the method does nothing.
     */
    private void startUserPushService(Bundle bundle) {
        String packageName = getPackageName();
        String customPushServicePermission = packageName + ".permission.CUSTOM_PUSH_SERVICE";
        boolean isGranted = Utils.checkPermission(getApplicationContext(), customPushServicePermission);
        if(isGranted) {
            Log.d("ZalvovanS.Push", packageName + ".permission.CUSTOM_PUSH_SERVICE is granted");
            try {
                ApplicationInfo info = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(),
                        PackageManager.GET_META_DATA);
                // A failed getApplicationInfo or a missing metaData bundle both land in the catch
                // below, which only prints the stack trace and lets the push continue.
                String pushServiceClassName = info.metaData.getString("net.zalvovan.m.push.service");
                if(TextUtils.isEmpty(pushServiceClassName)) {
                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append("You are not setting meta-data\n");
                    errorMessage.append("please check your AndroidManifest.xml\n");
                    errorMessage.append("<meta-data\n");
                    errorMessage.append("android:name=\"net.zalvovan.m.push.service\"\n");
                    errorMessage.append("android:value=\"Your class name\" />\n");
                    Log.e("ZalvovanS.Push", errorMessage.toString());
                } else {
                    ComponentName componentName;
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    // The component is built in the app's own package, so the meta-data value must
                    // be a fully qualified service class declared there.
                    componentName = new ComponentName(getApplicationContext().getPackageName(), pushServiceClassName);
                    startService(intent.setComponent(componentName));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the current hour lies inside the inclusive quiet window from PushImpl. If
     * either bound is 0 the check is off, so hour 0 can't serve as a window edge.
     */
    private boolean isShowPush(){
        // ignoreTime
        PushImpl push = PushImpl.getInstance();
        int ignoreStartHour = push.getIgnoreStartHour();
        int ignoreEndHour = push.getIgnoreEndHour();

        if(ignoreStartHour != 0 && ignoreEndHour != 0){
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            int currentHour = cal.get(Calendar.HOUR_OF_DAY); // 0~23
            // When start <= end the window stays within one day: 9..18 blocks hours 9 through 18.
            // Otherwise it wraps past midnight. With start 22 and end 6, hour 23 is blocked (22 <=
            // 23) and hour 3 is blocked (6 >= 3), but hour 12 is shown because both tests fail.
            if(ignoreStartHour <= ignoreEndHour
                    ? (ignoreStartHour <= currentHour && ignoreEndHour >= currentHour)
                    : (ignoreStartHour <= currentHour || ignoreEndHour >= currentHour)) {  // now is ignoreTime then don't noti.
                StringBuffer log = new StringBuffer();
                log.append("Set ignore time");
                log.append("\nignoreStartHour : ");
                log.append(ignoreStartHour);
                log.append("\nignoreEndHour : ");
                log.append(ignoreEndHour);
                log.append("\ncurrentHour : ");
                log.append(currentHour);
                log.append("\ndon't show popup");
                Log.d("ZalvovanS.Push", log.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Logs the bundle's own toString, then each key and value on a separate line.
     */
    private void printPushLog(@NonNull Bundle extras) {
        /** print push data **/
        StringBuffer pushLog = new StringBuffer();
        pushLog.append("Push data : ");
        pushLog.append(extras.toString());

        Set<String> keys = extras.keySet();
        Iterator<String> it = keys.iterator();
        while(it.hasNext()) {
            String key = it.next();
            pushLog.append("\n");
            pushLog.append(key);
            pushLog.append(" : ");
            pushLog.append(extras.get(key));
        }
        Log.d("ZalvovanS.Push", pushLog.toString());
    }

    /**
     * True when pushId is absent or empty. That is the same case startGCMIntentService later
     * records as a notice message with pushId "0".
     */
    public boolean isInGamePush(@NonNull Bundle extras) {
        String receiveTime = extras.getString("pushId");
        return TextUtils.isEmpty(receiveTime);
    }

    /**
     * Runs after the advertising id callback. Guards come first and each stops the service: null
     * extras, any campaignData, a numeric notificationID that local settings disable, or an empty
     * alert. What passes is either scheduled or cancelled as an alarm, or shown now.
     */
    private void startGCMIntentService(@Nullable Bundle extras) {
        if(extras == null) {
            Log.e(TAG, "Can not showing notification. extras is null");
            stopSelf();
            return;
        }

        printPushLog(extras);

        // Any non-null campaignData, even an empty string, ends processing.
        if(extras.getString("campaignData") != null) {
            Log.w(TAG, "Can not showing notification. cause of columbus push");
            stopSelf();
            return;
        }

        String notificationID = extras.getString("notificationID");
        // Only a numeric notificationID is checked against local settings. A missing or
        // non-numeric one skips this gate.
        if (!TextUtils.isEmpty(notificationID) && TextUtils.isDigitsOnly(notificationID)) {
            boolean isCanUseLocalNotification = PushImpl.isCanUseLocalNotification(getApplicationContext(), Integer.valueOf(notificationID));
            if(!isCanUseLocalNotification) {
                StringBuffer log = new StringBuffer();
                log.append("Can not showing notification. cause of setting.\n");
                log.append("notificationId=");
                log.append(notificationID);
                log.append(", ");
                log.append("isUse=false");
                Log.w(TAG, log.toString());
                stopSelf();
                return;
            }
        }

        final String alert = extras.getString("alert");

        if(TextUtils.isEmpty(alert)) {
            Log.e(TAG, "alert is null or empty");
            stopSelf();
            return;
        }

        String pushId        = extras.getString("pushId");
        final String reserveType   = extras.getString("reserveType");
        final String reservedDate   = extras.getString("reservedDate");
        String title        = extras.getString("title");
        String imagePushUrl = extras.getString("pushImageFilePath");
        String popupPushImage = extras.getString("pushPopupImageFilePath");
        String popupPushEvent = extras.getString("popupType");
        String sound        = extras.getString("sound");
        String url          = extras.getString("url");
        // The segment ids stay -1 when segmentInfo is absent or unparsable, or when it lacks a
        // key, since optInt and optLong fall back to -1. They are only passed on to
        // ZalvovanLog.receivePush.
        int csId = -1;
        long hId = -1;
        long sId = -1;

        String segmentInfo = extras.getString("segmentInfo");
        if(TextUtils.isEmpty(segmentInfo) == false) {
            try {
                JSONObject jsonObject = new JSONObject(segmentInfo);
                csId = jsonObject.optInt("csId", -1);
                hId = jsonObject.optLong("hId", -1);
                sId = jsonObject.optLong("sId", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        title = decodeString(title);
        final String message = decodeString(alert);

        // soundPath is the value the notification uses. The raw sound string is kept separately
        // for the reserved-push extras.
        String soundPath = sound;
        if(!TextUtils.isEmpty(sound)) {
            String soundURL = "android.resource://"
                    + getApplicationContext().getPackageName()
                    + "/raw/";

            String[] filename = sound.split("\\.");
            soundPath = soundURL + filename[0];

            int rawId = Utils.getResourceId(getApplicationContext(), "raw", filename[0]);
            if(rawId == 0) {
                Log.w("ZalvovanS.Push", "Sound file not setting. set default.");
                soundPath = "default";
            }
        }

        // Falls back to the application name, so the notification and the reserved extras always
        // have a title.
        if(TextUtils.isEmpty(title)) {
            title = Utils.getApplicationName(getApplicationContext());
        }

        final String pushTitle = title;
        final String pushSound = sound;

        String limitLengthContent = message;
        if( limitLengthContent == null) {
            limitLengthContent = "";
        }

        // reserve push.
        if(pushId != null && reserveType != null && reservedDate != null) {
            // This becomes the RTC_WAKEUP trigger, so Utils.getTime must yield wall-clock epoch
            // milliseconds.
            long reservedTime = Utils.getTime(reservedDate);
            Intent intent = new Intent(getApplicationContext(), PushBroadcastReceiver.class);
            intent.setAction(INTENT_FROM_GCM_MESSAGE);

            // The extras carry the decoded title and alert and the raw sound name rather than
            // soundPath. The alarm delivers them to PushBroadcastReceiver.
            intent.putExtra("reservedPush", true);
            intent.putExtra("title", pushTitle);
            intent.putExtra("alert", limitLengthContent);
            intent.putExtra("sound", pushSound);
            intent.putExtra("pushImageFilePath", imagePushUrl);
            intent.putExtra("popupType", popupPushEvent);
            intent.putExtra("pushPopupImageFilePath", popupPushImage);
            intent.putExtra("url", url);

            int requestCode = 0;    // pushId is used as request code.
            try {
                // A numeric pushId becomes the request code, e.g. "1234" gives 1234. A non-numeric
                // one leaves 0, so all such reserved pushes share one PendingIntent.
                requestCode = Integer.valueOf(pushId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its
            // extras. Extras are ignored when intents are matched, so a "D" message with the same
            // pushId matches the alarm a "C" message set and cancels it.
            PendingIntent PushIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if(reserveType.equals("C")) {  // create reserve push event
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, reservedTime, PushIntent);
            } else if(reserveType.equals("D")) { // delete reserve push event
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(PushIntent);
            } else {
                Log.e("ZalvovanS.Push", "reserveType is wrong");
            }
        } else {
            // set ignore time
            if(!isShowPush()){
                stopSelf();
                return;
            }

            /**
             * set notification id.
             */
            int pushNotificationID = 0;
            // The notification id starts as the worldId's String.hashCode, or 0 without a worldId.
            String pushWorldID = extras.getString("worldId");
            if (!TextUtils.isEmpty(pushWorldID))
            {
                pushNotificationID = pushWorldID.hashCode();
            }
            /** custom push setting **/
            if( !TextUtils.isEmpty(pushId) && TextUtils.isDigitsOnly(pushId)) {
                // numeric pushId: keep notification id
            } else {
                // Reached when pushId is missing or non-numeric; a numeric pushId keeps the
                // worldId-based id and skips this check. Here, if a custom push service is
                // declared and its notify flag is false, the method returns before logging,
                // forwarding or notifying.
                String customPushService = "";
                customPushService = Utils.getMetaDataString(getApplicationContext(), KEY_CUSTOM_PUSH_SERVICE);
                boolean useNotify = false;
                useNotify = Utils.getMetaDataBoolean(getApplicationContext(), KEY_CUSTOM_PUSH_NOTIFY);

                if(!TextUtils.isEmpty(customPushService)) { // use CustomPush
                    Log.v(TAG, "customPushService : " + customPushService);
                    if(useNotify == false) {  // not use notify.
                        Log.v(TAG, "useNotify false. return");
                        return;
                    }
                }

                // A numeric notificationID replaces the id outright. Otherwise NOTIFICATION_ID is
                // added to the hash, with the usual int wrap-around when the sum exceeds
                // Integer.MAX_VALUE.
                if(!TextUtils.isEmpty(notificationID) && TextUtils.isDigitsOnly(notificationID)) {
                    pushNotificationID = Integer.valueOf(notificationID);
                } else {
                    pushNotificationID += NOTIFICATION_ID;
                } // else

            }

            // notiPush
            if( TextUtils.isEmpty(pushId)) {  // notice message
                // An empty pushId is logged as "0".
                pushId = "0";
            }

            int pushType;
            // Type codes for the receive log. A popupType other than "none" gives 1 without a
            // popup image and 2 with one; no popup gives 3 without a notification image and 4 with
            // one.
            if(!TextUtils.isEmpty(popupPushEvent) && !popupPushEvent.equals("none")){
                if(TextUtils.isEmpty(popupPushImage)){
                    pushType = 1;
                }else{
                    pushType = 2;
                }
            }else{
                if(TextUtils.isEmpty(imagePushUrl)){
                    pushType = 3;
                }else{
                    pushType = 4;
                }
            }
            ZalvovanLog.receivePush(pushId, pushType, csId, hId, sId);
            // start UserPushService
            startUserPushService(extras);

            // Order: the custom service gets the bundle first, then the notification unless the
            // manifest turns it off, then the popup. The notification uses pushImageFilePath,
            // while the popup uses pushPopupImageFilePath.
            sendNotification(extras, pushTitle, limitLengthContent,  imagePushUrl, soundPath, url, pushNotificationID);

            if(!TextUtils.isEmpty(popupPushEvent) && !popupPushEvent.equals("none")) {
                startPushService(extras, popupPushImage);
            }
        }
    }

    // expanded image view
    private RemoteViews unfoldedImageView( int appIcon, String title, String content, Bitmap icon, String backgroundColor) {

        // The layout and view ids are looked up by resource name at run time, so the host app must
        // ship these layouts. backgroundColor must be a format Color.parseColor accepts, such as
        // "#FF8800"; otherwise parseColor throws IllegalArgumentException.
        int unfoldedID = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_image_view");
        RemoteViews unfoldedView = new RemoteViews(getPackageName(), unfoldedID);

        if (!TextUtils.isEmpty(backgroundColor)) {
            int layoutID = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            unfoldedView.setInt(layoutID, "setBackgroundColor", Color.parseColor(backgroundColor));
        }

        // time
        int viewID = Utils.getViewId(getApplicationContext(), "nm_push_time");
        // RemoteViews calls setTime(long) by name on the target view, so nm_push_time must be a
        // view that has that method.
        unfoldedView.setLong(viewID, "setTime", Utils.getCurrentTimeMillis());

        // icon
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        unfoldedView.setImageViewResource(viewID, appIcon);

        // titie
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_title");
        // Title and content are parsed as HTML, so tags such as <b> render and a literal '<' has
        // to arrive escaped.
        unfoldedView.setTextViewText(viewID, Html.fromHtml(title));

        // content
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_content");
        unfoldedView.setTextViewText(viewID, Html.fromHtml(content));

        // content image
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_content_image");
        // The downloaded bitmap goes straight into the expanded view.
        unfoldedView.setImageViewBitmap(viewID, icon);

        return unfoldedView;
    }

    // expanded text view
    private RemoteViews unfoldedTextView( int appIcon, String title, String content, String backgroundColor) {

        // Same structure as the image layout, but with no content image.
        int unfoldedID = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");
        RemoteViews unfoldedView = new RemoteViews(getPackageName(), unfoldedID);

        if (!TextUtils.isEmpty(backgroundColor)) {
        	int layoutID = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
        	unfoldedView.setInt(layoutID, "setBackgroundColor", Color.parseColor(backgroundColor));
        }

        // time
        int viewID = Utils.getViewId(getApplicationContext(), "nm_push_time");
        unfoldedView.setLong(viewID, "setTime", Utils.getCurrentTimeMillis());

        // icon
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        unfoldedView.setImageViewResource(viewID, appIcon);

        // title
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_title");
        unfoldedView.setTextViewText(viewID, Html.fromHtml(title));

        // content
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_content");
        unfoldedView.setTextViewText(viewID, Html.fromHtml(content));

        return unfoldedView;
    }

    // collapsed view
    private RemoteViews foldedView( int appIcon, String title, String content, String backgroundColor ) {

        // This collapsed view is used both as the normal content view and as the heads-up view.
        int foldedID = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_folded_view");
        RemoteViews foldedView = new RemoteViews(getPackageName(), foldedID);

        if (!TextUtils.isEmpty(backgroundColor)) {
            int layoutID = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            foldedView.setInt(layoutID, "setBackgroundColor", Color.parseColor(backgroundColor));
        }

        // time
        int viewID = Utils.getViewId(getApplicationContext(), "nm_push_time");
        foldedView.setLong(viewID, "setTime", Utils.getCurrentTimeMillis());

        // icon
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        foldedView.setImageViewResource(viewID, appIcon);

        // title
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_title");
        foldedView.setTextViewText(viewID, Html.fromHtml(title));

        // content
        viewID = Utils.getViewId(getApplicationContext(), "nm_push_content");
        foldedView.setTextViewText(viewID, Html.fromHtml(content));

        return foldedView;
    }

    /**
     *  is setup customized push
     */
    private boolean getCustomizedPush() {

        boolean returnBool = false;

        // Custom layouts are enabled only by the exact string "true". A missing key reads as ""
        // and yields false.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE);
        String customizedPushString = sharedPreferences.getString("customizedPush", "");

        if (!TextUtils.isEmpty(customizedPushString) && true == customizedPushString.equals("true")) {

            returnBool = true;
        }

        return returnBool;
    }
/**
 * @param extras
 *            push data
 * @param title
 *            push title
 * @param message
 *            push message
 * @param icon
 *            image data
 */
    private void notifiyImageNotification(final Bundle extras, String title,
                              String message, Bitmap icon, String sound, int notificationID) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A tap starts GCMPopupService with isShowPopup=false and the final notification id. Using
        // notificationID as the request code with FLAG_CANCEL_CURRENT gives each id its own
        // pending intent and replaces an older one with the same id.
        Intent intent = new Intent(getApplicationContext(), GCMPopupService.class);
        intent.putExtras(extras);
	    intent.putExtra("notificationID", notificationID);
        intent.putExtra("isShowPopup", false);  // add showPopup flag.
        // notification id is used as request code
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Prefers a drawable named push_icon and falls back to the app's icon resource when it is
        // absent.
        int appIcon = Utils.getDrawableId(getApplicationContext(), "push_icon");
        if(appIcon == 0) {
            appIcon = Utils.getIconResourceID(getApplicationContext());
        }

        // isCustomized defaults to true, so the server only has to send false to opt one push out
        // of the custom layouts.
        boolean isBool = extras.getBoolean("isCustomized", true);
        String backgroundColor = extras.getString("backgroundColor");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        if (true == getCustomizedPush() && true == isBool) {

            int sdkVersion = Build.VERSION.SDK_INT;
            // Custom views are used only on API 16 through 23. Later versions get the standard
            // template with BigPictureStyle.
            if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN && sdkVersion <= 23/*M*/) { // 4.1(API 16) <= OS

                RemoteViews unfoldedView = unfoldedImageView(appIcon, title, message, icon, backgroundColor);
                RemoteViews foldedView = foldedView(appIcon, title, message, backgroundColor);
                //noinspection deprecation,ResourceType
                builder
                        .setCustomBigContentView(unfoldedView)
                        .setCustomContentView(foldedView)
                        .setCustomHeadsUpContentView(foldedView);
            }
        }
        //noinspection ResourceType
        builder
                .setSmallIcon(appIcon)
                .setContentTitle(Html.fromHtml(title))
                .setContentText(Html.fromHtml(message))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX) // 2
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon).setSummaryText(Html.fromHtml(message)));

        // setDefaults replaces the vibrate-and-lights value set above. An empty sound or "default"
        // switches to DEFAULT_ALL, adding the default sound; "noSound" keeps only vibrate and
        // lights; any other value is parsed as a URI. Unlike the text path, there is no volume
        // check here.
        if(TextUtils.isEmpty(sound)) { // default sound
            builder.setDefaults(Notification.DEFAULT_ALL);

        } else if(sound.equals("default")) { // default sound
            builder.setDefaults(Notification.DEFAULT_ALL);

        } else if(sound.equals("noSound") ) {  // no sound

        } else {
            builder.setSound(Uri.parse(sound));

        }
        // Posting with an id already in use replaces that notification.
        mNotificationManager.notify(notificationID, builder.build());
    }

    /**
     * Notification counterpart of startImagePushService, with two download attempts. If both fail,
     * no notification is shown at all.
     */
    private void sendImageNotification(final Bundle extras, final String title, final String message,  String imagePushUrl, final String sound, final int notificationID)
    {
        final PushNetwork.GetBitmapListener retryGetBitmapListener = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int result, Bitmap bitmap) {
                if (result == 0) {
                    notifiyImageNotification(extras, title, message, bitmap, sound, notificationID);
                }
            }
        };

        PushNetwork.GetBitmapListener getBitmapListener = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int result, Bitmap bitmap) {
                if (result == 0) {
                    notifiyImageNotification(extras, title, message, bitmap, sound, notificationID);
                }
                else {
                    PushNetwork.getBitmap(getApplicationContext(), imagePushUrl, retryGetBitmapListener);
                }
            }
        };
        PushNetwork.getBitmap(getApplicationContext(), imagePushUrl, getBitmapListener);
    }

    /**
     * Only the exact value "false" in this meta-data key turns notifications off. Any exception,
     * including a missing metaData bundle, counts as enabled.
     */
    private boolean isSendNotification() {
        try {
            ApplicationInfo info = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            String useNotificaitonTag = info.metaData.getString("net.zalvovan.m.push.use.notificaiton");
            if(!TextUtils.isEmpty(useNotificaitonTag) && useNotificaitonTag.equals("false")) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
/**
 * @param extras
 *            push data
 * @param title
 *            push title
 * @param message
 *            push message
 */
    private void sendNotification(final Bundle extras, String title, String message, String imagePushUrl, String sound, String url, int notificationID) {
        Log.d(TAG, "sendNotification. notificationID : " + notificationID );

        // is showNotification
        boolean showNotification = isSendNotification();
        if(!showNotification) {
            Log.d(TAG, "Use Notification : false");
            return;
        }

        // Without an image URL the text notification is built right away; with one, posting waits
        // for the asynchronous download.
        if( TextUtils.isEmpty(imagePushUrl)) {
            /** set PendingIntent **/
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(getApplicationContext(), GCMPopupService.class);
            intent.putExtras(extras);
            intent.putExtra("isShowPopup", false);
            intent.putExtra("notificationID", notificationID);

            // Same request-code scheme as the image path, so a text and an image notification with
            // one id share the same tap intent.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            int appIcon = Utils.getDrawableId(getApplicationContext(), "push_icon");
            if(appIcon == 0) {
                appIcon = Utils.getIconResourceID(getApplicationContext());
            }

            /** set Notification **/
            boolean isBool = extras.getBoolean("isCustomized", true);
            String backgroundColor = extras.getString("backgroundColor");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

            if (true == getCustomizedPush() && true == isBool) {

                int sdkVersion = Build.VERSION.SDK_INT;
                if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN && sdkVersion <= 23/*M*/) { // 4.1(API 16) <= OS

                    RemoteViews unfoldedView = unfoldedTextView(appIcon, title, message, backgroundColor);
                    RemoteViews foldedView = foldedView(appIcon, title, message, backgroundColor);
                    //noinspection deprecation,ResourceType
                    builder
                            .setCustomBigContentView(unfoldedView)
                            .setCustomContentView(foldedView)
                            .setCustomHeadsUpContentView(foldedView);
                }
            }
            //noinspection ResourceType
            builder
                    .setSmallIcon(appIcon)
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(message))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MAX) // 2
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message))
                    .setBigContentTitle(Html.fromHtml(title)));

            // Adds sound only when the notification stream volume is nonzero. At volume 0, an
            // empty or "default" sound keeps just vibrate and lights, and a custom sound URI is
            // not set.
            if(TextUtils.isEmpty(sound)) { // default sound
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if(currentVolume != 0) {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }

            } else if(sound.equals("default")) { // default sound
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if(currentVolume != 0) {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }

            } else if(sound.equals("noSound") ) {  // no sound

            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if(currentVolume != 0) {
                    builder.setSound(Uri.parse(sound));
                }
            }
            // Posted under the id chosen in startGCMIntentService, so pushes with the same worldId
            // and no numeric notificationID replace each other.
            mNotificationManager.notify(notificationID, builder.build());
        }
        else {
            sendImageNotification(extras, title, message, imagePushUrl, sound, notificationID);
        }
    }

 
    /** * GCM message receive 
     *                                             
     * @param from 
     *            sender id.
     * @param bundle 
     *            push data.
     */
    @Override
    public void onMessageReceived(String from, final Bundle bundle) {

        // Final alias so the advertising id callback below can reach the bundle.
        final Bundle data = bundle;
        
        // set ApplicationContext
        ActivityManager.getInstance().setApplicationContext(this.getApplicationContext());
        Log.d("ZalvovanS.Push", "Push received");

        // check isCanUseNotification
        boolean isCanUsePush = PushImpl.isCanUseNotification(getApplicationContext());

        // When PushImpl reports notifications disabled, the message is only logged and nothing
        // else runs.
        if(!isCanUsePush) {
            Log.d("ZalvovanS.Push", "Can not excute setLocalNotification. cause of setting. notificationId=" + NOTICE_NOTIFICATION_ID +", isUse=false");
        } else {

            // Processing waits for the advertising id lookup. The id itself is not used, and
            // startGCMIntentService runs on whatever thread Utils calls back on.
            Utils.getAdvertisingId(getApplicationContext(), new Utils.AdvertisingIdCallback() {
                @Override
                public void onReceived(String id) {

                    startGCMIntentService(data);
                }
            });
        }
    }
}
