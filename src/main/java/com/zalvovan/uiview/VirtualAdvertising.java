/*
 * Shows server-chosen web ad popups over the game's current activity and follows the step-to-step
 * navigation that the ad page sends back as deep links. A call to show(location) checks the
 * activity, memory, the enabled flag and any popup in use, then requests ad candidates and opens
 * the one with the lowest priority value as step 1; deep links carry later steps, which must stay
 * on the host of the last served page. Both paths end in the public show, which swaps the popup on
 * the UI thread, appends the language and configured parameters to the page url and, from step 2
 * on, shows a loading dialog. The singleton keeps the activity, listener, popup and loading dialog
 * between calls. Game-start logs, dismiss and setEnabled(false) cancel pending requests and close
 * the popup.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.virtualad.Rect;
import com.zalvovan.uiview.virtualad.SkuDataManager;
import com.zalvovan.uiview.virtualad.VirtualAdDataManager;
import com.zalvovan.uiview.virtualad.VirtualAdLoading;
import com.zalvovan.uiview.virtualad.VirtualAdLog;
import com.zalvovan.uiview.virtualad.VirtualAdLogData;
import com.zalvovan.uiview.virtualad.VirtualAdModalView;
import com.zalvovan.uiview.virtualad.VirtualAdModelessView;
import com.zalvovan.uiview.virtualad.VirtualAdNetwork;
import com.zalvovan.uiview.virtualad.VirtualAdPopup;
import com.zalvovan.util.Utils;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the UI view, deep link and log event plug-in callbacks; of the lifecycle callbacks,
 * only destroy and configuration change do any work.
 */
public class VirtualAdvertising implements IUIView, IDeepLink, ILogEvent {
    /**
     * Set by setLocation from the game and kept static, so it is shared process-wide.
     */
    public static int VAD_BASE;
    private static final String TAG = VirtualAdvertising.class.getName();
    private static final String VERSION = "1.1.2.4002";
    /**
     * Session url key whose value, when present, becomes the network timeout in seconds at session
     * initialization.
     */
    private static final String GMC2_VIRTUAL_AD_TIME_SEC = "virtualADTimeOutSec";

    /**
     * True only while the ad request from show(location) is in flight; cancel() sets cancelled
     * only inside that window.
     */
    private boolean cancellable = false;
    /**
     * Set by cancel() during a request; the response handler then reports failure instead of
     * showing the ad, and clears the flag.
     */
    private boolean cancelled = false;
    /**
     * Cleared by setEnabled(false); while it is false, show(location) fails at once.
     */
    private boolean enabled = true;

    /**
     * Captured at each show(location); show(Uri) and the public show rely on the activity held
     * from the last such call.
     */
    private Activity activity;
    /**
     * Listener from the last show(location); every later outcome reports to it, including outcomes
     * of deep-link steps.
     */
    private UIView.UIViewListener uiViewListener;

    /**
     * Loading dialog shown only for steps after the first; dismissed and cleared when a page loads
     * successfully.
     */
    private VirtualAdLoading virtualAdLoading;
    /**
     * The single popup currently held; the public show closes a visible one before building a new
     * one.
     */
    private VirtualAdPopup virtualAdPopup;
    // The page of the last ad the server served; a next step's page must be on its host
    private String servedFileUrl;

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization runs that only once.
     */
    private static class VirtualAdvertisingHolder {
        static final VirtualAdvertising instance = new VirtualAdvertising();
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private VirtualAdvertising() {
        Log.i(TAG, "[Plug-in Version] Virtual AD : " + VERSION);
    }

    /**
     * Stores location_base in the static VAD_BASE, replacing any earlier value.
     */
    public void setLocation(int location_base, int referenceId) {
        /**
         * Game에서 VirtualAD를 호출 할 때 location Id를 셋팅하기 위한 base state를 셋팅한다.
         */
        VAD_BASE = location_base;
    }

