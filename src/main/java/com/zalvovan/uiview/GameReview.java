/*
 * Shows an in-game review prompt from a lazily created singleton, reached either through the
 * plug-in listener API or through deep links. Both entry paths check the permission, the session
 * URLs and the game token. They then fetch review settings from the info URL and filter on the
 * market URL, the open flag, a stored per-player status and an access-count throttle. After that
 * they load a background image and post the ask dialog to the main thread. Choosing to write a
 * review opens a web view with synced cookies and a long query string, and finishing it leads to
 * the reward dialog, while activity results lead to the reward or error dialog. Shared fields such
 * as pinId, reviewInformation and eventListener carry state between these asynchronous steps, so
 * pinId must be set by the permission check before any stored data is read.
 */
package com.zalvovan.uiview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewDeepLinkManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.OpinionContents;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReview implements IUIView, IDeepLink {
    static final String LOG_TAG = GameReview.class.getName();

    /**
     * Sent with every info request, written to local storage by checkAndUpdateVersion and printed
     * by the constructor, so changing it makes onCreatedSession report a new version once.
     */
    public final static String VERSION = "4.7.0.1.8";
    /**
     * Location number stored by setLocation; the /show deep link is rejected unless its location
     * parameter parses to this value. Being static, it is shared regardless of instance.
     */
    public static int GAME_REVIEW;

    /**
     * Only results carrying this request code are handled in onActivityResult; results with any
     * other code are ignored.
     */
    public static final int GAME_REVIEW_REQUEST_CODE = 40407;

    /**
     * Both URLs are re-read from the session on each show attempt; consultUrl is read again later
     * by openReviewWebView to build the reply page address, so it must be set before the review
     * button can be handled.
     */
    private String infoUrl;
    private String consultUrl;
    /**
     * Player ID copied from the session inside checkInternetPermission; it keys the stored status
     * and count, fills cookies and query values, and is passed to the ask dialog.
     */
    String pinId;


    /**
     * Settings parsed from the latest successful info response; each new response replaces it, and
     * its version is part of the storage key for status and count.
     */
    ReviewInformation reviewInformation;

    /**
     * Listener of the dialog flow currently running, set when the ask dialog is created; it
     * receives OPENED, CLOSED and REWARDED. The ask dialog's dismissal leaves it in place so the
     * web view and reward steps can still report, while the reward and error dialogs and onDestroy
     * clear it.
     */
    private GameReviewEventListener eventListener;

    /**
     * Set only by the listener-based show path; the /callback deep link fires CLOSED on it, and
     * that event clears it again along with callback.
     */
    GameReviewEventListener pendingListener;
    /**
     * Callback parameter from a /show deep link, kept until the ask dialog flow reports CLOSED;
     * getCallback exposes it.
     */
    String callback;
    /**
     * A non-null ask dialog marks a flow in progress: both show paths refuse a second request
     * until its dismiss listener resets the field.
     */
    private AskReviewDialog askReviewDialog;
    private RewardReviewDialog rewardReviewDialog;
    private ErrorReviewDialog errorReviewDialog;

    /**
     * Set through setViewConfiguration; if still null when a dialog is about to show, a default
     * built by the builder is stored, so the web view code afterwards reads a non-null value.
     */
    GameReviewViewConfiguration viewConfiguration;


    /**
     * Holder class for lazy creation: the instance is built when getInstance first touches this
     * class, and JVM class initialization makes that creation happen once even with several
     * threads.
     */
    private static class InstanceHolder {
        final static GameReview instance = new GameReview();
    }

    private static class GameReviewHolder {
        final static GameReview instance = new GameReview();
    }

    /**
     * Returns an singleton object.
     */
    public static GameReview getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Logs the argument and stores the look used for later dialogs and web views. An ask dialog
     * already created keeps the configuration it was given, while a web view opened afterwards
     * reads the new one.
     */
    public static void setViewConfiguration(GameReviewViewConfiguration configuration) {
        StringBuilder builder = new StringBuilder();
        builder.append("Parameters\n");
        builder.append("configuration : ").append(configuration);
        String log = builder.toString();
        Log.APICalled("void GameReview.setViewConfiguration()", log);

        Log.d(LOG_TAG, log);
        getInstance().viewConfiguration = configuration;
    }

    /**
     * Show game review dialog.
     *
     * @param listener Event listener {@link GameReviewEventListener}.
     */
    public static void show(GameReviewEventListener listener) {
        // The current activity may be null; showReviewDialog then reports FAILED instead of
        // throwing.
        Activity activity = ActivityManager.getInstance().getActivity();
        getInstance().showReviewDialog(activity, listener);
    }

    /**
     * Private so only the holder creates the instance; it logs the plug-in version once at
     * creation.
     */
    private GameReview() {
        android.util.Log.i(LOG_TAG, "[Plug-in Version] GameReview : " + VERSION);
    }

    /**
     * Dismisses whichever of the three dialogs exists and leaves resetting to their dismiss
     * listeners, which report CLOSED and null the fields. Dismissing the reward dialog this way
     * also runs its listener, which stores the rewarded status.
     */
    @Override
    public void close() {
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }
        if (rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }
        if (errorReviewDialog != null) {
            errorReviewDialog.dismiss();
        }
    }

    /**
     * Returns the callback string of a deep-link-started flow, or null when none is running or
     * after it closed.
     */
    public String getCallback() {
        return callback;
    }

    /**
     * IUIView entry point; forwards game review events to the given UIView listener.
     */
    @Override
    public void show(int flag, UIView.UIViewListener listener) {
        // Adapts the IUIView contract: the flag is not read, and each GameReviewState is forwarded
        // to the matching UIViewListener method.
        show(new GameReviewEventListener() {
            @Override
            public void onEvent(GameReviewState state) {
                // The null check sits inside the adapter, so the review flow still runs and stores
                // its counts even with no UIView listener.
                if (listener == null) return;

                switch (state) {
                    case OPENED:
                        listener.onOpened();
                        break;
                    case FAILED:
                        listener.onFailed();
                        break;
                    case CLOSED:
                        listener.onClosed();
                        break;
                    case REWARDED:
                        listener.onRewarded();
                        break;
                }
            }
        });
    }

    /**
     * Returns false and logs the manifest line when the INTERNET permission is missing. On success
     * it also copies the session player ID into pinId, which every later storage, cookie and URL
     * step depends on, so it must run before those.
     */
    private boolean checkInternetPermission(Context context) {
        if (Utils.checkPermission(context, Manifest.permission.INTERNET) == false) {
            StringBuffer detail = new StringBuffer()
                    .append("Permission Denied\n")
                    .append("Please Check AndroidManifest\n")
                    .append("<uses-permission android:name=\"android.permission.INTERNET\"/>\n");
            Log.e(LOG_TAG, detail.toString());
            return false;
        }

        //PIN_ID 저장
        pinId = SessionImpl.getInstance().getPlayerID();

        return true;
    }

    /**
     * Builds a one-button alert whose text is the localized unexpected-error string followed by
     * the given code in brackets; the button has no handler, so it only closes the alert.
     */
    private void showErrorDialog(final Activity activity, String errorCode) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_unexpected_error"));
            String positive = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_confirm"));

            builder.setMessage(message + " [" + errorCode + "]");
            builder.setPositiveButton(positive, null);

            // The alert is skipped when the activity is finishing, so nothing is attached to a
            // window that is going away.
            if (!activity.isFinishing()) {
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes nine cookies for the review page URL so the web view sends player, device, game and
     * locale data. Old cookies for that URL are expired first, then each pair is set, then the
     * store is flushed.
     */
    private void syncCookies(Context context, String url) {

        String deviceVal = Build.MODEL;
        String gameVersionVal = Utils.getAppVersion(context);
        String gameCodeVal = Configuration.getGameCode();
        StringBuffer cookieString = new StringBuffer();
        // The player ID fills pinId, nickName and userId alike, while osType and nickNameOpenFlag
        // are fixed. Example: a default locale of en_US makes the last pair NS_Lang=en_US.
        cookieString.append("pinId=").append(pinId).append(';')
                .append("device=").append(deviceVal).append(';')
                .append("osType=").append("ANDROID").append(';')
                .append("gameVersion=").append(gameVersionVal).append(';')
                .append("nickName=").append(pinId).append(';')
                .append("nickNameOpenFlag=").append("1").append(';')
                .append("gameCode=").append(gameCodeVal).append(';')
                .append("userId=").append(pinId).append(';')
                .append("NS_Lang=").append(Locale.getDefault().toString());


        // CookieManager.setCookie takes one name=value pair per call, so the string is split on
        // semicolons into the nine pairs set below.
        String[] token = cookieString.toString().split(";");
        // Below API 21 the sync manager must exist before CookieManager is used; from API 21 a
        // flush at the end takes its place.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            //Pre-Lollipop devices need CookieSyncManager
            CookieSyncManager.createInstance(context).startSync();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        //remove old cookie
        String oldCookieString = cookieManager.getCookie(url);
        // getCookie returns null when the URL has no cookies, which skips the expiry step.
        if (oldCookieString != null) {
            String[] oldCookies = oldCookieString.split(";");

            // The loop stops after its first entry, so only the first stored cookie name gets the
            // past expiry date; the setCookie calls below then overwrite any pair with the same
            // name.
            for (String cook : oldCookies) {
                String[] val = cook.split("=");
                if (val.length > 0) {
                    //expires cookie before remove old cookie
                    cookieManager.setCookie(url, val[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
                    if (android.os.Build.VERSION.SDK_INT < 21) {
                        cookieManager.removeExpiredCookie();
                    }
                    break;
                }
            }
        }
        //add cookie
        for (String cook : token) {
            // Each pair is set separately; a name already stored for the URL takes the new value.
            cookieManager.setCookie(url, cook);
        }

        // Persists the cookies, with sync() on old platforms and flush() from API 21, before the
        // web view loads the page.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }

    }

    /**
     * Returns true only when the stored plug-in version differs from VERSION, storing VERSION at
     * the same time, so an immediate second call returns false until VERSION changes.
     */
    boolean checkAndUpdateVersion(Context context) {
        String old_version = GameReviewDataManager.getVersion(context);
        if (!old_version.equals(VERSION)) {
            GameReviewDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }


    /**
     * Listener-based show path. Each synchronous check and each asynchronous step that rejects the
     * request reports FAILED once and stops; success ends in showAskReviewDialog, which then
     * reports OPENED or FAILED itself.
     */
    private void showReviewDialog(Activity activity, final GameReviewEventListener listener) {

        // A non-null ask dialog means a flow is running, so a second request fails instead of
        // stacking dialogs.
        if (askReviewDialog != null) {
            Log.w(LOG_TAG, "Dialog already showing");
            if (listener != null) listener.onEvent(GameReviewState.FAILED);
            return;
        }
        if (activity == null) {
            Log.e(LOG_TAG, "Show review failed - Activity is null");
            if (listener != null) listener.onEvent(GameReviewState.FAILED);
            return;
        }
        // Besides the permission check, this call fills pinId, which the status and count lookups
        // in the response handler rely on.
        if (checkInternetPermission(activity.getApplicationContext()) == false) {
            if (listener != null) listener.onEvent(GameReviewState.FAILED);
            return;
        }

        final SessionImpl session = SessionImpl.getInstance();
        infoUrl = session.getUrl("reviewInfoUrl");
        consultUrl = session.getUrl("reviewConsultUrl");
        // Either session URL missing aborts, since the info request needs one and the reply page
        // needs the other.
        if (infoUrl == null || consultUrl == null) {
            Log.e(LOG_TAG, "GMC2 not contains review_info_url or review_url");
            if (listener != null) listener.onEvent(GameReviewState.FAILED);
            return;
        }
        String translatedPinId = session.getPlayerID();
        // Only a null token is rejected here, while the deep link path also rejects an empty one.
        final String encryptedGToken = session.getGameToken();
        if (encryptedGToken == null) {
            Log.e(LOG_TAG, "gameToken is null");
            Log.w(LOG_TAG, "not authenticated.");
            if (listener != null) listener.onEvent(GameReviewState.FAILED);
            return;
        }

        // The activity captured here is used later in this callback and in the dialog step, which
        // checks isFinishing before showing anything.
        GameReviewNetwork.requestGoodReview(infoUrl, translatedPinId, encryptedGToken, VERSION, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {

                final Context context = activity.getApplicationContext();
                if (result.isSuccess()) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);

                        // A missing errorCode defaults to -1, so a response without it counts as
                        // an error like any non-zero code.
                        int errorCode = json.optInt("errorCode", -1);
                        String errorMessage = json.optString("errorMessage", "");

                        if (errorCode != 0) {
                            Log.e(LOG_TAG, "CustomerSupport error code : " + errorCode + ", server error message : " + errorMessage);
                            if (listener != null) listener.onEvent(GameReviewState.FAILED);
                            return;
                        }

                        // Replaces the shared settings before the remaining checks, so a later
                        // rejection still leaves these new values stored.
                        reviewInformation = new ReviewInformation(json);

                        String market = Configuration.getMarket();
                        if (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) {
                            String packageName = reviewInformation.marketUrl.replace("market://details?id=", "");
                            if (TextUtils.isEmpty(packageName)) {
                                Log.e(LOG_TAG, "Market url not supported : " + reviewInformation.marketUrl + "\nPlease check your game config");
                                if (listener != null) listener.onEvent(GameReviewState.FAILED);
                                return;
                            }
                        }
                        // Rejects a market URL that Utils.isAvailableIntent reports as unusable;
                        // the empty URL produced for unsupported stores goes through the same
                        // check.
                        if (!Utils.isAvailableIntent(context, reviewInformation.marketUrl)) {
                            Log.e(LOG_TAG, "Market url not supported : " + reviewInformation.marketUrl + "\nPlease check your game config");
                            if (listener != null) listener.onEvent(GameReviewState.FAILED);
                            return;
                        }

                        // A missing accessCount defaults to 0, which the throttle check treats as
                        // no throttle.
                        int accessCount = json.optInt("accessCount", 0);
                        // The server must send open as true; a missing flag counts as closed.
                        boolean open = json.optBoolean("open", false);//default value : false
                        if (!open) {
                            Log.w(LOG_TAG, "Not Opend : Please check your game config");
                            if (listener != null) listener.onEvent(GameReviewState.FAILED);
                            return;
                        }


                        // Stored status per player and review version: 3 is written when the
                        // reward dialog is dismissed, and each web view close without a finished
                        // review raises it by one up to 2, so starting from 0 two such closes
                        // block further prompts for this version.
                        int rewardedCode = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInformation.version);

                        if (rewardedCode == 2) {
                            Log.d(LOG_TAG, "User clicked \"Do not show review\"");
                            if (listener != null) listener.onEvent(GameReviewState.FAILED);
                            return;
                        } else if (rewardedCode == 3) {
                            Log.d(LOG_TAG, "User already rewarded");
                            if (listener != null) listener.onEvent(GameReviewState.FAILED);
                            return;
                        }

                        //여기서 count 한번 더 check
                        int count = GameReviewDataManager.loadReviewCount(context, pinId, reviewInformation.version);
                        // Throttle check: the first load (count 0) always shows; after that the
                        // dialog shows only when count is a multiple of accessCount. Example with
                        // accessCount 3: count 0 shows, 1 and 2 are skipped, 3 shows. An
                        // accessCount of 0 here skips the throttle, so the dialog always shows.
                        if (count != 0 && accessCount != 0 && count % accessCount != 0) {
                            // Saving count + 1 is what moves the stored value through the skipped
                            // range toward the next shown multiple; without it the same count
                            // would be skipped on every call.
                            GameReviewDataManager.saveReviewCount(context, pinId, reviewInformation.version, count + 1);
                            Log.d(LOG_TAG, "Server Access Count : " + accessCount + " review open Count : " + count);
                            if (listener != null) listener.onEvent(GameReviewState.FAILED);
                            return;
                        }


                        // The background image is loaded before anything shows; its error code is
                        // not checked, so the dialog proceeds with whatever bitmap arrives.
                        GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInformation.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                            @Override
                            public void onGet(int errorCode, Bitmap bitmap) {
                                reviewInformation.bgImgBitmap = bitmap;
                                // Wraps the caller's listener so a CLOSED event, whether from the
                                // dialogs or from the /callback deep link, first clears
                                // pendingListener and callback; other events pass straight
                                // through.
                                GameReviewEventListener pendingListener = new GameReviewEventListener() {
                                    @Override
                                    public void onEvent(GameReviewState state) {
                                        if (state == GameReviewState.CLOSED) {
                                            GameReview.this.pendingListener = null;
                                            callback = null;
                                        }
                                        if (listener == null) return;
                                        listener.onEvent(state);
                                    }
                                };
                                GameReview.this.pendingListener = pendingListener;

                                if (viewConfiguration == null) {
                                    GameReview.this.viewConfiguration = new GameReviewViewConfiguration.Builder().build();
                                }

                                // count is the value read before the throttle check, and
                                // showAskReviewDialog stores count + 1 only once the dialog
                                // actually shows.
                                showAskReviewDialog(activity, count, viewConfiguration, pendingListener);

                            }
                        });

                        // Returns without an event, because the dialog step reports the outcome
                        // from here on.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null) listener.onEvent(GameReviewState.FAILED);
                        return;
                    }
                } else {
                    // A non-success result from the request likewise reports FAILED.
                    if (listener != null) listener.onEvent(GameReviewState.FAILED);
                    return;
                }
            }
        });
    }

    /**
     * Creates and shows the ask dialog on the main thread for both show paths, which pass
     * different listeners. The given listener becomes eventListener so later dialogs and the web
     * view report to it, and the dismiss listener picks the next step from the button the dialog
     * recorded.
     */
    final void showAskReviewDialog(final Activity activity, final int count, final GameReviewViewConfiguration configuration, final GameReviewEventListener listener) {
        // Posting to the main looper lets the network callbacks, whatever thread they run on,
        // create the dialog on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the post, since another request may have shown a dialog
                // between the caller's check and this run.
                if (askReviewDialog != null) {
                    Log.w(LOG_TAG, "Dialog already showing");
                    if (listener != null) listener.onEvent(GameReviewState.FAILED);
                    return;
                }
                // Overwrites any earlier listener, so a previous flow no longer receives events.
                GameReview.this.eventListener = listener;

                int themeResId;
                // Material theme from API 21 and a translucent no-title theme before it; the
                // reward and error dialogs repeat the same choice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeResId = android.R.style.Theme_Material_NoActionBar;
                } else {
                    themeResId = android.R.style.Theme_Translucent_NoTitleBar;
                }

                askReviewDialog = new AskReviewDialog(activity, themeResId, configuration);
                askReviewDialog.setReviewInformation(reviewInformation);
                askReviewDialog.setPinId(pinId);

                // Runs after any dismissal; its branch decides the next step, and it always clears
                // askReviewDialog so a new show can start.
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The later choice and a plain dismissal both report CLOSED, the review
                        // choice hands reporting to the web view, and the market choice reports
                        // nothing here.
                        if (askReviewDialog.getIsUserClickLater()) {
                            Log.i(LOG_TAG, "User clicked later button");
                            if (eventListener != null)
                                eventListener.onEvent(GameReviewState.CLOSED);
                        } else if (askReviewDialog.getIsUserClickReview()) {
                            Log.i(LOG_TAG, "User clicked Review button");
                            // No CLOSED is sent yet; the web view's close handler either sends it
                            // or moves on to the reward dialog.
                            openReviewWebView();
                        } else if (askReviewDialog.getIsUserClickMarket()) {
                            // The market branch only logs, so no event reaches the listener from
                            // this dismissal.
                            Log.i(LOG_TAG, "User clicked market button");

                        } else {
                            Log.i(LOG_TAG, "User clicked backpressed button");
                            //백버튼 클릭
                            if (eventListener != null)
                                eventListener.onEvent(GameReviewState.CLOSED);
                        }

                        askReviewDialog = null;
                    }
                };

                // On a finishing activity the dialog is dropped and FAILED is reported, leaving
                // the stored count unchanged.
                if (activity.isFinishing() == false) {
                    askReviewDialog.setOnDismissListener(dismissListener);
                    // The window is non-focusable while show() adds it and is made focusable again
                    // right after.
                    askReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    askReviewDialog.show();

                    askReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    GameReviewLog.showReviewView();
                    // The count rises only when the dialog really shows; together with the skip
                    // path this moves the throttle forward.
                    GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInformation.version, count + 1);
                    if (eventListener != null)
                        eventListener.onEvent(GameReviewState.OPENED);

                } else {
                    askReviewDialog = null;
                    if (eventListener != null)
                        eventListener.onEvent(GameReviewState.FAILED);
                }
            }
        });

    }

    /**
     * Shows the reward dialog for the current activity. Its dismissal stores status 3 for this
     * player and review version, which both show paths then refuse; it then sends CLOSED and
     * clears eventListener, ending the flow.
     */
    private void showRewardDialog() {
        final Activity activity = ActivityManager.getInstance().getActivity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.i(LOG_TAG, "User clicked : rewardReView Button");
                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInformation.version, 3);
                        if (eventListener != null)
                            eventListener.onEvent(GameReviewState.CLOSED);

                        eventListener = null;
                        rewardReviewDialog = null;
                    }
                };

                int themeResId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeResId = android.R.style.Theme_Material_NoActionBar;
                } else {
                    themeResId = android.R.style.Theme_Translucent_NoTitleBar;
                }


                // Nothing is shown on a finishing activity, and then no event follows either.
                if (activity.isFinishing() == false) {

                    rewardReviewDialog = new RewardReviewDialog(activity, themeResId, reviewInformation);
                    rewardReviewDialog.setOnDismissListener(dismissListener);
                    rewardReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    rewardReviewDialog.show();
                    rewardReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });
    }

    /**
     * Shows a non-cancelable error dialog after a failed activity result; its dismissal sends
     * CLOSED and clears eventListener, but unlike the reward path it stores no status, so the
     * player can be asked again.
     */
    private void showRewardFailDialog() {
        final Activity activity = ActivityManager.getInstance().getActivity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d(LOG_TAG, "User clicked : error reward confirm Button");
                        if (eventListener != null)
                            eventListener.onEvent(GameReviewState.CLOSED);

                        eventListener = null;
                        errorReviewDialog = null;
                    }
                };

                int themeResId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeResId = android.R.style.Theme_Material_NoActionBar;
                } else {
                    themeResId = android.R.style.Theme_Translucent_NoTitleBar;
                }


                if (activity.isFinishing() == false) {

                    errorReviewDialog = new ErrorReviewDialog(activity, themeResId);
                    // Not cancelable, so back presses and outside touches do not close it; it goes
                    // away only when something calls dismiss on it.
                    errorReviewDialog.setCancelable(false);
                    errorReviewDialog.setOnDismissListener(dismissListener);
                    errorReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    errorReviewDialog.show();
                    errorReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // The failure log is sent only when the dialog actually shows.
                    GameReviewLog.rewardFail();
                }
            }
        });
    }

    /**
     * Opens the reply page in the web view on the main thread, and on close picks between the
     * reward dialog and a plain CLOSED.
     */
    private void openReviewWebView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                final Activity activity = ActivityManager.getInstance().getActivity();
                String gameCode = Configuration.getGameCode();

                StringBuffer url = new StringBuffer();
                // Example: consultUrl X and game code G give X/game/G/reply; the query string is
                // added after the cookies are set.
                url.append(consultUrl).append("/game/").append(gameCode).append("/reply");

                Log.d(LOG_TAG, "review url " + url.toString());

                //Sync cookie
                syncCookies(activity, url.toString());
                // Cookies are keyed to the bare URL, while the web view loads the full URL with
                // the query parameters appended by buildReviewUrl.
                String newUrl = buildReviewUrl(activity.getApplicationContext(), url.toString());

                OpinionContents contents = new OpinionContents(newUrl, viewConfiguration.isUseDetailTitleBar());
                OnWebViewEventListener webViewEventListener = new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState state, WebViewResult result) {
                        switch (state) {
                            case CLOSED:
                                // Result code 1 is logged as a finished review and leads to the
                                // reward dialog, whose dismissal later sends CLOSED.
                                if (result.getResultCode() == 1) {
                                    Log.i(LOG_TAG, "Finished Review");
                                    showRewardDialog();
                                } else {
                                    if (eventListener != null)
                                        eventListener.onEvent(GameReviewState.CLOSED);

                                    // This local holds the stored review status, not the open
                                    // count.
                                    int count = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInformation.version);
                                    // Raises the status by one, capped at 2: 0 becomes 1 and 1
                                    // becomes 2, which both show paths then refuse. A status of 3
                                    // is left alone because it is not below 2.
                                    if (count < 2)
                                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInformation.version, count + 1);
                                }
                                break;
                            default:
                                break;
                        }

                    }
                };

                // Builds and shows the web view with the page contents, the translated view
                // settings and the close listener.
                WebView.contents(contents)
                        .config(buildWebViewConfig(viewConfiguration))
                        .listener(webViewEventListener)
                        .show();

            }
        });
    }

    /**
     * Copies each option of the game review configuration one-to-one into the web view's config,
     * including the five controller-bar buttons.
     */
    private WebViewConfig buildWebViewConfig(GameReviewViewConfiguration configuration) {
        GameReviewViewConfiguration.ControllerBarConfiguration controllerConfig = configuration.getControllerBarConfiguration();
        WebViewConfig.ControllerBarConfig barConfig = new WebViewConfig.ControllerBarConfig()
                .useBack(controllerConfig.isUseBack())
                .useForward(controllerConfig.isUseForward())
                .useRefresh(controllerConfig.isUseRefresh())
                .useBrowser(controllerConfig.isUseBrowser())
                .useShare(controllerConfig.isUseShare());

        WebViewConfig config = new WebViewConfig()
                .useTitleBar(configuration.isUseTitleBar())
                .useDim(configuration.isUseDim())
                .strokeColor(configuration.getStrokeColor())
                .useProgressBar(configuration.isUseProgressBar())
                .useControllerBar(configuration.isUseControllerBar())
                .controllerBarConfig(barConfig);

        return config;
    }

    /**
     * Builds a JSON object string that maps each channel name to its channel ID, skipping channels
     * with an empty ID; names and IDs are inserted as they are. Example: a→1, b→empty, c→7 gives
     * {"a":"1","c":"7"}; with no usable channel the result is the empty string.
     */
    private String getChannelJson() {

        StringBuilder builder = new StringBuilder();
        Set<String> names = ChannelManager.getInstance().getChannelKeys();
        if (names != null) {
            for (String name : names) {
                String channelID = ChannelManager.getInstance().getChannelID(name);
                if (TextUtils.isEmpty(channelID)) continue;
                // The first pair opens the object with {" and each later one starts with ",", so
                // the quote closing the previous value is written by the next pair or by the
                // suffix below.
                if (builder.length() == 0) {
                    builder.append("{\"");
                } else {
                    builder.append("\",\"");
                }
                builder.append(name);
                builder.append("\":\"");//no white space
                builder.append(channelID);
            }
        }

        // Closes the last value and the object only when at least one pair was written, keeping
        // the empty case empty.
        if (builder.length() != 0) {
            builder.append("\"}");
        }

        return builder.toString();
    }

    /**
     * Appends the review page query string: fixed codes, the player ID under several names, OS,
     * device, version, locale and store data, the channel JSON, and every network extension pair.
     */
    private String buildReviewUrl(Context context, String url) {
        String lcCountry = SessionImpl.getInstance().getCountryCode();
        String lcLocale = ConfigurationImpl.getInstance().getLanguage();
        // Falls back to the device's default locale when the configured language is empty.
        if (TextUtils.isEmpty(lcLocale)) {
            lcLocale = Locale.getDefault().toString();
        }
        String osVersion = Build.VERSION.RELEASE;
        String gameVersion = Utils.getAppVersion(context);
        String deviceVal = Build.MODEL;

        StringBuffer newUrl = new StringBuffer();
        newUrl.append(url);
        // Values go through Uri.encode, so spaces, quotes and braces, such as those in the channel
        // JSON, become percent escapes.
        newUrl.append("?gameCode=").append(Uri.encode(Configuration.getGameCode()));
        newUrl.append("&consultType=").append(Uri.encode("SDTY0003"));
        newUrl.append("&consultUserPinId=").append(Uri.encode(pinId));
        newUrl.append("&pinId=").append(Uri.encode(pinId));
        newUrl.append("&nickName=").append(Uri.encode(pinId));
        newUrl.append("&userId=").append(Uri.encode(pinId));
        newUrl.append("&partnerCode=").append(Uri.encode("zalvovan"));
        newUrl.append("&osType=").append(Uri.encode("DVTY0001"));
        newUrl.append("&osVersion=").append(Uri.encode(osVersion));
        newUrl.append("&gameVersion=").append(Uri.encode(gameVersion));
        newUrl.append("&lcCountry=").append(Uri.encode(lcCountry));
        newUrl.append("&lcLocale=").append(Uri.encode(lcLocale));
        newUrl.append("&device=").append(Uri.encode(deviceVal));
        newUrl.append("&channelUserId=").append(Uri.encode(getChannelJson()));
        newUrl.append("&nickNameOpenFlag=").append("1");
        newUrl.append("&store=").append(Uri.encode(Configuration.getMarket()));
        newUrl.append("&sdkVer=").append(Uri.encode(Configuration.getSDKVersion()));
        newUrl.append("&nmlocalizedlevel=").append(Uri.encode(Configuration.getLocalizedLevel()));

        // Extension keys are appended as they are and only their values are encoded; a key that
        // matches one used above appears twice in the query.
        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (keys != null) {
            for (String key : keys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                newUrl.append("&").append(key);
                newUrl.append("=").append(Uri.encode(value));
            }
        }

        return newUrl.toString();
    }


    /**
     * Handle result of plugged activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the result of the activity started for the review; resultCode 0 takes the reward
        // path and any other value the error dialog.
        if (requestCode == GAME_REVIEW_REQUEST_CODE) {
            if (resultCode == 0) {
                Log.i(LOG_TAG, "Comeback : review popup");

                // Dismissing the ask dialog runs its dismiss listener, which may report CLOSED
                // depending on the button it recorded, before the reward dialog appears.
                if (askReviewDialog != null && askReviewDialog.isShowing()) {
                    askReviewDialog.dismiss();
                }
                // The reward dialog is posted to the main thread, so REWARDED below reaches the
                // listener before that dialog shows; its later dismissal sends CLOSED.
                showRewardDialog();

                if (eventListener != null) {
                    eventListener.onEvent(GameReviewState.REWARDED);
                }

            } else {

                // Failure shows the error dialog instead, with no REWARDED event.
                showRewardFailDialog();
            }
        }

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    /**
     * Runs on session creation and sends the new-version log only when checkAndUpdateVersion
     * reports a change from the stored version.
     */
    @Override
    public void onCreatedSession() {
        if (checkAndUpdateVersion(ActivityManager.getInstance().getApplicationContext())) {
            GameReviewLog.sendNewVersion("GameReview", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Dismisses any open dialog and drops the listener, so later dialog or web view events reach
     * no listener.
     */
    @Override
    public void onDestroy() {

        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }
        if (rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }
        if (errorReviewDialog != null) {
            errorReviewDialog.dismiss();
        }

        eventListener = null;
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onUpdatedSession(int profileType) {

    }

    /**
     * Only location is kept; subLocation is not stored.
     */
    @Override
    public void setLocation(int location, int subLocation) {
        GAME_REVIEW = location;
    }

    /**
     * Deep link entry for /show, /close and /callback. Failures show an alert with an error code
     * instead of a listener event, and a null activity only logs.
     */
    @Override
    public void onDeepLink(Uri uri) {

        Log.d(LOG_TAG, "onDeepLink: " + uri);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(LOG_TAG, "activity is null");
            return;
        }
        // The activity is checked first because every error path below needs it for the alert.
        if (uri == null) {
            Log.w(LOG_TAG, "onDeepLink: uri is null");
            showErrorDialog(activity, "-5610100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(LOG_TAG, "path is null or empty.");
            showErrorDialog(activity, "-5610101");
            return;
        }

        // /show repeats the listener path's checks with alert codes, /close forwards a close ID to
        // the web view broadcast, and /callback completes a listener-path flow.
        switch (path) {
            case "/show": {
                String location = uri.getQueryParameter("location");
                String callback = uri.getQueryParameter("callback");
                String close = uri.getQueryParameter("close");
                Log.d(LOG_TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);
                try {
                    // Integer.parseInt throws NumberFormatException for a missing or non-numeric
                    // location, which the catch turns into the same alert as a mismatch.
                    if (Integer.parseInt(location) != GAME_REVIEW) {
                        Log.w(LOG_TAG, "not defined location.");
                        showErrorDialog(activity, "-5611101");
                        return;
                    } else if (checkInternetPermission(activity.getApplicationContext()) == false) {
                        Log.w(LOG_TAG, "invalid configuration.");
                        showErrorDialog(activity, "-5611102");
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(LOG_TAG, "wrong location.");
                    showErrorDialog(activity, "-5611101");
                    return;
                }

                final SessionImpl session = SessionImpl.getInstance();
                String translatedPinId = session.getPlayerID();
                String encryptedGToken = session.getGameToken();
                // Both empty and null tokens are rejected here.
                if (TextUtils.isEmpty(encryptedGToken)) {
                    Log.w(LOG_TAG, "not authenticated.");
                    showErrorDialog(activity, "-5610001");
                    return;
                }

                infoUrl = session.getUrl("reviewInfoUrl");
                consultUrl = session.getUrl("reviewConsultUrl");
                if (infoUrl == null || consultUrl == null) {
                    Log.w(LOG_TAG, "reviewInfoUrl / reviewUrl is null or empty.");
                    showErrorDialog(activity, "-5611002");
                    return;
                }

                // Same info request as the listener path; each rejection maps to its own alert
                // code, and success ends in showAskReviewDialog with a deep-link listener.
                GameReviewNetwork.requestGoodReview(infoUrl, translatedPinId, encryptedGToken, VERSION, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {

                        if (result.isSuccess()) {
                            JSONObject json = null;
                            try {
                                json = new JSONObject(response);

                                int errorCode = json.optInt("errorCode", -1);
                                json.optString("errorMessage", "");

                                if (errorCode != 0) {
                                    Log.w(LOG_TAG, "Fail to get reviewInfo data");
                                    showErrorDialog(activity, "-5611103");
                                    return;
                                }

                                reviewInformation = new ReviewInformation(json);

                                String market = Configuration.getMarket();
                                if (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) {
                                    String packageName = reviewInformation.marketUrl.replace("market://details?id=", "");
                                    if (TextUtils.isEmpty(packageName)) {
                                        Log.e(LOG_TAG, "Market url not supported" + reviewInformation.marketUrl + "\nPlease check your game config");
                                        Log.w(LOG_TAG, "invalid reviewInfo configuration.");
                                        showErrorDialog(activity, "-5611104");
                                        return;
                                    }
                                }
                                if (!Utils.isAvailableIntent(activity.getApplicationContext(), reviewInformation.marketUrl)) {
                                    Log.e(LOG_TAG, "Market url not supported : " + reviewInformation.marketUrl + "\nPlease check your game config");
                                    Log.w(LOG_TAG, "invalid reviewInfo configuration.");
                                    showErrorDialog(activity, "-5611104");
                                    return;
                                }

                                int accessCount = json.optInt("accessCount", 0);
                                boolean open = json.optBoolean("open", false);//default value : false
                                if (!open) {
                                    Log.w(LOG_TAG, "Not Opend : Please check your game config");
                                    Log.w(LOG_TAG, "invalid reviewInfo configuration.");
                                    showErrorDialog(activity, "-5611104");
                                    return;
                                }

                                // Same stored status as the listener path, keyed by pinId from the
                                // permission check above and the new review version.
                                int rewardedCode = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInformation.version);
                                if (rewardedCode == 2) {
                                    Log.d(LOG_TAG, "User clicked \"Do not show review\"");
                                    showErrorDialog(activity, "-5611105");
                                    return;
                                } else if (rewardedCode == 3) {
                                    Log.d(LOG_TAG, "User already rewarded");
                                    showErrorDialog(activity, "-5611106");
                                    return;
                                }

                                // The count read here is stored as count + 1 either by the skip
                                // branch below or by showAskReviewDialog when the dialog shows.
                                int count = GameReviewDataManager.loadReviewCount(activity.getApplicationContext(), pinId, reviewInformation.version);
                                // Same throttle rule as the listener path: count 0 always shows,
                                // and after that only multiples of accessCount do. An accessCount
                                // of 0 skips the throttle here.
                                if (count != 0 && accessCount != 0 && count % accessCount != 0) {
                                    GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInformation.version, count + 1);
                                    Log.d(LOG_TAG, "Server Access Count : " + accessCount + " review open Count : " + count);
                                    Log.w(LOG_TAG, "Skipped because of access count");
                                    showErrorDialog(activity, "-5611107");
                                    return;
                                }

                                // The bitmap error code is not checked, as in the listener path.
                                GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInformation.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                    @Override
                                    public void onGet(int errorCode, Bitmap bitmap) {
                                        reviewInformation.bgImgBitmap = bitmap;

                                        // Stores the deep link's callback before the dialog is
                                        // requested, so getCallback returns it while the flow
                                        // runs.
                                        GameReview.this.callback = callback;
                                        // The close parameter, when present, is launched as a deep
                                        // link right away, before the ask dialog is posted.
                                        if (!TextUtils.isEmpty(close)) {
                                            Log.d(LOG_TAG, "start close deeplink.");
                                            GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCloseUri(close));
                                        }

                                        if (viewConfiguration == null) {
                                            GameReview.this.viewConfiguration = new GameReviewViewConfiguration.Builder().build();
                                        }
                                        // This listener turns events into deep links: CLOSED
                                        // launches the callback link if one was given, REWARDED
                                        // launches the rewarded link, and OPENED and FAILED only
                                        // log. pendingListener is not set on this path, so
                                        // /callback has no effect on it.
                                        showAskReviewDialog(activity, count, viewConfiguration, new GameReviewEventListener() {
                                            @Override
                                            public void onEvent(GameReviewState state) {
                                                switch (state) {
                                                    case OPENED:
                                                        Log.d(LOG_TAG, "onDeepLink GameReview Opened");
                                                        break;
                                                    case FAILED:
                                                        Log.d(LOG_TAG, "onDeepLink GameReview Failed");
                                                        break;
                                                    case CLOSED:
                                                        Log.d(LOG_TAG, "onDeepLink GameReview Closed");
                                                        if (!TextUtils.isEmpty(callback)) {
                                                            Log.d(LOG_TAG, "start callback deeplink.");
                                                            GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCallbackUri(callback));
                                                        }
                                                        // Cleared on every CLOSED, so a later flow does not
                                                        // reuse the old callback.
                                                        GameReview.this.callback = null;
                                                        break;
                                                    case REWARDED:
                                                        Log.d(LOG_TAG, "onDeepLink GameReview Rewarded");
                                                        GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getRewardedUri());
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                });
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.w(LOG_TAG, "Fail to get reviewInfo data");
                                showErrorDialog(activity, "-5611103");
                                return;
                            }
                        } else {
                            Log.w(LOG_TAG, "Fail to get reviewInfo data");
                            showErrorDialog(activity, "-5611103");
                            return;
                        }
                    }
                });
            }
            break;
            // The close ID is null when the query lacks it and is passed on either way.
            case "/close": {
                String closeId = uri.getQueryParameter("closeId");
                WebViewBroadcast.requestClose(null, closeId);
            }
            break;
            // Acts only on a listener-path flow, whose pending listener clears itself on CLOSED;
            // otherwise nothing happens.
            case "/callback": {
                if (pendingListener != null) {
                    pendingListener.onEvent(GameReviewState.CLOSED);
                }
            }
            break;
            // Unknown paths show an alert.
            default:
                Log.w(LOG_TAG, "undefined path.");
                showErrorDialog(activity, "-5610102");
                return;
        }
    }

    /**
     * Review settings parsed from the info response: texts for the ask and reward dialogs, the
     * store-specific market URL, the background image URL and loaded image, and the review version
     * used in storage keys.
     */
    public class ReviewInformation {
        public String title;
        public String description;
        public String buttonMarket;
        public String buttonOpinion;
        public String buttonLater1;
        public String buttonLater2;
        public String rewardTitle;
        public String rewardDesc;
        public String buttonClose;
        public String marketUrl;
        public String bgImgUrl;
        /**
         * Used with pinId as the key for the stored status and count; 0 when missing.
         */
        public long version;
        public String locale;

        /**
         * Filled after construction by the image load callback, just before the ask dialog is
         * requested.
         */
        public Bitmap bgImgBitmap;

        /**
         * Every field uses an opt getter with a default, so missing keys do not throw: strings
         * become empty and version becomes 0.
         */
        public ReviewInformation(JSONObject json) {

            title = json.optString("title", "");
            description = json.optString("description", "");
            buttonMarket = json.optString("buttonMarket", "");
            buttonOpinion = json.optString("buttonOpinion", "");
            buttonLater1 = json.optString("buttonLater1", "");
            buttonLater2 = json.optString("buttonLater2", "");
            rewardTitle = json.optString("rewardTitle", "");
            rewardDesc = json.optString("rewardDesc", "");
            buttonClose = json.optString("buttonClose", "");

            // A missing or non-object marketUrl becomes an empty object, so resolveMarketUrl still
            // applies its store rules and the Google prefix.
            JSONObject marketUrlObj = json.optJSONObject("marketUrl");
            marketUrl = resolveMarketUrl(marketUrlObj != null ? marketUrlObj : new JSONObject());
            bgImgUrl = json.optString("bgImgUrl", "");
            version = json.optLong("version", 0);
            locale = json.optString("locale", "");

        }

        private String resolveMarketUrl(JSONObject json) {
            String marketUrl = "";
            String market = Configuration.getMarket();
            if (TextUtils.isEmpty(market)) {
                return marketUrl;
            }
            if (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) {
                marketUrl = json.optString("googlePackage");
                if (!marketUrl.contains("market://details?id=")) {
                    marketUrl = "market://details?id=" + marketUrl;
                }

            } else if (market.equalsIgnoreCase("onestore") || market.equalsIgnoreCase("tStore")) {
                marketUrl = json.optString("tStorePackage");
            } else {
                Log.i(LOG_TAG, "Market not supported : " + market);
            }
            return marketUrl;
        }
    }

}
