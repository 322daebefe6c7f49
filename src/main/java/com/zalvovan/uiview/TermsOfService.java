/*
 * Decides whether to show terms-of-service, location-information agreement, COPPA age and
 * parental-consent, and purchase-limit screens for the current player, and answers deep links and
 * action queries about the same state. show sends the numeric location assigned by setLocation to
 * one flow. The terms and COPPA flows wait on the session queue until the session is initialized,
 * using waiting flags to turn away overlapping calls. Each flow combines settings read through
 * SessionImpl.getUrl, per-player values kept by TosDataManager and TosNetwork requests, and
 * reports back through a UIViewListener. Results of execute actions go to the single registered
 * TermsOfServiceListener, posted on the main-thread handler.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.tos.BuyLimitDialog;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TermsOfServiceKrDialog;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosDeepLinkManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.util.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsOfService implements IUIView, IDeepLink {
    /**
     * Compared with the version stored by TosDataManager in sendVersionIfChanged, so the
     * new-version report is sent once after the value changes, not on every sign-in.
     */
    public static final String VERSION = "2.2.4.4405.4";
    static final String TAG = TermsOfService.class.getName();
    /**
     * These four ids stay 0 until setLocation runs. Before that, every location show receives is
     * compared against 0, and a location of 0 matches TERMS_OF_SERVICE first because that branch
     * is tested first.
     */
    public static int TERMS_OF_SERVICE;
    public static int LOCATION_INFO;
    public static int COPPA;
    public static int BUY_LIMIT;
    public static String ERROR_TITLE = "Examplesoft";
    /**
     * Starts true and is set false by reportPlatformLog the first time its reflective call fails.
     * The callers that test it then stop sending platform logs for the rest of the process. Being
     * volatile makes that write visible to every thread that reads it.
     */
    static volatile boolean crashReportEnabled = true;

    /**
     * Uses the holder-class idiom: the instance is built when SingletonHolder is first touched,
     * and JVM class initialization guarantees a single construction even with concurrent first
     * calls.
     */
    public static TermsOfService getInstance() {
        return TermsOfService.SingletonHolder.instance;
    }

    /**
     * Stores the age under the current player id and returns whatever TosDataManager reports for
     * the write. The COPPA_STATUS.CHILD_AND_NOT_CONFIRM branch of handleCoppaStatus reads the
     * value back through getCoppaAge.
     */
    boolean saveCoppaAge(int age) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.setCoppaAge(context, playerId, age);
    }

    /**
     * Falls back to a built-in base address when the session has no coppaUrl value or it is empty.
     * The result is the base for both the status request and the parental-email page.
     */
    private String getCoppaUrl() {
        SessionImpl session = SessionImpl.getInstance();
        String url = session.getUrl("coppaUrl");
        if (TextUtils.isEmpty(url)) {
            url = "https://regulations.example";
        }
        return url;
    }

    /**
     * Same fallback rule for the purchase-limit service. The result is the base for
     * requestBuyLimitLevel and for the page that showBuyLimitDialog opens.
     */
    private String getBuyLimitUrl() {
        SessionImpl session = SessionImpl.getInstance();
        String url = session.getUrl("buyLimitUrl");
        if (TextUtils.isEmpty(url)) {
            url = "https://regulations.example";
        }
        return url;
    }

    private int getCoppaAge() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.getCoppaAge(context, playerId);
    }

    /**
     * Returns the stored COPPA_STATUS value for the current player. handleCoppaStatus switches on
     * it, and dispatchAction returns it for GET_COPPA_STATUS without asking the server.
     */
    int getCoppaStatus() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.getCoppaStatus(context, playerId);
    }

    boolean saveCoppaStatus(int coppaStatus) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.setCoppaStatus(context, playerId, coppaStatus);
    }

    /**
     * Non-null from the moment a purchase-limit dialog is built until its dismiss listener clears
     * it. showBuyLimitDialog checks it to refuse a second dialog, and the lifecycle methods use it
     * to forward resume, pause and configuration calls.
     */
    private BuyLimitDialog buyLimitDialog;
    ChildrenPrivacyProtectionEmail childrenPrivacyProtectionEmail;
    TermsOfServiceKrDialog termsOfServiceKrDialog;
    ChildrenPrivacyProtectionAge childrenPrivacyProtectionAge;
    /**
     * True while a COPPA show call is parked on the session queue. A second non-retry call that
     * arrives during that time fails, and it also resets the flag.
     */
    private boolean waitingForSession = false;
    /**
     * The same guard for showTermsOfServiceDialog. The terms location and the location-information
     * location share this one flag.
     */
    boolean waitingForLocationSession = false;
    TermsOfServiceDialog termsOfServiceDialog = null;
    /**
     * Bound to the main looper, so dialogs are built and listener callbacks run on the UI thread
     * even when the work was triggered from a network callback or another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only one listener. Each successful registration replaces the previous one, and
     * notifyListener reads the field again at delivery time.
     */
    TermsOfServiceListener termsOfServiceListener;

    private TermsOfService() {
        android.util.Log.i(TAG, "[Plug-in Version] Terms of Service : " + VERSION);
    }

    /**
     * Reads the coppaCountries setting as a JSON object keyed by country code and returns the
     * number stored under the session country. For example, {"US":13} with country US gives 13. An
     * empty setting gives 16. A missing key, a non-numeric value or malformed JSON throws inside
     * the try, is reported, and also gives 16.
     */
    final int getCoppaAgeLimit() {
        SessionImpl session = SessionImpl.getInstance();
        String jsonString = session.getUrl("coppaCountries");
        if (TextUtils.isEmpty(jsonString))
            return 16;

        try {
            JSONObject json = new JSONObject(jsonString);
            String countryCode = SessionImpl.getInstance().getCountryCode();
            return json.getInt(countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
            reportHandledException(e);
        }

        return 16;
    }

    /**
     * Only a case-insensitive "true" enables the feature. Null, empty, "false" and any other text
     * all return false, so an unexpected value leaves COPPA off.
     */
    boolean isCoppaEnabled() {
        SessionImpl session = SessionImpl.getInstance();

        String useCoppa = session.getUrl("useCoppa");
        Log.v(TAG, "useCoppa : " + useCoppa);

        if (TextUtils.isEmpty(useCoppa))
            return false;

        if (useCoppa.equalsIgnoreCase("true")) {
            return true;
        } else if (useCoppa.equalsIgnoreCase("false")) {
            return false;
        }

        return false;
    }

    /**
     * Uses the same coppaCountries object as getCoppaAgeLimit, but only checks whether the session
     * country is a key in it. This keeps the two methods consistent about which countries count.
     * Malformed JSON is reported and counts as not a target.
     */
    boolean isCoppaCountry() {
        SessionImpl session = SessionImpl.getInstance();
        String countryCodeJson = session.getUrl("coppaCountries");
        Log.v(TAG, "coppaCountries : " + countryCodeJson);

        if (TextUtils.isEmpty(countryCodeJson))
            return false;

        try {
            JSONObject json = new JSONObject(countryCodeJson);
            String country = session.getCountryCode();
            return json.has(country);
        } catch (JSONException e) {
            e.printStackTrace();
            reportHandledException(e);
        }

        return false;
    }

    /**
     * Same true/false parsing rule as isCoppaEnabled, applied to the useBuyLimit setting.
     * checkBuyLimitLevel, the isshow deep link and the show deep link all check this before
     * anything else.
     */
    boolean isBuyLimitEnabled() {
        SessionImpl session = SessionImpl.getInstance();

        String useBuyLimit = session.getUrl("useBuyLimit");
        Log.d(TAG, "useBuyLimit : " + useBuyLimit);

        if (TextUtils.isEmpty(useBuyLimit))
            return false;

        if (useBuyLimit.equalsIgnoreCase("true")) {
            return true;
        } else if (useBuyLimit.equalsIgnoreCase("false")) {
            return false;
        }

        return false;
    }

    /**
     * buyLimitCountries is a comma-separated list compared entry by entry with exact string
     * equality against the joined country code. Entries are not trimmed, so in "KR, JP" the second
     * entry is " JP" and does not match "JP". This uses the joined country, not the session
     * country used by the COPPA checks.
     */
    boolean isBuyLimitTargetCountry() {
        SessionImpl session = SessionImpl.getInstance();
        String countryCodeString = session.getUrl("buyLimitCountries");
        if (TextUtils.isEmpty(countryCodeString))
            return false;

        String countryCode = SessionImpl.getInstance().getJoinedCountryCode();
        String[] countryCodes = countryCodeString.split(",");
        return Arrays.asList(countryCodes).contains(countryCode);
    }

    /**
     * Same true/false rule. When true, showTermsOfServiceDialog counts a KR player as agreed only
     * once the location-information agreement is also stored.
     */
    private boolean isLbsIntegrated() {
        SessionImpl session = SessionImpl.getInstance();
        String integrateLBS = session.getUrl("integrateLBS");
        Log.v(TAG, "integrateLBS : " + integrateLBS);

        if (TextUtils.isEmpty(integrateLBS))
            return false;

        if (integrateLBS.equalsIgnoreCase("true")) {
            return true;
        } else if (integrateLBS.equalsIgnoreCase("false")) {
            return false;
        }

        return false;
    }


    /**
     * Returns false when nothing was registered, which lets the public remove call report whether
     * anything was removed.
     */
    private boolean clearTermsOfServiceListener() {
        if (termsOfServiceListener == null)
            return false;
        termsOfServiceListener = null;

        Log.v(TAG, "TermsOfServiceListener removed");
        return true;
    }


    /**
     * Rejects null, so clearing the listener must go through clearTermsOfServiceListener rather
     * than registering null.
     */
    private boolean registerListener(TermsOfServiceListener listener) {
        if (listener == null)
            return false;

        this.termsOfServiceListener = listener;

        Log.v(TAG, "TermsOfServiceListener was set : " + this.termsOfServiceListener);
        return true;
    }

    /**
     * Drops the result at once when no listener is registered. Otherwise it posts delivery to the
     * main thread and reads the field again there, so a listener removed before the post runs
     * receives nothing. The map is passed through as it is.
     */
    void notifyListener(final int action, final Map<String, Object> map) {
        if (this.termsOfServiceListener == null) {
            Log.v(TAG, "'termsOfServiceListener' is null");
            return;
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                String mapStr = "action : " + action + ", map " + String.valueOf(map);
                Log.d(TAG, "onReceived_callback " + mapStr);
                Log.APICallback("void TermsOfService.TermsOfServiceListener.onReceived()", mapStr);
                TermsOfServiceListener currentListener = termsOfServiceListener;
                if (currentListener != null) {
                    currentListener.onReceived(action, map);
                }
            }
        });
    }

    /**
     * Only starts work and returns a code: 1 when a request was posted, -1 when BUY_LIMIT_LEVEL is
     * asked for without a game token, -999 for any other action. The actual value reaches the
     * caller later through notifyListener.
     */
    private int dispatchAction(int action, Map<String, Object> map) {
        if (action == Action.BUY_LIMIT_LEVEL) {
            final String gameToken = SessionImpl.getInstance().getGameToken();
            if (TextUtils.isEmpty(gameToken)) {
                Log.w(TAG, "[BUY_LIMIT_LEVEL] Not be signIn");
                return -1;
            }

            // Posting makes checkBuyLimitLevel start on the main thread. Its callback may run at
            // once, for cached or disabled cases, or after a network reply, and in both cases it
            // goes through notifyListener.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    checkBuyLimitLevel(new BuyLimitLevelCallback() {
                        @Override
                        public void onLevelReceived(int buyLimitLevel) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("buyLimitLevel", buyLimitLevel);
                            notifyListener(Action.BUY_LIMIT_LEVEL, map);
                        }
                    });
                }
            });
            return 1;
        } else if (action == Action.GET_COPPA_STATUS) {
            // Reports only the locally stored status and makes no server request, so the value can
            // be stale until handleCoppaStatus or onUpdatedSession refreshes it.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    int coppaStatus = getCoppaStatus();
                    Map<String, Object> map = new HashMap<>();
                    map.put("coppaStatus", coppaStatus);
                    notifyListener(Action.GET_COPPA_STATUS, map);
                }
            });
            return 1;
        }
        return -999; // Unknown action
    }

    /**
     * Derives four consecutive ids from one base: a base of 100 gives TERMS_OF_SERVICE 100,
     * LOCATION_INFO 101, COPPA 102 and BUY_LIMIT 103.
     */
    @Override
    public void setLocation(int location, int locationKr) {
        TERMS_OF_SERVICE = location;
        LOCATION_INFO = location + 1;
        COPPA = location + 2;
        BUY_LIMIT = location + 3;
    }

    /**
     * Runs after sign-in. It sends the version report only when sendVersionIfChanged stored a new
     * value. It then re-sends the location-information agreement to the server when this device
     * has recorded it but the server flag is not yet stored.
     */
    @Override
    public void onSignedSession() {
        Log.d(TAG, "TermsOfService onSignedSession");

        Context context = ActivityManager.getInstance().getApplicationContext();
        if( sendVersionIfChanged(context) ) {
            TosLog.sendNewVersion("TermsOfService", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        boolean localAgreement = TosDataManager.getLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
        boolean serverAgreement = TosDataManager.getServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());

        if (localAgreement && !serverAgreement) {
            String url = SessionImpl.getInstance().getUrl("agreementUrl");

            if (url != null) {
                Log.i(TAG, "get agreement, Url : " + url);
                String playerId = SessionImpl.getInstance().getPlayerID();
                String gameCode = ConfigurationImpl.getInstance().getGameCode();
                String gameToken = SessionImpl.getInstance().getGameToken();

                // All three values are required by the registration request. If any is null, the
                // agreement is left for a later sign-in to retry.
                if (playerId != null && gameCode != null && gameToken != null) {
                    TosNetwork.registerLBSAgreement(url, playerId, gameCode, gameToken);
                }
            }
        }
    }
    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onCreatedSession() {

    }

    @Override
    public void onUpdatedSession(int status) {
        // On status 4 the stored COPPA status is first set to CHANNEL_LOAD_COMPLETED. If the
        // refresh below fails or has not answered yet, the next handleCoppaStatus then asks the
        // server itself. A successful refresh overwrites that marker with the server's status.
        if (status == 4) {
            saveCoppaStatus(COPPA_STATUS.CHANNEL_LOAD_COMPLETED);
            requestCoppaStatus(new CoppaStatusCallback() {
                @Override
                public void onStatusReceived(Result result, int coppaStatus) {
                    if (result.isSuccess()) {
                        saveCoppaStatus(coppaStatus);
                    }
                }
            });

            Context context = ActivityManager.getInstance().getApplicationContext();
            String playerId = SessionImpl.getInstance().getPlayerID();
            // Level -10 and expiry -1 are the values checkBuyLimitLevel treats as "fetch from
            // server". The refresh that follows has an empty callback and only updates the stored
            // level and expiry.
            TosDataManager.setBuyLimitLevel(context, playerId, -10);
            TosDataManager.setBuyLimitExpire(context, playerId, -1l);
            requestBuyLimitLevel(new BuyLimitLevelCallback() {
                @Override
                public void onLevelReceived(int buyLimitLevel) {

                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {

    }

    /**
     * Forwards resume only to the terms, purchase-limit and parental-email dialogs, and only when
     * each one is currently showing.
     */
    @Override
    public void onResume() {
        Dialog dialog = this.termsOfServiceDialog;
        if(dialog != null && dialog.isShowing()) {
            termsOfServiceDialog.onResume();
        }

        dialog = this.buyLimitDialog;
        if(dialog != null && dialog.isShowing()) {
            buyLimitDialog.onResume();
        }

        dialog = this.childrenPrivacyProtectionEmail;
        if (dialog != null && dialog.isShowing()) {
            childrenPrivacyProtectionEmail.onResume();
        }
    }

    @Override
    public void onPause() {
        Dialog dialog = this.termsOfServiceDialog;
        if (dialog != null && dialog.isShowing()) {
            termsOfServiceDialog.onPause();
        }

        dialog = this.buyLimitDialog;
        if (dialog != null && dialog.isShowing()) {
            buyLimitDialog.onPause();
        }

        dialog = this.childrenPrivacyProtectionEmail;
        if (dialog != null && dialog.isShowing()) {
            childrenPrivacyProtectionEmail.onPause();
        }
    }

    /**
     * Configuration changes go to all five dialog fields, again only to those currently showing,
     * so each can redo its layout.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Dialog dialog = this.termsOfServiceDialog;
        if(dialog != null && dialog.isShowing()) {
            termsOfServiceDialog.onConfigurationChanged();
        }

        dialog = this.termsOfServiceKrDialog;
        if(dialog != null && dialog.isShowing()) {
            termsOfServiceKrDialog.onConfigurationChanged();
        }

        dialog = this.buyLimitDialog;
        if(dialog != null && dialog.isShowing()) {
            buyLimitDialog.onConfigurationChanged();
        }

        dialog = this.childrenPrivacyProtectionAge;
        if(dialog != null && dialog.isShowing()) {
            childrenPrivacyProtectionAge.onConfigurationChanged();
        }

        dialog = this.childrenPrivacyProtectionEmail;
        if(dialog != null && dialog.isShowing()) {
            childrenPrivacyProtectionEmail.onConfigurationChanged();
        }
    }

    /**
     * Always returns null.
     */
    public String getCallback() {
        return null;
    }

    /**
     * Dismisses the two terms dialogs if they exist. The COPPA and purchase-limit dialogs are not
     * touched here.
     */
    @Override
    public void close() {
        Dialog dialog = this.termsOfServiceDialog;
        if(dialog != null) {
            dialog.dismiss();
        }

        dialog = this.termsOfServiceKrDialog;
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Does the same as close: only the two terms dialogs are dismissed.
     */
    @Override
    public void onDestroy() {
        Dialog dialog = this.termsOfServiceDialog;
        if(dialog != null) {
            dialog.dismiss();
        }

        dialog = this.termsOfServiceKrDialog;
        if(dialog != null) {
            dialog.dismiss();
        }
    }



    /**
     * Needs a current activity. Without one the listener gets onFailed and no flow starts.
     * Locations are matched against the ids set by setLocation, in this order: terms, location
     * information, COPPA, purchase limit.
     */
    @Override
    public void show(final int location, final UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        if (TERMS_OF_SERVICE == location) {
            showTermsOfServiceDialog(location, listener, false);
        } else if (LOCATION_INFO == location) {
            // Outside KR the location-information step does not apply, so it closes at once
            // without error.
            boolean isKR = SessionImpl.getInstance().getCountryCode().equals("KR");

            if (!isKR) {
                if (listener != null) {
                    listener.onClosed();
                }
                return;
            }

            // Decision table. Local true closes, whatever the server flag says, because
            // onSignedSession re-registers the server side. Local false with server true copies
            // the server flag to local and closes. Both false asks the server before deciding
            // whether to show the dialog.
            boolean localAgreement = TosDataManager.getLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
            boolean serverAgreement = TosDataManager.getServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());

            if (localAgreement) {
                Log.d(TAG, "local agree is true");
                if (serverAgreement) {
                    Log.d(TAG, "server agree is true");
                    // 아무 작업도 하지 않는다 true/true
                    Log.d(TAG, "The user has already agreed");
                    if (listener != null) {
                        listener.onClosed();
                    }
                    return;
                } else {
                    Log.d(TAG, "server agree is false");
                    if (listener != null) {
                        listener.onClosed();
                    }
                    return;
                }
            } else {
                Log.d(TAG, "local agree is false");
                if (serverAgreement) {
                    // 로컬 동의 상태값만 동기화 시킨다
                    TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                    if (listener != null) {
                        listener.onClosed();
                    }
                    return;
                } else {
                    // 서버에게 동의 여부를 질의하고 alert를 띄울지 결정한다
                    String url = SessionImpl.getInstance().getUrl("agreementUrl");

                    // Without an agreement address the server cannot be asked, so this is a
                    // failure rather than a close.
                    if (url == null) {
                        Log.d(TAG, "invalid parameter");
                        if (listener != null) {
                            listener.onFailed();
                        }
                        return;
                    }

                    String playerId = SessionImpl.getInstance().getPlayerID();
                    String gameCode = ConfigurationImpl.getInstance().getGameCode();

                    String gameToken = SessionImpl.getInstance().getGameToken();
                    if (TextUtils.isEmpty(gameToken)) {
                        Log.d(TAG, "gameToken is null or empty");
                        if (listener != null) {
                            listener.onFailed();
                        }
                        return;
                    }

                    if (playerId != null && gameCode != null) {
                        // errorCode 0 stores both flags and closes. 30001 opens the terms dialog
                        // at this location. Any other code, including the default -1 used when the
                        // field is absent, logs the server message and fails. A transport failure
                        // also fails.
                        TosNetwork.requestLBSAgreement(url, playerId, gameCode, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
                            @Override
                            public void onReceive(Result result, String resultData) {
                                Log.v(TAG, "requestLBSAgreement response : " + resultData);

                                if (result.isSuccess()) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(resultData);
                                        int errorCode = jsonObject.optInt("errorCode", -1);

                                        if (errorCode == 0) {
                                            // The user has already agreed
                                            Log.d(TAG, "The user has already agreed");
                                            TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                                            TosDataManager.setServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());

                                            if (listener != null) {
                                                listener.onClosed();
                                            }
                                            return;
                                        } else if (30001 == errorCode) {
                                            // The user has not agreed and is in initialized state.
                                            showTermsOfServiceDialog(location, listener, false);
                                        } else {
                                            String errorMessage = jsonObject.optString("errorMessage");
                                            Log.w(TAG, "ExamplesoftS.Tag Server error(" + errorCode + ") : " + errorMessage);

                                            if (listener != null) {
                                                listener.onFailed();
                                            }

                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed();
                                    }
                                }
                            }
                        });
                    } else {
                        Log.d(TAG, "playerId or gameCode null");
                        if (listener != null) {
                            listener.onFailed();
                        }
                        return;
                    }
                }
            }
        } else if (location == COPPA) {
            // Goes through the session-readiness gate first, because the status logic depends on
            // session settings such as useCoppa and coppaCountries.
            showCoppaDialogWhenReady(listener, false);
        } else if (location == BUY_LIMIT) {
            showBuyLimitDialog(listener);
        } else {
            // An unknown location is reported as closed, not failed.
            Log.e(TAG, "Location is not defined.");

            if(listener != null) {
                listener.onClosed();
            }
        }
    }


    /**
     * Ignores calls with an empty tag or a zero code. The crash reporter is looked up by class
     * name through reflection, so the module works without it. Any failure, such as a missing
     * class, a missing method or an invocation error, sets crashReportEnabled false so callers
     * that check the flag stop trying.
     */
    static void reportPlatformLog(String tag, int code) {
        if (TextUtils.isEmpty(tag)) return;
        if (code == 0) return;

        try {
            Class<?> crashReporter = Class.forName("net.zalvovan.crash.CrashReporter");
            Method reportPlatformLog = crashReporter.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            // Static method, so the receiver is null. The tag and code passed in fill the last two
            // parameters, and the first two arguments are fixed.
            reportPlatformLog.invoke(null, "show", "NETMARBLES_DOMAIN", code, tag);
        } catch (Exception e) {
            crashReportEnabled = false;
        }
    }

    /**
     * Same reflective lookup, but failures are ignored silently and crashReportEnabled is left as
     * it is.
     */
    static void reportHandledException(Exception e) {
        try {
            Class<?> crashReporter = Class.forName("net.zalvovan.crash.CrashReporter");
            Method logHandledExceptionMethod = crashReporter.getDeclaredMethod("logHandledException", Throwable.class);
            logHandledExceptionMethod.invoke(null, e);
        } catch (Exception ee) {
        }
    }

    /**
     * On every failure path of requestCoppaStatus the status is -1, and result.isSuccess() tells
     * callers whether the status can be used.
     */
    interface CoppaStatusCallback {
        void onStatusReceived(Result result, int coppaStatus);
    }

    /**
     * Calls the callback exactly once per server reply. resultCode 200 gives resultData.state with
     * the original success result. resultCode 1000 counts as ADULT_AND_AGREED, also with a success
     * result. Any other resultCode gives a failure Result carrying that code, and status -1. A
     * JSON error gives a separate failure Result and -1. A transport failure passes the original
     * result on with -1.
     */
    private void requestCoppaStatus(@NonNull final CoppaStatusCallback callback) {
        String url = getCoppaUrl();
        String playerId = SessionImpl.getInstance().getPlayerID();
        String gameCode = com.zalvovan.Configuration.getGameCode();

        TosNetwork.requestCoppaStatus(url, playerId, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                if (result.isSuccess()) {
                    // 응답 성공
                    try {
                        JSONObject json = new JSONObject(resultData);
                        int status = json.getInt("resultCode");
                        if (status == 200) {
                            // 요청 성공
                            JSONObject data = json.getJSONObject("resultData");
                            int coppaStatus = data.getInt("state");
                            callback.onStatusReceived(result, coppaStatus);
                        } else if (status == 1000) {
                            callback.onStatusReceived(result, COPPA_STATUS.ADULT_AND_AGREED);
                        } else {
                            // 요청이 제대로 처리되지 않음
                            String message = "[COPPA] Request status fail : " + status;
                            Log.w(TAG, message);
                            if (crashReportEnabled) {
                                reportPlatformLog(message, -5103003);
                            }
                            Result fail = new Result(65538, status, message);
                            callback.onStatusReceived(fail, -1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        reportHandledException(e);
                        Result fail = new Result(196613, "");
                        callback.onStatusReceived(fail, -1);
                    }
                } else {
                    // 응답 실패
                    String message = "[COPPA] Request status fail : " + result;
                    Log.w(TAG, message);
                    if (crashReportEnabled) {
                        reportPlatformLog(message, -5103003);
                    }
                    callback.onStatusReceived(result, -1);
                }
            }
        });
    }

    interface RequestStatusListener {
        void onReceived(Result result, int coppaStatus);
    }

    interface RequestBuyLimitLevelListener {
        void onReceived(int level);
    }

    /**
     * Always ends in one onLevelReceived call. On resultCode 200 it stores and returns the server
     * level and expiry. On 1000 it stores and returns -1. On any other outcome it falls back to
     * the stored values: a stored expiry that is not negative and not earlier than now returns the
     * stored level, and otherwise the level is reset to -1.
     */
    void requestBuyLimitLevel(@NonNull final BuyLimitLevelCallback callback) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();
        String url = getBuyLimitUrl();
        String gameCode = com.zalvovan.Configuration.getGameCode();

        TosNetwork.requestBuyLimitLevel(url, playerId, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                if (result.isSuccess()) {
                    // 응답 성공
                    try {
                        JSONObject json = new JSONObject(resultData);
                        int status = json.getInt("resultCode");
                        if (status == 200) {
                            // 요청 성공
                            JSONObject data = json.getJSONObject("resultData");
                            int buyLimitLevel = data.getInt("userLevel");
                            // Compared later against Utils.getCurrentTimeMillis(), so the stored
                            // expiry must be in the same unit.
                            long buyLimitExpire = data.getLong("expiration");
                            // 0: 성인, 1: 미성년자(16세 미만), 2: 미성년자(16세 ~ 20세 미만)
                            TosDataManager.setBuyLimitLevel(context, playerId, buyLimitLevel);
                            TosDataManager.setBuyLimitExpire(context, playerId, buyLimitExpire);
                            callback.onLevelReceived(buyLimitLevel);
                            return;
                        } else if (status == 1000) {
                            // Storing -1, not -10, means the next checkBuyLimitLevel returns
                            // SHOW_BUY_LIMIT straight from storage, with no new request.
                            TosDataManager.setBuyLimitLevel(context, playerId, -1);
                            long expire = -1L;
                            TosDataManager.setBuyLimitExpire(context, playerId, expire);
                            callback.onLevelReceived(-1);
                            return;
                        } else {
                            // 요청이 제대로 처리되지 않음
                            String message = "[BUYLIMIT] Request level fail : " + status;
                            Log.w(TAG, message);
                            if (crashReportEnabled) {
                                reportPlatformLog(message, -5104008);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        reportHandledException(e);
                    }
                } else {
                    // 응답 실패
                    String message = "[BUYLIMIT] Request level fail : " + result;
                    Log.w(TAG, message);
                    if (crashReportEnabled) {
                        reportPlatformLog(message, -5104008);
                    }
                }

                // Reached only when the reply did not produce a level, that is a non-200/1000
                // code, a parse error or a transport failure. Example: expiry now+60000 with
                // stored level 2 returns 2. An expiry that has already passed resets to -1.
                long saveBuyLimitExpire = TosDataManager.getBuyLimitExpire(context, playerId);
                if (saveBuyLimitExpire >= 0) {
                    long currentTime = Utils.getCurrentTimeMillis();
                    if (saveBuyLimitExpire >= currentTime) {
                        // Not Expired
                        int saveBuyLimitLevel = TosDataManager.getBuyLimitLevel(context, playerId);
                        Log.d(TAG, "Not Expired : " + saveBuyLimitLevel);
                        callback.onLevelReceived(saveBuyLimitLevel);
                        return;
                    } else {
                        // Expired
                        Log.d(TAG, "Expired : " + saveBuyLimitExpire);
                        long expire = -1L;
                        TosDataManager.setBuyLimitLevel(context, playerId, -1);
                        TosDataManager.setBuyLimitExpire(context, playerId, expire);
                        callback.onLevelReceived(-1);
                        return;
                    }
                }

                // Reached when the stored expiry is negative, for example -1 right after
                // onUpdatedSession. The level is then reset to -1 and the purchase-limit page will
                // be requested.
                Log.d(TAG, "Expired : " + saveBuyLimitExpire);
                long expire = -1L;
                TosDataManager.setBuyLimitLevel(context, playerId, -1);
                TosDataManager.setBuyLimitExpire(context, playerId, expire);
                callback.onLevelReceived(-1);
            }
        });
    }

    interface BuyLimitLevelCallback {
        void onLevelReceived(int buyLimitLevel);
    }

    /**
     * Besides the server levels 0, 1 and 2, -1 is also what is stored when no valid level is
     * known. checkBuyLimitLevel maps any stored negative value other than -10 to this.
     */
    interface BUY_LIMIT_STATUS {
        int TWENTY_YEARS_OLD_OR_OLDER = 0; // 20세 이상
        int UNDER_SIXTEEN_YEARS = 1; // 16세 미만
        int SIXTEEN_YEARS_TO_TWENTY_YEARS = 2; // 16세 ~ 20세 미만
        int SHOW_BUY_LIMIT = -1; // 구매한도 설정 요청 필요
    }

    /**
     * Stored per player by saveCoppaStatus. handleCoppaStatus treats any value outside 1..6 as
     * invalid and resets it to NONE.
     */
    interface COPPA_STATUS {
        int NONE = 1; // 첫 실행
        int ADULT_AND_AGREED = 2; // 성인(만 16세 이상), 친권자에게 메일 안보냄 || 친권자 동의 완료
        int CHILD_AND_NOT_CONFIRM = 3; // 소아(만 16세 미만), 생년월일 변경 | 로비에서 팝업을 띄워서 생년월일 입력 필요함
        int CHILD_AND_AGREED = 4; // 소아(만 16세 미만), 친권자에게 메일 보냄
        int CHILD_AND_PARENT_CANCELED = 5; // 소아(만 16세 미만), 친권자 동의 거부
        int CHANNEL_LOAD_COMPLETED = 6; // 채널 로그인 완료
    }


    /**
     * Disabled and non-target countries return 0, the adult level, so callers show nothing. A
     * stored -10 asks the server. Any other negative returns SHOW_BUY_LIMIT. A stored 0 returns 0
     * without a network call. A positive stored level is refreshed from the server. The callback
     * can therefore run at once or only after a reply.
     */
    private void checkBuyLimitLevel(@NonNull final BuyLimitLevelCallback callback) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        if (!isBuyLimitEnabled()) {
            String message = "[BUYLIMIT] Disabled";
            Log.w(TAG, message);
            if (crashReportEnabled) {
                reportPlatformLog(message, -5104002);
            }
            callback.onLevelReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        if (!isBuyLimitTargetCountry()) {
            String countryCode = SessionImpl.getInstance().getJoinedCountryCode();
            String message = "[BUYLIMIT] Not target country : " + countryCode;
            Log.w(TAG, message);
            if (crashReportEnabled) {
                reportPlatformLog(message, -5104003);
            }
            callback.onLevelReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        int saveBuyLimitLevel = TosDataManager.getBuyLimitLevel(context, playerId);
        Log.d(TAG, "saved BuyLimitLevel : " + saveBuyLimitLevel);
        if (saveBuyLimitLevel == -10) {
            requestBuyLimitLevel(callback);
        } else if (saveBuyLimitLevel < 0) {
            callback.onLevelReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
        } else if (saveBuyLimitLevel == BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER) {
            // 성인인 경우
            callback.onLevelReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
        } else {
            // 청소년 요청
            requestBuyLimitLevel(callback);
        }
    }

    private void showAgeConfirmDialog(@Nullable final UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        // handler.post always queues the task for a later turn of the main loop, even when called
        // on the main thread.
        handler.post(new AgeConfirmDialogTask(this, activity, listener));
    }

    private void showAgeConfirmDialogOnUiThread(@Nullable final UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        // runOnUiThread runs the task at once when the caller is already on the UI thread and
        // queues it otherwise. This lets the network callbacks in handleCoppaStatus hand over to
        // the UI thread.
        activity.runOnUiThread(new ExitConfirmTask(this, activity, listener));
    }

    /**
     * Status machine for the COPPA flow. Every branch ends by calling the listener directly, by
     * opening a dialog, or by waiting for a server reply whose callback calls the listener.
     */
    private void handleCoppaStatus(@Nullable final UIView.UIViewListener listener) {
        final int coppaStatus = getCoppaStatus();
        Log.v(TAG, "coppaStatus : " + coppaStatus);

        switch (coppaStatus) {
            case COPPA_STATUS.NONE: // 첫 실행
                // First run. The age dialog appears only when COPPA is enabled and the session
                // country is a target. Otherwise ADULT_AND_AGREED is stored, so later calls close
                // at once without showing anything.
                if (isCoppaEnabled()) {
                    if (isCoppaCountry()) {
                        showAgeConfirmDialog(listener);
                    } else {
                        saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);
                        if (crashReportEnabled) {
                            String countryCode = SessionImpl.getInstance().getCountryCode();
                            reportPlatformLog("[COPPA] Not target country : " + countryCode, -5103002);
                        }
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                } else {
                    saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);
                    if (crashReportEnabled) {
                        reportPlatformLog("[COPPA] Disabled.", -5103001);
                    }
                    if (listener != null) {
                        listener.onClosed();
                    }
                }
                break;
            case COPPA_STATUS.ADULT_AND_AGREED: // 성인, 친권자에게 메일 안보냄 || 친권자 확인 완료
                // 아무 작업도 하지 않는다
                if (listener != null) {
                    listener.onClosed();
                }
                break;
            case COPPA_STATUS.CHILD_AND_NOT_CONFIRM: // 소아, 생년월일 변경 | 로비에서 팝업을 띄워서 생년월일 입력 필요함
                // Reopens the parental-email page with the age stored earlier through
                // saveCoppaAge.
                int age = getCoppaAge();
                showCoppaEmailDialog(listener, age, false);
                break;
            case COPPA_STATUS.CHILD_AND_AGREED: // 소아(만 16세 미만), 친권자에게 메일 보냄
                // Asks the server whether the parent has answered. A state of 5
                // (CHILD_AND_PARENT_CANCELED) stores that status and shows the age dialog again.
                // Any other state is stored as returned and the flow closes. A failed request
                // closes without changing the stored status.
                requestCoppaStatus(new CoppaStatusCallback() {
                    @Override
                    public void onStatusReceived(Result result, int coppaStatus) {
                        if (result.isSuccess()) { // 응답 성공
                            if (coppaStatus == 5) {
                                // 친권자 동의 거부
                                saveCoppaStatus(COPPA_STATUS.CHILD_AND_PARENT_CANCELED);
                                showAgeConfirmDialogOnUiThread(listener);
                            } else {
                                saveCoppaStatus(coppaStatus);
                                // 아무 작업도 하지 않는다
                                if (listener != null) {
                                    listener.onClosed();
                                }
                            }
                        } else {
                            // 아무 작업도 하지 않는다
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    }
                });
                break;
            case COPPA_STATUS.CHILD_AND_PARENT_CANCELED: // 소아(만 16세 미만), 친권자 동의 거부
                showAgeConfirmDialogOnUiThread(listener);
                break;
            case COPPA_STATUS.CHANNEL_LOAD_COMPLETED: // 채널 로그인 완료
                // Replaces the marker with the server status and runs the machine again with the
                // new value. A failed request closes and keeps the marker, so the next call asks
                // again.
                requestCoppaStatus(new CoppaStatusCallback() {
                    @Override
                    public void onStatusReceived(Result result, int coppaStatus) {
                        if (result.isSuccess()) { // 응답 성공
                            saveCoppaStatus(coppaStatus);
                            handleCoppaStatus(listener);
                        } else {
                            // 아무 작업도 하지 않는다
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    }
                });
                break;
            // Resetting to NONE makes the next call start the first-run path instead of failing
            // again.
            default: // 예외처리
                saveCoppaStatus(COPPA_STATUS.NONE);
                if (crashReportEnabled) {
                    reportPlatformLog("[COPPA] Status is invalid : " + coppaStatus, -5103004);
                }
                if (listener != null) {
                    listener.onFailed();
                }
                break;
        }
    }

    /**
     * Refuses to run while either COPPA dialog is showing. It then gates on session state. A retry
     * that still finds the session below INITIALIZED fails on the UI thread. A new call while a
     * queued one is pending fails. NONE queues a retry and starts initialization. INITIALIZING
     * only queues. Any later state goes straight to handleCoppaStatus.
     */
    private void showCoppaDialogWhenReady(final UIView.UIViewListener listener, boolean retry) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        //Because it is a modal dialog type, duplicate action is impossible.
        Dialog dialog = this.childrenPrivacyProtectionEmail;
        if(dialog != null && dialog.isShowing()) {
            Log.w(TAG, "Terms of service view is progress.");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }
        //Because it is a modal dialog type, duplicate action is impossible.
        dialog = this.childrenPrivacyProtectionAge;
        if(dialog != null && dialog.isShowing()) {
            Log.w(TAG, "Terms of service view is progress.");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        final TermsOfService self = this;
        SessionImpl session = SessionImpl.getInstance();
        SessionStatus status = session.getStatus();

        if( retry == true && status.compare(SessionStatus.INITIALIZED) < 0 ) {
            Log.e(TAG, "Fail to get examplesoftS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onFailed();
                    }
                }
            });
            waitingForSession = false;
            return;
        }
        else if( retry == false && waitingForSession ==true )
        {
            Log.e(TAG, "Terms of service is progress.");
            if(listener != null) {
                listener.onFailed();
            }
            // The flag is cleared on this rejection, so the next new call is not stopped by this
            // branch, even though the earlier queued retry is still pending.
            waitingForSession = false;
            return;
        }
        else if (status == SessionStatus.NONE) {
            Log.d(TAG, "session not initialized. waiting...");

            waitingForSession = true;

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    showCoppaDialogWhenReady(listener, true);
                }
            };

            // The queued task re-enters with retry true, which sends it into the first branch when
            // the session is still not ready. Initialization is started only after the task is
            // queued.
            session.getQueue().add(task);

            session.initialize();
            return;

        } else if (status == SessionStatus.INITIALIZING) {
            Log.d(TAG, "session initialing.. waiting...");

            waitingForSession = true;

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    showCoppaDialogWhenReady(listener, true);
                }
            };
            session.getQueue().add(task);
            return;
        }

        // Cleared before dispatch so a later new call is not mistaken for an overlapping one.
        waitingForSession = false;

        self.handleCoppaStatus(listener);
    }

    /**
     * Builds the parental-email page address. Locale.US keeps the age digits ASCII, for example
     * age 12 gives "...&coppaAge=12". The dialog is built on the main handler. Devices on API 21
     * or later get a Material no-action-bar theme, and older ones a translucent no-title theme.
     */
    void showCoppaEmailDialog(@Nullable final UIView.UIViewListener listener, int age, boolean retry) {
        String baseUrl = getCoppaUrl();
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String playerId = SessionImpl.getInstance().getPlayerID();
        String language = Locale.getDefault().toString();
        String countryCode = SessionImpl.getInstance().getCountryCode();
        final String url = String.format(Locale.US, "%s/coppa?gameCode=%s&playerId=%s&language=%s&countryCode=%s&coppaAge=%d", baseUrl, gameCode, playerId, language, countryCode, age);
        Log.v(TAG, " url : " + url);
        final Activity activity = ActivityManager.getInstance().getActivity();

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                int themeResId;

                if (Build.VERSION.SDK_INT >= 21) {
                    themeResId = android.R.style.Theme_Material_NoActionBar;
                } else {
                    themeResId = android.R.style.Theme_Translucent_NoTitleBar;
                }

                childrenPrivacyProtectionEmail = new ChildrenPrivacyProtectionEmail(activity, url, themeResId, new ChildrenPrivacyProtectionEmail.Listener() {
                    @Override
                    public void onClosed() {
                        // Closing the page records CHILD_AND_AGREED. The next handleCoppaStatus
                        // then asks the server whether the parent has accepted or refused.
                        saveCoppaStatus(COPPA_STATUS.CHILD_AND_AGREED);
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }

                    @Override
                    public void onRewarded() {
                        if (listener != null) {
                            listener.onRewarded();
                        }
                    }

                    @Override
                    public void onReportPlatformLog(String tag, int code) {
                        if (crashReportEnabled) {
                            reportPlatformLog(tag, code);
                        }
                    }

                    @Override
                    public void onReportHandledException(Exception e) {
                        reportHandledException(e);
                    }
                });

                // Cancel reports failure. A dialog cancel also dismisses it, so the dismiss
                // listener below then clears the field, which reopens the duplicate check in
                // showCoppaDialogWhenReady.
                childrenPrivacyProtectionEmail.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
                childrenPrivacyProtectionEmail.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        childrenPrivacyProtectionEmail = null;
                    }
                });

                // The window is marked not focusable while show() adds it, then made focusable
                // again, so it is attached without taking focus and only accepts focus after it
                // appears.
                if (!activity.isFinishing()) {
                    childrenPrivacyProtectionEmail.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    childrenPrivacyProtectionEmail.show();
                    childrenPrivacyProtectionEmail.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    // A retry call does not send onOpened or onFailed again, so the listener hears
                    // about the opening only once.
                    if (!retry) {
                        if (listener != null) {
                            listener.onOpened();
                        }
                    }
                } else {
                    if (!retry) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                        childrenPrivacyProtectionEmail = null;
                    }
                }
            }
        });
    }

    /**
     * Requires a game token, because the page address carries it, and refuses while a
     * purchase-limit dialog is already showing. The page opens only when checkBuyLimitLevel
     * returns SHOW_BUY_LIMIT. Any other level is reported as closed.
     */
    private void showBuyLimitDialog(final UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        final String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            String message = "[BUYLIMIT] Not be signIn";
            Log.w(TAG, message);
            if (crashReportEnabled) {
                reportPlatformLog(message, -5104001);
            }

            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        Dialog dialog = this.buyLimitDialog;
        if (dialog != null && dialog.isShowing()) {
            Log.w(TAG, "Terms of service view is progress.");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        checkBuyLimitLevel(new BuyLimitLevelCallback() {
            @Override
            public void onLevelReceived(int buyLimitLevel) {
                if (buyLimitLevel == BUY_LIMIT_STATUS.SHOW_BUY_LIMIT) {
                    String url = getBuyLimitUrl();
                    String gameCode = com.zalvovan.Configuration.getGameCode();
                    String playerId = SessionImpl.getInstance().getPlayerID();
                    String language = Locale.getDefault().toString();
                    final String urlString = String.format(Locale.US, "%s/buylimit?gameCode=%s&playerId=%s&language=%s&gameToken=%s",
                            url, gameCode, playerId, language, gameToken);
                    // the game token is masked so it does not end up in the log
                    Log.v(TAG, " url : " + urlString.replace(gameToken, "****"));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int themeResId;

                            if (Build.VERSION.SDK_INT >= 21) {
                                themeResId = android.R.style.Theme_Material_NoActionBar;
                            } else {
                                themeResId = android.R.style.Theme_Translucent_NoTitleBar;
                            }

                            // onReceived stores the level and expiry the page reports, so a later
                            // checkBuyLimitLevel reads the new level instead of SHOW_BUY_LIMIT.
                            buyLimitDialog = new BuyLimitDialog(activity, urlString, themeResId, new BuyLimitDialog.Listener() {
                                @Override
                                public void onClosed() {
                                    if (listener != null) {
                                        listener.onClosed();
                                    }
                                }

                                @Override
                                public void onRewarded() {
                                    if (listener != null) {
                                        listener.onRewarded();
                                    }
                                }

                                @Override
                                public void onReportPlatformLog(String tag, int code) {
                                    if (crashReportEnabled) {
                                        reportPlatformLog(tag, code);
                                    }
                                }

                                @Override
                                public void onReportHandledException(Exception e) {
                                    reportHandledException(e);
                                }

                                @Override
                                public void onReceived(int userLevel, long expiration) {
                                    // 구매한도 최신 데이터 (등급, 만료일시)
                                    Context context = ActivityManager.getInstance().getApplicationContext();
                                    String playerId = SessionImpl.getInstance().getPlayerID();
                                    TosDataManager.setBuyLimitLevel(context, playerId, userLevel);
                                    TosDataManager.setBuyLimitExpire(context, playerId, expiration);
                                }
                            });

                            buyLimitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (listener != null) {
                                        listener.onFailed();
                                    }
                                }
                            });
                            // Clearing the field on dismiss is what lets the duplicate check above
                            // accept the next request.
                            buyLimitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    buyLimitDialog = null;
                                }
                            });

                            if (!activity.isFinishing()) {
                                buyLimitDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                buyLimitDialog.show();
                                buyLimitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                                // Sends an impression event through TosLog right after the dialog
                                // is shown, then tells the listener it opened.
                                Map<String, Object> data = new HashMap<String, Object>();
                                data.put("serviceGroupCode", "BUYLIMIT");
                                data.put("serviceCode", "TermsOfServiceKit");
                                data.put("eventType", "IMPRESS_AGE_CONFIRM_DIALOG");
                                TosLog.send(401, 1, data);

                                if (listener != null) {
                                    listener.onOpened();
                                }
                            } else {
                                // The activity is finishing, so nothing is shown and the field is
                                // cleared at once, since no dismiss will follow.
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                buyLimitDialog = null;
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "Level exist : " + buyLimitLevel);
                    if (listener != null) {
                        listener.onClosed();
                    }
                }
            }
        });
    }

    /**
     * Refuses while either terms dialog is showing. It closes at once when the player has already
     * agreed. For a new agreement it uses the same session gate as the COPPA flow, with
     * waitingForLocationSession, and then posts TermsDialogTask to the main handler.
     */
    void showTermsOfServiceDialog(final int location, final UIView.UIViewListener listener, boolean retry){
        // check retry
        // check isAgree
        // create dialog

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        //Because it is a modal dialog type, duplicate action is impossible.
        Dialog dialog = this.termsOfServiceDialog;
        if(dialog != null && dialog.isShowing()) {
            Log.w(TAG, "Terms of service view is progress.");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        dialog = this.termsOfServiceKrDialog;
        if(dialog != null && dialog.isShowing()) {
            Log.w(TAG, "Terms of service view is progress.");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        // For TERMS_OF_SERVICE with LBS integrated, a KR player counts as agreed only when both
        // the terms flag and the local location-information flag are stored. Everyone else needs
        // only the terms flag. LOCATION_INFO needs only the local location-information flag. Any
        // other location closes.
        boolean isAgree = false;
        // LBS_INFO Kit과 연동된 경우 분기하여 검사한다
        if (TERMS_OF_SERVICE == location) {
            if (this.isLbsIntegrated()) {
                String countryCode = SessionImpl.getInstance().getCountryCode();
                boolean isKR = countryCode != null && countryCode.equals("KR");

                if (isKR) {
                    boolean agreeTermsOfService = SessionDataManager.getAgreeTermsOfService(activity, SessionImpl.getInstance().getPlayerID());
                    boolean localAgreement = TosDataManager.getLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                    isAgree = agreeTermsOfService && localAgreement;
                } else {
                    isAgree = SessionDataManager.getAgreeTermsOfService(activity, SessionImpl.getInstance().getPlayerID());
                }
            } else {
                isAgree = SessionDataManager.getAgreeTermsOfService( activity, SessionImpl.getInstance().getPlayerID() );
            }
        } else if (LOCATION_INFO == location) {
            isAgree = TosDataManager.getLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
        } else {
            Log.e(TAG, "Location is not defined.");

            if(listener != null) {
                listener.onClosed();
            }
            return;
        }

        if( isAgree )
        {
            Log.e(TAG, "TermsOfService View is show only once.");
            if(listener != null) {
                listener.onClosed();
            }
            return;
        }

        final TermsOfService self = this;
        SessionImpl session = SessionImpl.getInstance();
        SessionStatus status = session.getStatus();

        // A retry whose session is still below INITIALIZED fails on the UI thread and clears the
        // flag, so later calls are not blocked.
        if( retry == true && status.compare(SessionStatus.INITIALIZED) < 0 ) {
            Log.e(TAG, "Fail to get examplesoftS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onFailed();
                    }
                }
            });
            this.waitingForLocationSession = false;
            return;
        }
        else if( retry == false && this.waitingForLocationSession ==true )
        {
            Log.e(TAG, "Terms of service is progress.");
            if(listener != null) {
                listener.onFailed();
            }
            this.waitingForLocationSession = false;
            return;
        }
        else if (SessionStatus.NONE == status) {
            Log.d(TAG, "session not initialized. waiting...");

            // The queued task re-enters with retry true. Initialization is started only after the
            // task is queued.
            this.waitingForLocationSession = true;

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    showTermsOfServiceDialog(location, listener, true);
                }
            };

            session.getQueue().add(task);

            session.initialize();
            return;

        } else if (SessionStatus.INITIALIZING == status) {
            Log.d(TAG, "session initialing.. waiting...");

            this.waitingForLocationSession = true;

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    showTermsOfServiceDialog(location, listener, true);
                }
            };
            session.getQueue().add(task);
            return;
        }

        // Reached only when the session is at least initialized and the player has not agreed.
        this.handler.post(new TermsDialogTask(self, location, listener, activity));
    }

    /**
     * Writes the current version and returns true only when the stored value differs. A second
     * sign-in with the same version returns false, so onSignedSession reports a new version once.
     */
    boolean sendVersionIfChanged( Context context ) {
        String version = TosDataManager.getVersion(context);
        if( version.equals(VERSION) == false ) {
            TosDataManager.setVersion( context, VERSION );
        }
        else {
            return false;
        }
        return true;
    }

    private static class TermsOfServiceHolder {
        static final TermsOfService instance = new TermsOfService();
    }

    private static class SingletonHolder  {
        static final TermsOfService instance = new TermsOfService();
    }

    // Java API
    // ==================================================

    public static int execute(int action, Map<String, Object> map)
    {
        Log.APICalled("int Profile.execute", "Parameters\naction : " + action + ", map : " + map);
        Log.d(TAG, "Parameters\naction : " + action + ", map : " + map);

        // The returned int only says whether work was posted: 1 when posted, -1 when
        // BUY_LIMIT_LEVEL has no sign-in, -999 for an unknown action. The value itself arrives
        // later through the registered TermsOfServiceListener.
        int result = TermsOfService.getInstance().dispatchAction(action, map);

        Log.d(TAG, "result : " + result);
        Log.APIReturn("int Profile.execute", "result : " + result);

        return result;
    }

    public static boolean setTermsOfServiceListener(TermsOfServiceListener listener) {
        Log.APICalled("boolean TermsOfService.setTermsOfServiceListener()", "Parameters\nlistener : " + listener);

        // Returns false for a null listener and leaves any earlier registration in place.
        boolean result = TermsOfService.getInstance().registerListener(listener);

        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean TermsOfService.setTermsOfServiceListener()", "result : " + result);

        return result;
    }


    public static boolean removeTermsOfServiceListener() {
        Log.APICalled("boolean TermsOfService.removeTermsOfServiceListener()", null);

        // Returns false when no listener was registered.
        boolean result = TermsOfService.getInstance().clearTermsOfServiceListener();

        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean TermsOfService.removeTermsOfServiceListener()", "result : " + result);

        return result;
    }

    /**
     * Values match the constants in TermsOfServiceListener and are passed back as the action
     * argument of onReceived.
     */
    public interface Action {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;
    }

    /**
     * onReceived is always posted to the main-looper handler. For BUY_LIMIT_LEVEL the map holds
     * "buyLimitLevel", and for GET_COPPA_STATUS it holds "coppaStatus".
     */
    public interface TermsOfServiceListener {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;

        void onReceived(int action,  Map<String, Object> map);
    }

    /**
     * Handles three paths: /buylimit/level, /buylimit/isshow and /show. Every error path follows
     * the same pattern: send the platform log when enabled, show an alert built from the localized
     * error string with the numeric code appended, and stop. The alert is skipped when the
     * activity is finishing.
     */
    @Override
    public void onDeepLink(final Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        final Context context = activity.getApplicationContext();

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            String tag = "[DeepLink] DeepLink URL is null or empty";
            int code = -5110100;

            if( crashReportEnabled ){
                reportPlatformLog( tag, code);
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            // The strings are looked up by resource name through Utils.getStringId, so the host
            // app must provide these names.
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
            alert.setMessage(message + " [" + code + "]");
            alert.setNegativeButton(confirm, null);

            if (!activity.isFinishing()) {
                alert.create().show();
            }
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            String tag = "[DeepLink] Path is null or empty";
            int code = -5110101;

            if( crashReportEnabled ){
                reportPlatformLog( tag, code);
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
            alert.setMessage(message + " [" + code + "]");
            alert.setNegativeButton(confirm, null);

            if (!activity.isFinishing()) {
                alert.create().show();
            }
            return;
        }

        switch (path) {
            case "/buylimit/level":
                // The host names the app that receives the answer. Without it the level cannot be
                // sent anywhere, so this is an error.
                final String host = uri.getQueryParameter("host");
                Log.d(TAG, "/buylimit/level host: " + host);
                if (TextUtils.isEmpty(host)) {
                    Log.w(TAG, "host is null or empty.");
                    String tag = "[DeepLink] Not Found Host";
                    int code = -5112101;

                    if( crashReportEnabled ){
                        reportPlatformLog( tag, code);
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                    String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
                    alert.setMessage(message + " [" + code + "]");
                    alert.setNegativeButton(confirm, null);

                    if (!activity.isFinishing()) {
                        alert.create().show();
                    }
                    return;
                }

                // Every query parameter, host included, is copied and forwarded. When a name
                // repeats, getQueryParameter returns only the first value.
                final Set<String> keys = uri.getQueryParameterNames();
                final Map<String, String> params = new HashMap<>();
                if (keys != null && keys.size() > 0) {
                    for (String key : keys) {
                        params.put(key, uri.getQueryParameter(key));
                    }
                }

                // The level follows checkBuyLimitLevel's rules. It can be 0 for a disabled
                // feature, a non-target country or an adult, -1 when the page is needed, or a
                // server level. It is sent back through the answer deep link.
                checkBuyLimitLevel(new BuyLimitLevelCallback() {
                    @Override
                    public void onLevelReceived(int level) {
                        TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getLimitLevelUri(host, level, params));
                    }
                });
                break;
            case "/buylimit/isshow":
                String host1 = uri.getQueryParameter("host");
                Log.d(TAG, "/buylimit/isshow host: " + host1);
                if (TextUtils.isEmpty(host1)) {
                    Log.w(TAG, "host is null or empty.");
                    String tag = "[DeepLink] Not Found Host";
                    int code = -5113101;

                    if( crashReportEnabled ){
                        reportPlatformLog( tag, code);
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                    String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
                    alert.setMessage(message + " [" + code + "]");
                    alert.setNegativeButton(confirm, null);

                    if (!activity.isFinishing()) {
                        alert.create().show();
                    }
                    return;
                }

                final Set<String> keys1 = uri.getQueryParameterNames();
                final Map<String, String> params1 = new HashMap<>();
                if (keys1 != null && keys1.size() > 0) {
                    for (String key : keys1) {
                        params1.put(key, uri.getQueryParameter(key));
                    }
                }

                // True only when the feature is enabled and the joined country is a target. The
                // stored level is not checked.
                boolean isInTargetCountry = false;
                if (isBuyLimitEnabled() && isBuyLimitTargetCountry()) {
                    isInTargetCountry = true;
                }

                TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getIsShowUri(host1, isInTargetCountry, params1));
                break;
            case "/show":
                String location = uri.getQueryParameter("location");
                final String showResult = uri.getQueryParameter("showResult");

                final Set<String> keys2 = uri.getQueryParameterNames();
                final Map<String, String> params2 = new HashMap<>();
                if (keys2 != null && keys2.size() > 0) {
                    for (String key : keys2) {
                        params2.put(key, uri.getQueryParameter(key));
                    }
                }

                Log.d(TAG, "/show location: " + location + ", showResult: " + showResult + ", params : " + params2);

                try {

                    // A missing location makes parseInt(null) throw NumberFormatException, which
                    // is handled by the same catch as a non-numeric value.
                    int locationInt = Integer.parseInt(location);

                    // Only the purchase-limit location is supported here, compared with the id
                    // assigned at runtime by setLocation.
                    if (locationInt != BUY_LIMIT) {
                        String tag = "NotSupported location : " + locationInt;
                        Log.w(TAG, tag);
                        int code = -5111102;

                        if( crashReportEnabled ){
                            reportPlatformLog( tag, code);
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        String message = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                        String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                        alert.setMessage(message + " [" + code + "]");
                        alert.setNegativeButton(confirm, null);

                        if (!activity.isFinishing()) {
                            alert.create().show();
                        }
                        return;
                    }

                    String gameToken = SessionImpl.getInstance().getGameToken();
                    if (TextUtils.isEmpty(gameToken)) {
                        Log.w(TAG, "[DeepLink] Not Authenticated");
                        String tag = "[DeepLink] Not Authenticated";
                        int code = -5111001;

                        if( crashReportEnabled ){
                            reportPlatformLog( tag, code);
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        String message = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                        String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                        alert.setMessage(message + " [" + code + "]");
                        alert.setNegativeButton(confirm, null);

                        if (!activity.isFinishing()) {
                            alert.create().show();
                        }

                        // When showResult names a return target, the failure is sent there as "2"
                        // with the error code added to the forwarded parameters.
                        if (!TextUtils.isEmpty(showResult)) {
                            Log.d(TAG, "start showResult deepLink.");
                            params2.put("errorCode", String.valueOf(code));
                            TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params2));
                        }
                        return;
                    }

                    // These checks repeat ones inside checkBuyLimitLevel on purpose. Without them,
                    // checkBuyLimitLevel would return level 0 and showBuyLimitDialog would call
                    // onClosed, so the return deep link would report "1" instead of an error.
                    if (!isBuyLimitEnabled()) {
                        Log.w(TAG, "[BUYLIMIT] Disabled");
                        String tag = "[BUYLIMIT] Disabled";
                        int code = -5104002;

                        if( crashReportEnabled ){
                            reportPlatformLog( tag, code);
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        String message = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                        String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                        alert.setMessage(message + " [" + code + "]");
                        alert.setNegativeButton(confirm, null);

                        if (!activity.isFinishing()) {
                            alert.create().show();
                        }

                        if (!TextUtils.isEmpty(showResult)) {
                            Log.d(TAG, "start showResult deepLink.");
                            params2.put("errorCode", String.valueOf(code));
                            TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params2));
                        }
                        return;
                    }

                    if (!isBuyLimitTargetCountry()) {
                        String countryCode = SessionImpl.getInstance().getJoinedCountryCode();
                        String tag = "[BUYLIMIT] Not target country : " + countryCode;
                        Log.w(TAG, tag);
                        int code = -5104003;

                        if( crashReportEnabled ){
                            reportPlatformLog( tag, code );
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        String message = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                        String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                        alert.setMessage(message + " [" + code + "]");
                        alert.setNegativeButton(confirm, null);

                        if (!activity.isFinishing()) {
                            alert.create().show();
                        }

                        if (!TextUtils.isEmpty(showResult)) {
                            Log.d(TAG, "start showResult deepLink.");
                            params2.put("errorCode", String.valueOf(code));
                            TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params2));
                        }
                        return;
                    }

                    // Bridges the dialog result to the showResult deep link. onClosed sends "1"
                    // with the level now stored, which is the level the page reported or an
                    // existing level when no page was needed. onFailed sends "2". Opened and
                    // rewarded events are only logged.
                    showBuyLimitDialog(new UIView.UIViewListener() {
                        @Override
                        public void onOpened() {
                            Log.d(TAG, "onDeepLink BuyLimit Opened");
                        }

                        @Override
                        public void onClosed() {
                            Log.d(TAG, "onDeepLink BuyLimit Closed");
                            if (!TextUtils.isEmpty(showResult)) {
                                Log.d(TAG, "start showResult deepLink.");
                                Context context = ActivityManager.getInstance().getApplicationContext();
                                String playerId = SessionImpl.getInstance().getPlayerID();
                                int buyLimitLevel = TosDataManager.getBuyLimitLevel(context, playerId);
                                TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "1", String.valueOf(buyLimitLevel), params2));
                            }
                        }

                        @Override
                        public void onFailed() {
                            Log.d(TAG, "onDeepLink BuyLimit Failed");
                            if (!TextUtils.isEmpty(showResult)) {
                                Log.d(TAG, "start showResult deepLink.");
                                TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params2));
                            }
                        }

                        @Override
                        public void onRewarded() {
                            Log.d(TAG, "onDeepLink BuyLimit Rewarded");
                        }
                    });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // Non-numeric and missing locations both end here with the same error code. No
                    // showResult answer is sent on this path.
                    String tag = "Location is not number : " + location;
                    Log.w(TAG, tag);
                    int code = -5111101;

                    if( crashReportEnabled ){
                        reportPlatformLog( tag, code );
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    String message = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                    String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                    alert.setMessage(message + " [" + code + "]");
                    alert.setNegativeButton(confirm, null);

                    if (!activity.isFinishing()) {
                        alert.create().show();
                    }
                    return;
                }
                break;
            default:
                Log.w(TAG, "undefined path.");
                // Any path other than the three handled ones is reported with the path included in
                // the tag.
                String tag = "[DeepLink] Undefined path : " + path;
                int code = -5110102;

                if( crashReportEnabled ){
                    reportPlatformLog( tag, code );
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
                alert.setMessage(message + " [" + code + "]");
                alert.setNegativeButton(confirm, null);

                if (!activity.isFinishing()) {
                    alert.create().show();
                }
                break;
        }
    }


}
