/*
 * Shows a full-screen notice web dialog through a single shared instance that serves as both a UI
 * plugin and a message endpoint for other kits. For the intro location, showNotice first applies
 * several gates: a per-player skip counter, a once-per-day suppression date, and a notice count
 * that is either cached at sign-in or fetched on demand. Before the dialog opens,
 * requestLastSequence asks the "notification" kit for service data keys. The reply comes back
 * through onReceived, which stores the keys and opens the dialog with the configuration and
 * listener saved when the request was made. The keys are appended to the list URL; on dismissal
 * they are reported back as read and cleared once that report succeeds.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.uiview.notice.NoticeDataManager;
import com.zalvovan.uiview.notice.NoticeDialog;
import com.zalvovan.uiview.notice.NoticeLog;
import com.zalvovan.uiview.notice.NoticeNetwork;
import com.zalvovan.util.CookieHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice implements IUIView, ITransfer {

    public static final String NOTIFICATION_NAME = "notice";
    /**
     * Mutable statics assigned by setLocation. Until it runs both are 0, so a show call with
     * location 0 takes the intro path in showNotice.
     */
    public static int INTRO;
    public static int INGAME;

    private static final String VERSION = "1.2.0.4100";
    private static final int LOC_NOTICE_INTRO = 0;
    private static final int LOC_NOTICE_INGAME = 1;
    private static String TAG = Notice.class.getName();
    private NoticeViewConfiguration configuration;
    /**
     * Set when a show request gets past the re-entry check. Each early exit in showNotice clears
     * it, but the dialog path leaves it set; setIsCalledNotice lets other code reset it.
     */
    private volatile boolean isCalledNotice = false;
    private NoticeDialog noticeDialog;

    /**
     * Cache filled by the count request in onSignedSession and reset in onInitializedSession.
     * rtnCode -99 is the value used when no reply was parsed, and isInit tells showNotice whether
     * the cache can be used.
     */
    int totalCount;
    int rtnCode;
    boolean isInit = false;

    private String KIT_NAME = "notice";

    /**
     * Request codes attached to outgoing Transfer messages; the parse methods drop replies whose
     * requestCode does not match.
     */
    private final int LAST_SEQUENCE = 20161219;
    private final int READ_NOTIFICATION = 20161220;

    private final String NOTIFICATION_READ = "notification/read";
    private final String NOTIFICATION_SERVICE_DATA_KEY_DETAILS = "notification/serviceDataKey/details";
    private final String SERVICE_DATA_KEYS = "serviceDataKeys";
    /**
     * Keys from the last successful details reply. They are read by setNewSequences and
     * requestReadNotification, and nulled after a successful read reply.
     */
    private ArrayList<String> serviceDataKeyList;
    /**
     * Held between requestLastSequence and the asynchronous reply, because onReceived gets only
     * the message and has no other way back to the caller's configuration and listener.
     */
    private NoticeViewConfiguration savedNoticeViewConfiguration;
    private UIView.UIViewListener savedUiViewListener;

    private Notice() {
        android.util.Log.i(TAG, "[Plug-in Version] Notice : " + VERSION);
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization runs the constructor once.
     */
    private static class NoticeHolder {
        static final Notice instance = new Notice();
    }

    public static Notice getInstance() {
        return NoticeHolder.instance;
    }

    @Override
    public void setLocation(int startIndex, int type) {
        // Example: startIndex 10 gives INTRO 10 and INGAME 11, so callers pass these offset values
        // to show.
        INTRO = LOC_NOTICE_INTRO + startIndex;
        INGAME = LOC_NOTICE_INGAME + startIndex;
        Log.i(TAG, "Notice Intro: " + INTRO);
        Log.i(TAG, "Notice InGame: " + INGAME);
    }

    @Override
    public void show(final int location, final UIView.UIViewListener listener) {
        // A default configuration is built lazily, so setViewConfiguration must be called before
        // show to take effect.
        if (null == configuration)
            configuration = new NoticeViewConfiguration.Builder().build();
        // false marks a direct caller request, so the re-entry check on isCalledNotice applies.
        showNotice(location, configuration, listener, false);
    }

    public static void setViewConfiguration(NoticeViewConfiguration configuration) {
        Notice.getInstance().configuration = configuration;
    }

    @Override
    public void close() {
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Lifecycle events are forwarded only while the dialog is visible.
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.onResume();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // Dismisses on destroy whether or not the dialog is showing, as long as one was ever
        // created.
        if (null != noticeDialog)
            noticeDialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // isNewVersion also stores the current version, so the log is sent once per change of the
        // stored value.
        if (isNewVersion(context)) {
            String useKit = "Notice";
            String useVersion = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            NoticeLog.sendNewVersion(useKit, useVersion, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
        // Runs on each session initialization. It discards the cached count so showNotice fetches
        // it itself until onSignedSession's request succeeds again.
        isInit = false;
        totalCount = 0;
        rtnCode = -99;
    }

    @Override
    public void onSignedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Each sign-in raises the stored counter by one. The intro notice appears only once the
        // counter exceeds the server's skipCount.
        long skipCount = NoticeDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
        skipCount++;
        NoticeDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), skipCount);
        requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, final String response) {
                // On failure or a JSON error isInit stays false, which makes showNotice request
                // the count itself.
                if (true == result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        totalCount = jsonObject.optInt("totalCount");
                        rtnCode = jsonObject.optInt("rtnCode", -99);
                        isInit = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onUpdatedSession(int action) {
        // For actions 3 and 4 the counter is pushed past the threshold so the next intro is not
        // skipped. Example: skipCount 3 and stored 1 give 4, which exceeds 3; stored 7 becomes 8.
        if ((4 == action) || (3 == action)) {
            String tempSkipCount = SessionImpl.getInstance().getUrl("skipCount");
            // Falls back to 3 when the value is missing, unparsable or negative. On a
            // NumberFormatException skipCount keeps the 3 it already holds.
            int skipCount = 3;
            if (!TextUtils.isEmpty(tempSkipCount)) {
                try {
                    skipCount = Integer.parseInt(tempSkipCount);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (skipCount < 0) {
                    skipCount = 3;
                }
            }
            Context context = ActivityManager.getInstance().getApplicationContext();
            long tempCount = NoticeDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
            if (tempCount <= skipCount) {
                tempCount = skipCount + 1;
            } else {
                tempCount += 1;
            }
            NoticeDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), tempCount);
        }
    }

    public void setIsCalledNotice(boolean calledNotice) {
        this.isCalledNotice = calledNotice;
    }

    boolean isNewVersion(Context context) {
        String ver = NoticeDataManager.getVersion(context);
        String version = VERSION;
        // Returns true only on the first call after the stored version differs, because the new
        // value is written back at once.
        if (!ver.equals(version)) {
            NoticeDataManager.setVersion(context, version);
            return true;
        }
        return false;
    }

    /**
     * Entry point for both direct calls (isRequestAtQueue false) and replays from the session
     * queue (true), which re-enter here after initialization.
     */
    private void showNotice(final int noticeLocation, final NoticeViewConfiguration configuration,
                            final UIView.UIViewListener uiViewListener, final boolean isRequestAtQueue) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        SessionStatus sessionStatus = sessionImpl.getStatus();
        final Activity activity = ActivityManager.getInstance().getActivity();
        // A replayed request whose session is still below INITIALIZED reports failure instead of
        // queueing again.
        if (true == isRequestAtQueue && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != uiViewListener) {
                        uiViewListener.onFailed();
                    }
                }
            });
            isCalledNotice = false;
        } else if (false == isRequestAtQueue && true == isCalledNotice) {
            Log.e(TAG, "Already API called : showNotice");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != uiViewListener) {
                        uiViewListener.onFailed();
                    }
                }
            });
            isCalledNotice = false;
        } else {
            // Queued replays pass isRequestAtQueue true, so the flag set here does not reject
            // them.
            isCalledNotice = true;
            if (SessionStatus.NONE == sessionStatus) {
                Log.d(TAG, "session not initialized. waiting...");
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        showNotice(noticeLocation, configuration, uiViewListener, true);
                    }
                };
                // Queues a replay and starts initialization. The INITIALIZING branch below only
                // queues, since initialization is already under way there.
                sessionImpl.getQueue().add(run);
                sessionImpl.initialize();
                return;
            }

            if (SessionStatus.INITIALIZING == sessionStatus) {
                Log.d(TAG, "session initialing.. waiting...");
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        showNotice(noticeLocation, configuration, uiViewListener, true);
                    }
                };
                sessionImpl.getQueue().add(run);
                return;
            }

            // Only the intro location goes through the skip, daily and count gates; any other
            // location goes straight to requestLastSequence.
            if (INTRO == noticeLocation) {
                String tempSkipCount = SessionImpl.getInstance().getUrl("skipCount");
                int skipCount = 3;
                if (!TextUtils.isEmpty(tempSkipCount)) {
                    try {
                        skipCount = Integer.parseInt(tempSkipCount);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (skipCount < 0) {
                        skipCount = 3;
                    }
                }
                Context context = ActivityManager.getInstance().getApplicationContext();
                long tempCount = NoticeDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
                // Example: skipCount 3 with stored count 2 skips and reports onClosed; stored
                // count 4 continues to the daily check.
                if (tempCount <= skipCount) {
                    Log.i(TAG, "skipped Notice. (" + tempCount + ")");
                    if (null != uiViewListener)
                        uiViewListener.onClosed();
                    isCalledNotice = false;
                } else {
                    String noticeUrl = sessionImpl.getUrl("noticeUrl");
                    // If the date stored for this notice URL equals today's date in the same
                    // yyyyMMdd format, the notice is suppressed for the rest of the day.
                    String date = NoticeDataManager.loadTransactions(activity.getApplicationContext(), noticeUrl);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    Date d = new Date();
                    String currentTime = sdf.format(d);
                    if (date.equals(currentTime)) {
                        Log.i(TAG, "Not Show Today");
                        if (null != uiViewListener)
                            uiViewListener.onClosed();
                        isCalledNotice = false;
                    } else {
                        if (isInit) {
                            // Any rtnCode other than 0 or -1 counts as failure, including the -99
                            // default. A zero totalCount closes with nothing to show.
                            if (0 != rtnCode && -1 != rtnCode) {
                                if (null != uiViewListener)
                                    uiViewListener.onFailed();
                                isCalledNotice = false;
                            } else {
                                if (0 == totalCount) {
                                    if (null != uiViewListener)
                                        uiViewListener.onClosed();
                                    isCalledNotice = false;
                                } else {
                                    requestLastSequence(configuration, uiViewListener);
                                }
                            }
                        } else {
                            // Cache not ready: the count is fetched now. The locals shadow the
                            // fields, so this result is used once and not cached.
                            requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
                                @Override
                                public void onReceive(final Result result, final String response) {
                                    if (true == result.isSuccess()) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            int totalCount = jsonObject.optInt("totalCount");
                                            int rtnCode = jsonObject.optInt("rtnCode", -99);

                                            if (0 != rtnCode && -1 != rtnCode) {
                                                if (null != uiViewListener)
                                                    uiViewListener.onFailed();
                                                isCalledNotice = false;
                                            } else {
                                                if (0 == totalCount) {
                                                    if (null != uiViewListener)
                                                        uiViewListener.onClosed();
                                                    isCalledNotice = false;
                                                } else {
                                                    requestLastSequence(configuration, uiViewListener);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            if (uiViewListener != null)
                                                uiViewListener.onFailed();
                                            isCalledNotice = false;
                                        }
                                    } else {
                                        Log.w(TAG, "Fail to get notice count : " + result.getMessage());
                                        if (uiViewListener != null)
                                            uiViewListener.onFailed();
                                        isCalledNotice = false;
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                requestLastSequence(configuration, uiViewListener);
            }
        }
    }

    /**
     * Appends the keys as a newSeqs query. Example: ".../list" with keys [a, b] becomes
     * ".../list?newSeqs=a,b". With keys [a, "", b] the comma is written before the emptiness test,
     * giving "a,,b". The URL is returned unchanged when it has no host or the list is null or
     * empty.
     */
    private String setNewSequences(String url) {
        if (!TextUtils.isEmpty(url)) {
            String newUrl = url;
            Uri parse = Uri.parse(newUrl);
            String host = parse.getHost();
            if (!TextUtils.isEmpty(host) && serviceDataKeyList != null && serviceDataKeyList.size() != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(newUrl).append("?newSeqs=");

                boolean vBar = false;
                for (String serviceDataKey : serviceDataKeyList) {
                    if (vBar) sb.append(",");
                    if (!TextUtils.isEmpty(serviceDataKey)) {
                        sb.append(serviceDataKey);
                        vBar = true;
                    }
                }
                url = sb.toString();
            }
        }


        return url;
    }


    /**
     * Builds noticeUrl/gameCode/list, adds the sequences, and creates and shows the dialog on the
     * UI thread. This replaces the noticeDialog field that close and the lifecycle methods act on.
     */
    private void showNotice(final NoticeViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();
        String noticeUrl = sessionImpl.getUrl("noticeUrl");
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String url = noticeUrl + "/" + gameCode + "/list";
        url = setNewSequences(url);
        Log.v(TAG, "url :" + url);
        final String url2 = url;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
                String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");
                // The current orientation is captured before it may be switched to sensor, so the
                // dismiss listener can restore it.
                int orientation = activity.getRequestedOrientation();
                if (configuration.isUseRotation())
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                noticeDialog = new NoticeDialog(activity, theme, url2, gameInfoUrl, configuration, uiViewListener);
                // Promotion and common cookies are set on the activity before show().
                Map<String, String> map = SessionImpl.getInstance().getCookieForPromotionView();
                CookieHelper.setZalvovanCookies(activity, map);
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookies);
                noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // On dismiss, the received keys are reported as read first, then
                        // orientation is restored and the listener told. The saved fields are
                        // cleared only when a listener exists.
                        requestReadNotification();
                        if (configuration.isUseRotation())
                            activity.setRequestedOrientation(orientation);
                        if (uiViewListener != null) {
                            uiViewListener.onClosed();
                            savedUiViewListener = null;
                            savedNoticeViewConfiguration = null;
                        }
                    }
                });
                noticeDialog.show();
            }
        });
    }

    /**
     * The count request is built from the session's webviewUrl plus the configured game and market
     * codes; the reply goes to the given listener.
     */
    private void requestNoticeCount(HttpAsyncTask.HttpAsyncTaskListener listener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final String webViewUrl = sessionImpl.getUrl("webviewUrl");
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String marketCode = com.zalvovan.Configuration.getMarket();
        NoticeNetwork.getNoticeCount(webViewUrl, gameCode, marketCode, listener);
    }

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    /**
     * Checks the message step by step and drops it if sender, receiver or action is empty, or if
     * the receiver does not match KIT_NAME ignoring case. It then dispatches on the action.
     */
    @Override
    public void onReceived(Transfer.TransferMessage message) {
        Log.v(TAG, "onReceived : " + message);

        if (null == message) {
            Log.e(TAG, "message is null");
            return;
        }

        String sender = message.sender;
        if (TextUtils.isEmpty(sender)) {
            Log.e(TAG, "sender is null or empty");
            return;
        }

        String receiver = message.receiver;
        if (TextUtils.isEmpty(receiver)) {
            Log.e(TAG, "receiver is null or empty");
            return;
        }

        if (false == receiver.equalsIgnoreCase(KIT_NAME)) {
            Log.e(TAG, "receiver is not " + KIT_NAME);
            return;
        }

        String action = message.action;
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "action is null or empty");
            return;
        }

        switch (action) {
            case NOTIFICATION_SERVICE_DATA_KEY_DETAILS:
                Log.v(TAG, "notification/serviceDataKey/details");
                parseNotificationServiceDataKeyDetails(message);
                break;

            case NOTIFICATION_READ:
                Log.v(TAG, "notification/read");
                parseNewNotificationRead(message);
                break;

            default:
                Log.e(TAG, "not impl");
                break;
        }
    }

    /**
     * Only a LAST_SEQUENCE reply with resultCode 0 and result data opens the dialog. Any other
     * reply returns early without opening it or calling the saved listener.
     */
    private void parseNotificationServiceDataKeyDetails(Transfer.TransferMessage message) {
        if (null == message) {
            Log.e(TAG, "message is null");
            return;
        }

        int requestCode = message.requestCode;
        if (LAST_SEQUENCE != requestCode) {
            Log.e(TAG, "requestCode not match");
            return;
        }

        int resultCode = message.resultCode;
        if (0 != resultCode) {
            Log.e(TAG, "result is not success " + resultCode);
            return;
        }

        Bundle extraData = message.resultData;
        if (null == extraData) {
            Log.e(TAG, "extraData is null");
            return;
        }

        // Bundle.getStringArrayList returns null when the key is absent; setNewSequences then
        // leaves the URL unchanged.
        serviceDataKeyList = extraData.getStringArrayList(SERVICE_DATA_KEYS);
        Log.d(TAG, "serviceDataKeyList : " + serviceDataKeyList);
        showNotice(savedNoticeViewConfiguration, savedUiViewListener);
    }


    private void parseNewNotificationRead(Transfer.TransferMessage message) {
        if (null == message) {
            Log.e(TAG, "message is null");
            return;
        }

        int requestCode = message.requestCode;
        if (READ_NOTIFICATION != requestCode) {
            Log.e(TAG, "requestCode not match");
            return;
        }

        int resultCode = message.resultCode;
        if (0 != resultCode) {
            Log.e(TAG, "result is not success " + resultCode);
            return;
        }

        // Clearing the keys after a confirmed read means the next dismissal has nothing to report
        // unless new keys arrive.
        serviceDataKeyList = null;
        Log.d(TAG, "success read");
    }

    private void requestLastSequence(NoticeViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        // Saved before sending so the reply handler can open the dialog with them whenever the
        // answer arrives.
        savedNoticeViewConfiguration = configuration;
        savedUiViewListener = uiViewListener;

        String sender = KIT_NAME;
        Transfer.TransferMessage sendTransferMessage = new Transfer.TransferMessage();
        sendTransferMessage.sender = sender;
        sendTransferMessage.receiver = "notification";
        sendTransferMessage.action = NOTIFICATION_SERVICE_DATA_KEY_DETAILS;
        sendTransferMessage.requestCode = LAST_SEQUENCE;

        Bundle bundle = new Bundle();
        bundle.putString("serviceCode", KIT_NAME);
        sendTransferMessage.requestParams = bundle;

        int resultCode = Transfer.send(sendTransferMessage);

        // 0 means the request was delivered, and the dialog opens from the reply. Codes 1 to 3 log
        // the missing kit, and any nonzero code opens the dialog at once without sequences.
        switch (resultCode) {
            case 0:
                // the notice is shown once the notification kit answers
                break;
            case 1:
            case 2:
            case 3:
                Log.w(TAG, "notificationKit not exist");
                // falls through: show the notice without new sequences
            default:
                showNotice(configuration, uiViewListener);
                break;
        }
    }

    private void requestReadNotification() {
        // There is nothing to report when no keys were received or the list is already cleared.
        if (null == serviceDataKeyList || 0 == serviceDataKeyList.size()) {
            Log.v(TAG, "serviceDataKeyList is null or empty");
            return;
        }

        String sender = KIT_NAME;
        Transfer.TransferMessage sendTransferMessage = new Transfer.TransferMessage();
        sendTransferMessage.sender = sender;
        sendTransferMessage.receiver = "notification";
        sendTransferMessage.action = NOTIFICATION_READ;
        sendTransferMessage.requestCode = READ_NOTIFICATION;

        Bundle bundle = new Bundle();
        bundle.putString("serviceCode", KIT_NAME);
        bundle.putStringArrayList(SERVICE_DATA_KEYS, serviceDataKeyList);
        sendTransferMessage.requestParams = bundle;

        // The send result is ignored; the keys are cleared only when a successful
        // READ_NOTIFICATION reply reaches parseNewNotificationRead.
        Transfer.send(sendTransferMessage);
    }
}