    /**
     * Guards run in this order: activity, memory, enabled flag, popup in interaction. Each failing
     * guard calls onFailed and returns before any network request is made.
     */
    public void show(int location, @Nullable UIView.UIViewListener listener) {
        uiViewListener = listener;

        activity = ActivityManager.getInstance().getActivity();
        if(activity == null) {
            com.zalvovan.Log.e(TAG, "activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }
        if(!isEnoughMemory()) {
            com.zalvovan.Log.w(TAG, "memory is not enough");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }
        if(!enabled) {
            com.zalvovan.Log.e(TAG, "VirtualAD is disabled");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        // A popup the user is interacting with is not replaced; the new request is refused
        // instead.
        if(virtualAdPopup != null && virtualAdPopup.hasInteraction()) {
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        final String url = SessionImpl.getInstance().getUrl("popupUrl");
        final VirtualAdNetwork.VirtualAdRequestInfos requestInfos = createVirtualAdRequestInfos(location);

        // Opens the cancel window before the request, so a game start or dismiss during the round
        // trip can drop the result.
        cancellable = true;
        VirtualAdNetwork.getVirtualAdView(url, requestInfos, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // The window closes on any response, so a cancel() after this point no longer
                // affects this request.
                cancellable = false;

                // A cancel during the request takes priority over the response, and the flag is
                // reset so the next request starts unflagged.
                if (cancelled) {
                    cancelled = false;
                    com.zalvovan.Log.d(TAG, "virtual ad cancelled");

                    if (uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                    return;
                }

                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int errorCode = json.getInt("errorCode");
                        // A nonzero errorCode is treated as a server refusal; only code 0 reaches
                        // webview selection.
                        if (errorCode != 0) {
                            String errorMessage = json.getString("errorMessage");
                            com.zalvovan.Log.w(TAG, "[ERROR] VirtualAdNetwork.getVirtualAdView");
                            com.zalvovan.Log.w(TAG, "errorCode: " + errorCode);
                            com.zalvovan.Log.w(TAG, "errorMessage: " + errorMessage);

                            if (uiViewListener != null) {
                                uiViewListener.onFailed();
                            }
                        } else {
                            JSONObject resultData = json.getJSONObject("resultData");
                            JSONArray webviews = resultData.getJSONArray("webviews");
                            JSONObject nextWebview = null;
                            int priority = Integer.MAX_VALUE;

                            // select the webview with the lowest priority value
                            for (int i = 0, length = webviews.length(); i < length; i++) {
                                JSONObject webview = webviews.getJSONObject(i);
                                int temp = webview.getInt("priority");
                                // The strict comparison keeps the first of equal priorities: for
                                // priorities 3, 1, 1 the entry at index 1 wins. An entry whose
                                // priority is Integer.MAX_VALUE can never be chosen.
                                if (priority > temp) {
                                    priority = temp;
                                    nextWebview = webview;
                                }
                            }

                            // Reached when webviews is empty or every entry has priority
                            // Integer.MAX_VALUE.
                            if (nextWebview == null) {
                                com.zalvovan.Log.i(TAG, "VirtualAdNetwork.getVirtualAdView : no data");
                                if (uiViewListener != null) {
                                    uiViewListener.onFailed();
                                }
                            } else {
                                int systemUiVisibility = 0;
                                // getSystemUiVisibility exists from API 11; below that level the
                                // popup gets 0.
                                if (Build.VERSION.SDK_INT >= 11) {
                                    systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                                }

                                String personId = resultData.getString("personId");

                                // A JSONException from the chosen entry, such as a missing
                                // fileUrl, lands in the catch below and reports failure.
                                show(nextWebview, personId, systemUiVisibility);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        if (uiViewListener != null) {
                            uiViewListener.onFailed();
                        }
                    }
                } else {
                    if (uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                }
            }
        });
    }

    /**
     * A plain close; unlike dismiss, it does not cancel a pending request.
     */
    public void close() {
        if(virtualAdPopup != null && virtualAdPopup.isShow()) {
            virtualAdPopup.close();
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Closes a visible popup when the host activity is destroyed; the loading dialog is not
     * touched here.
     */
    public void onDestroy() {
        if(virtualAdPopup != null && virtualAdPopup.isShow()) {
            virtualAdPopup.close();
        }
    }

    /**
     * Only the loading dialog is told about the change; the popup is not.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (virtualAdLoading != null && virtualAdLoading.isShowing()) {
            virtualAdLoading.onConfigurationChanged();
        }
    }

    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
    }

    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
    }

    /**
     * Reports the plug-in version once per change of the stored version, because isNewVersion
     * saves the new value in the same call that returns true.
     */
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            String pluginId = "VirtualAD";
            String pluginVersion = VERSION;
            String gKey = ConfigurationImpl.getInstance().getGameCode();

            VirtualAdLog.sendNewVersion(pluginId, pluginVersion, gKey); // 1회만 호출됨.
        }
    }

    public void onInitializedSession() {
        // A value such as "15" sets the timeout to 15 seconds; an empty or absent value keeps the
        // current one.
        String timeOutSecond = SessionImpl.getInstance().getUrl(GMC2_VIRTUAL_AD_TIME_SEC);

        if (!TextUtils.isEmpty(timeOutSecond)) {
            VirtualAdNetwork.TIME_OUT_SEC = Integer.parseInt(timeOutSecond);
        }
    }

    /**
     * Refreshes the cached SKU list for the signed-in player.
     */
    public void onSignedSession() {
        cacheSkuList();
    }

    public void onUpdatedSession(int action) {
        // Only actions 3 and 4 refresh the SKU cache; other action codes are ignored.
        if (3 == action || 4 == action) {
            cacheSkuList();
        }
    }

    /**
     * Deep links from the ad page carry the next step and are handled by show(Uri).
     */
    public void onDeepLink(Uri uri) {
        show(uri);
    }

    public void onLog(int major, int minor, Map<String, Object> args) {
        // On the game-start log, a pending ad request is dropped and a visible popup closes with
        // the game-start reason.
        if (isGameStartLog(major, minor)) {
            cancel();

            if (virtualAdPopup != null && virtualAdPopup.isShow()) {
                virtualAdPopup.closeByStartGame();
            }
        }
    }

    public static VirtualAdvertising getInstance() {
        return VirtualAdvertisingHolder.instance;
    }

    /**
     * Static entry point for closing: it first cancels the pending request and any cancellable
     * popup work, then closes a visible popup with the dismiss reason.
     */
    public static void dismiss() {
        VirtualAdvertising virtualAdvertising = VirtualAdvertising.getInstance();
        virtualAdvertising.cancel();

        if (virtualAdvertising.virtualAdPopup != null && virtualAdvertising.virtualAdPopup.isShow()) {
            virtualAdvertising.virtualAdPopup.closeByDismiss();
        }
    }

    /**
     * Dismisses before clearing the flag, so nothing shown or pending remains after the disable;
     * enabling only sets the flag.
     */
    public static void setEnabled(boolean enabled) {
        if (!enabled) {
            dismiss();
        }
        
        VirtualAdvertising.getInstance().enabled = enabled;
    }

    /**
     * Compares the stored version with VERSION and, on a mismatch, writes VERSION back. It
     * therefore returns true once, then false on later calls until VERSION changes.
     */
    boolean isNewVersion(Context context) {
        boolean result = false;
        String version = VirtualAdDataManager.getVersion(context);

        if(!version.equals(VERSION)) {
            VirtualAdDataManager.setVersion(context, VERSION);
            result = true;
        }

        return result;
    }

    /**
     * Builds a new SkuDataManager on each call and passes it the market, game code and player id
     * taken from configuration and session.
     */
    private void cacheSkuList() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String gStore = ConfigurationImpl.getInstance().getMarket();
        String gKey = ConfigurationImpl.getInstance().getGameCode();
        String playerId = SessionImpl.getInstance().getPlayerID();

        SkuDataManager skuDataManager = new SkuDataManager(context);
        skuDataManager.setSkuList(gStore, gKey, playerId);
    }

    private boolean isCancellable() {
        return cancellable;
    }

    /**
     * Has two independent parts: it flags a pending request if the window is open, and it forwards
     * the cancel to a popup that accepts one.
     */
    private void cancel() {
        if(isCancellable()) {
            cancelled = true;
        }

        if(virtualAdPopup != null && virtualAdPopup.isCancellable()) {
            virtualAdPopup.cancel();
        }
    }

    private boolean isGameStartLog(int major, int minor) {
        // Game start is the log with major 3 and minor 1.
        return 3 == major && 1 == minor;
    }

    private String createTrackingId() {
        // The 36-character UUID string loses its four hyphens and is upper-cased, giving 32 hex
        // characters; Locale.ENGLISH keeps the case mapping independent of the device language.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * First step of a served ad: a new tracking id, step 1 and zero time on the previous step
     * start the log chain that later deep links continue.
     */
    private void show(JSONObject obj, String personId, int systemUiVisibility) throws JSONException {
        String popupId = obj.getString("popupId");
        String campaignId = obj.getString("campaignId");
        String patternCode = obj.getString("patternCode");
        String trackingId = createTrackingId();
        int step = 1;
        long timeOnPrevStep = 0;
        VirtualAdLogData logData = createVirtualAdLogData(popupId, campaignId, patternCode, trackingId, personId, step, timeOnPrevStep);

        String fileUrl = obj.getString("fileUrl");
        // Recorded so that show(Uri) accepts later steps only on this page's host.
        servedFileUrl = fileUrl;

        // Missing position or size fields fall back to position 0,0 with width and height 100.
        float posX = (float) obj.optDouble("posX", 0.0f);
        float posY = (float) obj.optDouble("posY", 0.0f);
        float width = (float) obj.optDouble("width", 100.0f);
        float height = (float) obj.optDouble("height", 100.0f);
        Rect rect = new Rect(posX, posY, width, height);

        // Only the exact string Y makes the popup modal; a missing field reads as N.
        boolean isModal = obj.optString("isModal", "N").equals("Y") ? true : false;

        show(logData, fileUrl, isModal, rect, systemUiVisibility);
    }

    /**
     * Handles a later step sent as a deep link. Every field comes from query parameters, so a link
     * without step gives step 0, which the public show rejects.
     */
    private void show(Uri uri) {
        String popupId = uri.getQueryParameter("popupId");
        String campaignId = uri.getQueryParameter("campaignId");
        String patternCode = uri.getQueryParameter("patternCode");
        String trackingId = uri.getQueryParameter("trackingId");
        String personId = uri.getQueryParameter("personId");
        // Absent step and timeOnPrevStep values become 0; other values go through parseInt and
        // parseLong.
        int step = uri.getQueryParameter("step") == null ? 0 : Integer.parseInt(uri.getQueryParameter("step"));
        long timeOnPrevStep = uri.getQueryParameter("timeOnPrevStep") == null ? 0 : Long.parseLong(uri.getQueryParameter("timeOnPrevStep"));
        VirtualAdLogData logData = createVirtualAdLogData(popupId, campaignId, patternCode, trackingId, personId, step, timeOnPrevStep);

        String fileUrl = uri.getQueryParameter("fileUrl");
        if (fileUrl != null) {
            // fileUrl arrives encoded inside the link's query, so it is decoded once before the
            // host check.
            fileUrl = Uri.decode(fileUrl);
        }
        // A page on another host than the served ad's is not shown: the show fails as without a url
        if (!Utils.isSameHost(fileUrl, servedFileUrl)) {
            fileUrl = null;
        }

        // Uses the same defaults as the served path: position 0,0 and size 100 by 100 when the
        // parameters are absent.
        float posX = uri.getQueryParameter("posX") == null ? 0.0f : Float.parseFloat(uri.getQueryParameter("posX"));
        float posY = uri.getQueryParameter("posY") == null ? 0.0f : Float.parseFloat(uri.getQueryParameter("posY"));
        float width = uri.getQueryParameter("width") == null ? 100.0f : Float.parseFloat(uri.getQueryParameter("width"));
        float height = uri.getQueryParameter("height")== null ? 100.0f : Float.parseFloat(uri.getQueryParameter("height"));
        Rect rect = new Rect(posX, posY, width, height);

        boolean isModal = uri.getQueryParameter("isModal") != null && uri.getQueryParameter("isModal").equals("Y") ? true : false;

        int systemUiVisibility = 0;
        if (Build.VERSION.SDK_INT >= 11) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        }
        // An explicit systemUiVisibility in the link overrides the activity's current flags.
        systemUiVisibility = uri.getQueryParameter("systemUiVisibility") == null ? systemUiVisibility : Integer.parseInt(uri.getQueryParameter("systemUiVisibility"));

        show(logData, fileUrl, isModal, rect, systemUiVisibility);
    }

    /**
     * Common end point of both paths; the checks run on the caller's thread and the popup work
     * runs on the UI thread.
     */
    public void show(final VirtualAdLogData logData, final String url, final boolean isModal, final Rect rect, final int systemUiVisibility) {
        if (url == null){
            com.zalvovan.Log.e(TAG, "cannot show: url is null");

            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        // Step 0 marks a link without a step parameter; only steps from 1 upward are shown.
        if (logData.getStep() == 0){
            com.zalvovan.Log.e(TAG, "cannot show: step is null");

            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Only one popup exists at a time: a visible one is closed with the other-ad
                // reason before the new one is built.
                if(virtualAdPopup != null && virtualAdPopup.isShow()) {
                    virtualAdPopup.closeByOtherAD();
                    virtualAdPopup = null;
                }

                // Modal popups use a full-screen translucent theme; modeless ones are built
                // without a theme argument.
                if (isModal) {
                    int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
                    virtualAdPopup = new VirtualAdModalView(activity, theme, systemUiVisibility);
                } else {
                    virtualAdPopup = new VirtualAdModelessView(activity, systemUiVisibility);
                }

                StringBuilder strParams = new StringBuilder(url);

                // Picks the separator so the language key joins any existing query: page.html
                // becomes page.html?language=en_US, and page.html?a=1 becomes
                // page.html?a=1&language=en_US.
                if (url.contains("?")) {
                    strParams.append("&");
                } else {
                    strParams.append("?");
                }

                strParams.append(Param.KEY_LANGUAGE).append("=").append(Uri.encode(Locale.getDefault().toString()));

                // Optional session configuration that lists extra query keys in the JSON arrays
                // required and optional; their values come from getValue.
                String webViewParams = SessionImpl.getInstance().getUrl("virtualADWebViewParam");
                if (!TextUtils.isEmpty(webViewParams)) {
                    try {
                        JSONObject jsonParams = new JSONObject(webViewParams);
                        JSONArray required = jsonParams.getJSONArray("required");

                        for(int i=0; i<required.length(); i++) {
                            String key = required.getString(i);
                            String value = getValue(key);
                            // A required key with no value aborts the whole show: onFailed is
                            // called, and the popup just built is neither initialized nor opened.
                            if(TextUtils.isEmpty(value)) {
                                if (uiViewListener != null) uiViewListener.onFailed();
                                return;
                            }

                            strParams.append("&").append(Uri.encode(key)).append("=").append(Uri.encode(value));
                        }

                        // A JSONException, for example when optional is missing, is caught below;
                        // keys already appended stay in the url and the popup still opens.
                        JSONArray optional = jsonParams.getJSONArray("optional");
                        for(int i=0; i<optional.length(); i++) {
                            String key = optional.getString(i);
                            String value = getValue(key);
                            // Optional keys without a value are skipped rather than sent empty.
                            if(TextUtils.isEmpty(value)) {
                                continue;
                            }
                            strParams.append("&").append(Uri.encode(key)).append("=").append(Uri.encode(value));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The load result is posted to the main looper, so the loading dialog is only
                // touched on the main thread.
                virtualAdPopup.initialize(logData, strParams.toString(), rect, uiViewListener, new VirtualAdPopup.LoadingListener() {

                    @Override
                    public void onLoad(final boolean isSuccess) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Success removes the loading dialog; failure keeps it and
                                // switches it to its retry view.
                                if (isSuccess) {
                                    if (virtualAdLoading != null && virtualAdLoading.isShowing()) {
                                        virtualAdLoading.dismiss();
                                        virtualAdLoading = null;
                                    }
                                } else {
                                    if (virtualAdLoading != null  && virtualAdLoading.isShowing()) {
                                        virtualAdLoading.setRetryView();
                                    }
                                }
                            }
                        });
                    }
                });

                virtualAdPopup.open();

                // Step 1 opens without a loading dialog; later steps replace any visible dialog
                // with a new one for this step.
                if (logData.getStep() > 1) {
                    if (virtualAdLoading != null && virtualAdLoading.isShowing()) {
                        virtualAdLoading.dismiss();
                        virtualAdLoading = null;
                    }

                    virtualAdLoading = new VirtualAdLoading(activity, logData, url, isModal, rect, systemUiVisibility);

                    // Cancelling the loading dialog logs an implicit close with network_error,
                    // stops pending work, closes the popup and reports onClosed rather than
                    // onFailed.
                    virtualAdLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            com.zalvovan.Log.i(TAG, "Virtual AD Loading Dialog onCancel");

                            VirtualAdLog.implicitCloseVirtualAD(logData, 0, "network_error");
                            cancel();

                            if (virtualAdPopup != null) {
                                virtualAdPopup.close();
                            }

                            if (uiViewListener != null) {
                                uiViewListener.onClosed();
                            }
                        }
                    });
                    virtualAdLoading.show();
                }
            }
        });
    }

    /**
     * Builds request info without a location; the location field stays null.
     */
    private VirtualAdNetwork.VirtualAdRequestInfos createVirtualAdRequestInfos() {
        return createVirtualAdRequestInfos(null);
    }

    /**
     * Collects the game, player, market, country, language, region and world fields; the language
     * is the device's default locale string.
     */
    private VirtualAdNetwork.VirtualAdRequestInfos createVirtualAdRequestInfos(Integer location) {
        VirtualAdNetwork.VirtualAdRequestInfos requestInfos = new VirtualAdNetwork.VirtualAdRequestInfos();
        requestInfos.gameCode = ConfigurationImpl.getInstance().getGameCode();
        requestInfos.playerId = SessionImpl.getInstance().getPlayerID();
        requestInfos.market = ConfigurationImpl.getInstance().getMarket();
        requestInfos.location = location;
        requestInfos.countryCode = SessionImpl.getInstance().getCountryCode();
        requestInfos.joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        requestInfos.language = Locale.getDefault().toString();
        requestInfos.region = SessionImpl.getInstance().getRegion();
        requestInfos.worldId = SessionImpl.getInstance().getWorld();

        return requestInfos;
    }

    /**
     * Copies the arguments into a new log data object; step and timeOnPrevStep pass through
     * unchanged.
     */
    private VirtualAdLogData createVirtualAdLogData(String popupId, String campaignId, String patternCode, String trackingId, String personId, int step, long timeOnPrevStep) {
        VirtualAdLogData logData = new VirtualAdLogData();
        logData.setPopupId(popupId);
        logData.setCampaignId(campaignId);
        logData.setPatternCode(patternCode);
        logData.setTrackingId(trackingId);
        logData.setPersonId(personId);
        logData.setStep(step);
        logData.setTimeOnPrevStep(timeOnPrevStep);

        return logData;
    }

    private boolean isEnoughMemory() {
        // Holds the heap currently reserved by the runtime, in whole MB.
        long availableMemSize = Runtime.getRuntime().totalMemory()/(1024*1024);
        // The limit is 90 percent of the maximum heap in MB, truncated: a 256 MB maximum gives
        // 230.
        long maxMemSize = (long)(Runtime.getRuntime().maxMemory()/(1024*1024)*0.9f);

        // Below API 11, the native heap's allocated size is used instead.
        if (Build.VERSION.SDK_INT < 11) {
            availableMemSize = (Debug.getNativeHeapAllocatedSize()/(1024*1024));
        }

        // headroom in MB kept free for the popup
        long bitmapSize = 10;

        // Passes when usage plus 10 MB stays under the limit: 200 MB used against a 230 MB limit
        // gives 210 < 230, so true; 225 MB gives 235, so false.
        if (availableMemSize + bitmapSize < maxMemSize) {
            return true;
        }

        return false;
    }

    /**
     * Looks the key up first in the network extension cache, then in the session device info map;
     * an empty key, or no value in either place, gives an empty string, never null.
     */
    private String getValue(String key) {
        if(TextUtils.isEmpty(key)) {
            return "";
        }

        String value = NetworkExtensionCache.getInstance().get(key);
        if(TextUtils.isEmpty(value)) {
            Map<String, String> zalvovanSDeviceInfo = SessionImpl.getInstance().getZalvovanSDeviceInfo();
            value = zalvovanSDeviceInfo.get(key);
        }

        if(TextUtils.isEmpty(value)) {
            return "";
        }

        return value;
    }

  /**
   * Query keys appended to the page url.
   */
  private final static class Param {
        final static String KEY_LANGUAGE = "language";
    }
	
    }
