/*
 * Provides one process-wide object that opens a forum web page in a dialog and passes host
 * lifecycle calls to that dialog while it is showing. The static show methods check the activity,
 * the url, the game token and a per-url stored date that suppresses the page for the rest of that
 * day, then wrap the caller's listener and hand off to showDialog. onDeepLink dispatches on the
 * URI path: /callback fires the saved listener's onClosed, /close dismisses the dialog, and /show
 * first resolves the official cafe id or checks that the guild exists, asynchronously, then calls
 * showDeepLink. showDialog runs on the main thread, may swap in the last stored official or guild
 * url, and applies an orientation that the dismiss listener restores to the value captured in
 * onCreatedSession. The dialog, the saved listener, the callback value and the stored urls are
 * fields of this one instance; savedOrientation is static.
 */
package com.zalvovan.forum.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.ForumGuild;
import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.forum.view.common.ForumWebViewDataManager;
import com.zalvovan.forum.view.common.ForumWebViewDeepLinkManager;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.forum.view.common.ForumWebViewLog;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ForumWebView implements IUIView, IDeepLink {
    private static final String TAG = ForumWebView.class.getName();
    /**
     * Set by setLocation. It is static, so the last value given by any caller is the one kept.
     */
    public static int FORUM_WEBVIEW;

    public static final String VERSION = "1.4.1.4100.1";

    /**
     * Passed to showDialog to choose which stored url may replace the requested one. Deep link
     * type 1 maps to TYPE_OFFICIAL and type 2 maps to TYPE_GUILD.
     */
    public static final int TYPE_OFFICIAL = 10;
    public static final int TYPE_GUILD = 20;

    // IUIView
    @Override
    public void setLocation(int location, int deprecated) {
        FORUM_WEBVIEW = location;
    }

    @Override
    public void show(int location, @Nullable UIView.UIViewListener uiViewListener) {
        // This overload has no url to load, so it can only report failure. The listener gets
        // onFailed synchronously and nothing is shown.
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if (uiViewListener != null) {
            uiViewListener.onFailed();
        }
    }

    @Override
    public void close() {
        // Acts only on a dialog that exists and is showing. The field itself is nulled by the
        // dismiss listener set in showDialog, not here.
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.close();
        }
    }

    @Override
    public void onResume() {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onPause();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Behaves the same as close(): a visible dialog is closed, and a missing or hidden one is
        // ignored.
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.close();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    private ForumWebViewDialog forumWebViewDialog;
    private UIView.UIViewListener savedListener;

    /**
     * Builds the message from two string resources looked up by name and appends the code in
     * brackets, so code "-6210101" shows as "<error text> [-6210101]". If a lookup throws
     * Resources.NotFoundException, the exception is printed and no dialog appears.
     */
    private void showAlertDialog(Activity activity, String code) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String errorMessage = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_forum_webview_unexpected_error"));
            String okMessage = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_forum_webview_confirm"));
            builder.setMessage(errorMessage + " [" + code + "]");
            builder.setPositiveButton(okMessage, null);
            builder.create().show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }


    // IDeepLink
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        final Activity activity = ActivityManager.getInstance().getActivity();
        // With no activity there is nothing to host an alert, so this failure returns silently
        // while later failures show a coded alert.
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-6210100");
            return;
        }

        // Despite its name, this holds the URI path, and the switch below matches on it. For
        // example, a link ending in /show?type=1 yields "/show".
        String host = uri.getPath();
        if (TextUtils.isEmpty(host)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-6210101");
            return;
        }

        switch (host) {
            // Reaches only the listener stored by the static show path. Listeners from
            // showDeepLink are never stored there. The dialog is not dismissed here.
            case "/callback":
                if (savedListener != null) {
                    savedListener.onClosed();
                }
                break;
            case "/close":
                if (forumWebViewDialog != null) {
                    // The close log is sent before dismiss. dismiss triggers the OnDismissListener
                    // from showDialog, which restores orientation and nulls forumWebViewDialog.
                    // callbackKit is cleared even when no dialog is open.
                    forumWebViewDialog.sendCloseLog();
                    forumWebViewDialog.dismiss();
                }
                callbackKit = null;
                break;
            case "/show":

                String type = uri.getQueryParameter("type");
                // callback and close are final because the asynchronous listeners below capture
                // them and use them after onDeepLink has returned.
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");
                Log.d(TAG, "/show type: " + type + ", callback: " + callback + ", close: " + close);
                // The token check comes before type parsing, so an unauthenticated /show fails
                // with this code even when its type is invalid.
                if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                    Log.w(TAG, "not authenticated.");
                    showAlertDialog(activity, "-6211001");
                    return;
                }

                try {
                    // deep link type: 1 = official forum, 2 = guild forum
                    int nType = Integer.parseInt(type);
                    if (nType == 1) {
                        // The url is built only after the cafe id arrives asynchronously. A forum
                        // base of "base" and an id of "77" give "base/77".
                        ForumGuild.officialCafeId(new ForumGuild.OfficialCafeIdListener() {
                            @Override
                            public void onReceived(Result result, String id) {
                                if (result.isSuccess()) {
                                    String url = ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + id;
                                    Log.d(TAG, "url : " + url);

                                    // Set only on success and just before showing, so getCallback
                                    // returns it while the deep-linked dialog is open.
                                    callbackKit = callback;
                                    showDeepLink(activity, url, close, TYPE_OFFICIAL, callback);
                                } else {
                                    Log.w(TAG, "Fail to get forum data.");
                                    showAlertDialog(activity, "-6211103");
                                }
                            }
                        });
                    } else if (nType == 2) {
                        // guildId is read and required only for type 2. An empty value stops
                        // before any network request is made.
                        final String guildId = uri.getQueryParameter("guildId");
                        if (TextUtils.isEmpty(guildId)) {
                            Log.w(TAG, "guildId is null or empty.");
                            showAlertDialog(activity, "-6211102");
                            return;
                        }

                        ForumGuild.checkGuildExistence(guildId, new ForumGuild.CheckGuildExistenceListener() {
                            @Override
                            public void onReceived(Result result, boolean existed) {
                                if (result.isSuccess()) {
                                    if (existed) {
                                        // The guild page url joins the game code and guild id with
                                        // an underscore. Code "G" and id "5" give "base/G_5".
                                        String url = ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + com.zalvovan.Configuration.getGameCode() + "_" + guildId;
                                        Log.d(TAG, "url : " + url);

                                        callbackKit = callback;
                                        showDeepLink(activity, url, close, TYPE_GUILD, callback);
                                    } else {
                                        Log.w(TAG, "Not existed guild.");
                                        showAlertDialog(activity, "-6211104");
                                    }
                                } else {
                                    Log.w(TAG, "Fail to get forum data.");
                                    showAlertDialog(activity, "-6211103");
                                }

                            }
                        });
                    } else {
                        Log.w(TAG, "not defined type.");
                        showAlertDialog(activity, "-6211101");
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "invalid type.");
                    showAlertDialog(activity, "-6211101");
                    return;
                }
                break;
            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-6210102");
                break;
        }
    }

    /**
     * The close deep link, when given, starts at once, before the dialog is shown, not when the
     * dialog closes. The dialog always uses a default configuration.
     */
    public void showDeepLink(final Activity activity, String url, final String close, int type, final String callback) {
        if (!TextUtils.isEmpty(close)) {
            Log.d(TAG, "start close deeplink.");
            ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getCloseUri(close));
        }

        showDialog(activity, url, new ForumViewConfiguration.Builder().build(), type, new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                Log.d(TAG, "onDeepLink ForumWebView Opened");
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "onDeepLink ForumWebView Closed");
                // The callback deep link fires on close only when a callback was given.
                // callbackKit is cleared in either case.
                if (!TextUtils.isEmpty(callback)) {
                    Log.d(TAG, "start callback deeplink.");
                    ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getCallbackUri(callback));
                }
                callbackKit = null;
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "onDeepLink ForumWebView Failed");
            }

            @Override
            public void onRewarded() {
                Log.d(TAG, "onDeepLink ForumWebView Rewarded");
                // A reward reported by the page is turned into the rewarded deep link. No listener
                // is notified.
                Uri uri = ForumWebViewDeepLinkManager.getRewardedUri();
                ForumWebViewDeepLinkManager.startDeepLink(uri);
            }
        });
    }


    /**
     * Captured in onCreatedSession. It is reapplied when rotation is off and again when the dialog
     * is dismissed.
     */
    private static int savedOrientation;

    @Override
    public void onCreatedSession() {
        {
            // isNewVersion also saves the current version, so this log is sent once after each
            // change of the stored version, not at every session.
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                ForumWebViewLog.sendNewVersion("Forum", ForumWebView.VERSION, com.zalvovan.core.ConfigurationImpl.getInstance().getGameCode());
            }
        }

        savedOrientation = ActivityManager.getInstance().getActivity().getRequestedOrientation();
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int actionCode) {

    }


    private String callbackKit;

    /**
     * Returns the callback of the deep-linked dialog while it is open. It is null after /close,
     * after either listener's onClosed, or before any /show succeeds.
     */
    public String getCallback() {
        return callbackKit;
    }


    @Deprecated
    public void setConfiguration(ForumViewConfiguration config) {
        Log.w(TAG, "setConfiguration api is deprecated at 1.4.0");
        // Stores the configuration for getConfiguration only. The show paths in this class take
        // their configuration as an argument instead.
        this.configuration = config;
    }

    public ForumViewConfiguration getConfiguration() {
        return this.configuration;
    }

    private ForumViewConfiguration configuration;

    @Deprecated
    public static void setViewConfiguration(ForumViewConfiguration config) {
        ForumWebView.getInstance().setConfiguration(config);
    }

    public static void show(String url, int type, UIView.UIViewListener uiViewListener) {
        // Convenience overload that builds a default ForumViewConfiguration.
        ForumViewConfiguration config = new ForumViewConfiguration.Builder().build();
        show(url, config, type, uiViewListener);
    }

    public static void show(final String url, final ForumViewConfiguration configuration, final int type, final UIView.UIViewListener uiViewListener) {
        Log.d(TAG, "url : " + url + "\nconfiguration : " + configuration + "\nlistener : " + uiViewListener);

        // The checks run in this order, and the first failure calls onFailed without touching any
        // dialog state.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
        } else if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Log.w(TAG, "not authenticated.");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
        } else {
            // The stored string for this url is compared with today's date formatted as yyyyMMdd
            // in the default locale. A match counts as "do not show today".
            String regDate = ForumWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date now = new Date();
            String nowDate = simpleDateFormat.format(now);

            if (regDate.equals(nowDate)) {
                Log.i(TAG, "Not Show Today");
                // The caller receives onClosed without any onOpened, so a suppressed page looks
                // like one that was opened and closed.
                if (uiViewListener != null) {
                    uiViewListener.onClosed();
                }
            } else {
                UIView.UIViewListener listener = new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        if (uiViewListener != null) {
                            uiViewListener.onOpened();
                        }
                    }

                    @Override
                    public void onClosed() {
                        // Closing clears both the saved listener and callbackKit before
                        // forwarding. A later /callback then has nothing to notify.
                        ForumWebView.getInstance().savedListener = null;
                        ForumWebView.getInstance().callbackKit = null;
                        if (uiViewListener != null) {
                            uiViewListener.onClosed();
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (uiViewListener != null) {
                            uiViewListener.onFailed();
                        }
                    }

                    @Override
                    public void onRewarded() {
                        if (uiViewListener != null) {
                            uiViewListener.onRewarded();
                        }
                    }
                };
                // Stored before showDialog posts its work, so a /callback deep link that arrives
                // before the dialog appears still reaches this listener.
                ForumWebView.getInstance().savedListener = listener;
                ForumWebView.getInstance().showDialog(activity, url, configuration, type, listener);
            }
        }
    }

    private void showDialog(final Activity activity, final String url, final ForumViewConfiguration configuration, final int type, final UIView.UIViewListener uiViewListener) {
        // Dialogs and orientation changes must run on the main thread. The work is posted there,
        // so the calling method returns before the dialog exists.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                int theme =com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME;
                Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();
                // The session's common cookies are written for the activity before the dialog is
                // built.
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                Log.d(TAG, "useOrientation :" + useOrientation);
                // Orientation is changed only when useOrientation is on. A null configuration, or
                // one without rotation, falls back to the orientation saved at session creation.
                if (useOrientation) {
                    Log.d(TAG, "change Android Orientation");
                    if (configuration != null && configuration.isUseRotation()) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        activity.setRequestedOrientation(savedOrientation);
                    }
                }

                ForumWebView forumWebView = ForumWebView.getInstance();
                String forumUrl = ConfigurationImpl.getInstance().getForumWebViewURL();
                // Stored urls are reused only when they contain this host as a substring. If the
                // configured forum address changes, the requested url is loaded instead.
                String forumHost = Uri.parse(forumUrl).getHost();
                Log.d(TAG, "forumHost: " + forumHost);

                String startUrl = url;
                // Each type consults only its own stored url, which is set through
                // setLastOfficialUrlUrl or setLastGuildUrl. Other type values always load the
                // requested url.
                if (type == TYPE_OFFICIAL && !TextUtils.isEmpty(forumWebView.lastOfficialUrl)) {
                    Log.d(TAG, "saved official url: " + forumWebView.lastOfficialUrl);

                    // reuse the saved url only if it still points to the current forum host
                    if (forumWebView.lastOfficialUrl.contains(forumHost)) {
                        startUrl = forumWebView.lastOfficialUrl;
                    }
                } else if (type == TYPE_GUILD && !TextUtils.isEmpty(forumWebView.lastGuildUrl)) {
                    Log.d(TAG, "saved guild url: " + forumWebView.lastGuildUrl);

                    // reuse the saved url only if it still points to the current forum host
                    if (forumWebView.lastGuildUrl.contains(forumHost)) {
                        startUrl = forumWebView.lastGuildUrl;
                    }
                }

                // Each call creates a new dialog and stores it in the field that the lifecycle
                // forwarding and close() read.
                forumWebView.forumWebViewDialog = new ForumWebViewDialog(activity, theme, startUrl, configuration, type, uiViewListener);
                forumWebView.forumWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // useOrientation is read when the dialog is dismissed, not when it opens.
                        // Nulling the field turns later lifecycle forwarding into no-ops.
                        if (useOrientation) {
                            Log.d(TAG, "restore saved Orientation");
                            ActivityManager.getInstance().getActivity().setRequestedOrientation(savedOrientation);
                        }
                        ForumWebView.getInstance().forumWebViewDialog = null;
                    }
                });

                forumWebView.forumWebViewDialog.show();

                // Called right after show() on the main thread. In the static show path, the
                // wrapper forwards this to the caller.
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    public void setLastOfficialUrlUrl(String lastOfficialUrl) {
        this.lastOfficialUrl = lastOfficialUrl;
    }

    public void setLastGuildUrl(String lastGuildUrl) {
        this.lastGuildUrl = lastGuildUrl;
    }

    private boolean useOrientation;
    private String lastOfficialUrl;
    private String lastGuildUrl;


    /**
     * Compares the persisted version with VERSION and persists VERSION when they differ. It
     * returns true only on the call that made the change.
     */
    boolean isNewVersion(Context context) {
        String oldVersion = ForumWebViewDataManager.getVersion(context);
        String currentVersion = VERSION;

        boolean changed = false;
        if (!oldVersion.equals(currentVersion)) {
            ForumWebViewDataManager.setVersion(context, currentVersion);
            changed = true;
        }
        return changed;
    }


    /**
     * Takes effect on the next showDialog and on the next dismiss, since both read the field at
     * that time.
     */
    public void setUseOrientation(boolean useOrientation) {
        Log.d(TAG, "setUseOrientation " + useOrientation);
        this.useOrientation = useOrientation;
    }

    /**
     * Private so that getInstance is the only way in. Orientation handling is on by default.
     */
    private ForumWebView() {
        android.util.Log.i(TAG, "[Plug-in Version] Forum : " + VERSION);
        useOrientation = true;
    }

    /**
     * JVM class initialization creates the instance once, on the first call to getInstance.
     */
    private static class ForumWebViewHolder {
        final static ForumWebView instance = new ForumWebView();
    }

    public static ForumWebView getInstance() {
        return ForumWebViewHolder.instance;
    }
}
