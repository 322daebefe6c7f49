/*
 * Shows a web page in a CommonWebViewDialog over the current activity, on request from the static
 * show API or from deep links whose path is /show, /close or /callback. The singleton holds the
 * current dialog, the listener given to the dialog by show, and the callback value from a /show
 * link. Lifecycle events from the host reach the dialog only while it is showing. show first
 * compares a date stored for the URL with today's date and, on a match, reports onClosed without
 * showing anything. The dialog is always built on the main thread through a posted Runnable, so
 * the dialog field changes only after show returns.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.UIView.UIViewListener;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.common.CommonWebViewLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonWebView implements IUIView, IDeepLink {

    public static final String VERSION = "1.4.2.4007.6";
    private static final String TAG = CommonWebView.class.getName();

    /**
     * Replaced by every showDialog call; a previous dialog is not closed when the field is
     * overwritten.
     */
    private CommonWebViewDialog dialog;
    /**
     * Set by the static show to its wrapping listener so that a /callback deep link can fire
     * onClosed; the wrapper clears it again.
     */
    private UIViewListener viewListener;
    /**
     * Callback value from the last /show deep link; /close, the deep-link dialog's close and the
     * wrapper's onClosed all clear it.
     */
    private String callback;

    /**
     * Only setLocation writes this static.
     */
    public static int COMMON_WEBVIEW = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * 생성된 인스턴스를 가진다
     *
     * @return {@link CommonWebView}의 인스턴스
     */
    public static CommonWebView getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 현재 화면 안에 보여진 WebView를 종료한다
     */
    @Override
    public void close() {
        // Acts only while the dialog is showing, and otherwise does nothing.
        if (dialog != null && dialog.isShowing())
            dialog.close();
    }

    public String getCallback() {
        return callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Configuration 변경 시 호출된다
     *
     * @param newConfig(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (dialog != null && dialog.isShowing())
            dialog.onConfigurationChanged();
    }

    /**
     * 현재 진입한 액티비티에서 세션 초기화가 완료되었을 때 호출된다
     */
    @Override
    public void onCreatedSession() {

        // refreshVersion is true only when the stored version differs from VERSION, so the version
        // log is sent once per change rather than on every session.
        if (refreshVersion(ActivityManager.getInstance().getApplicationContext())) {
            CommonWebViewLog.sendNewVersion("CommonWebView", CommonWebView.VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        // An activity is needed both to show the page and to show error dialogs, so without one
        // the link is dropped after a warning.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showErrorDialog(activity, "-5010100");
            return;
        }

        // The path must match a case exactly: a link with path /show?url=... selects the first
        // case, while a path such as /show/ falls to default.
        String path = uri.getPath();

        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showErrorDialog(activity, "-5010101");
            return;
        }

        switch (path) {
            case "/show": {
                final String url = uri.getQueryParameter("url");
                final String callbackValue = uri.getQueryParameter("callback");
                final String closeValue = uri.getQueryParameter("close");
                Log.d(TAG, "/show url: " + url + ", callback: " + callbackValue + ", close: " + closeValue);

                if (TextUtils.isEmpty(url)) {
                    Log.w(TAG, "url is null or empty.");
                    showErrorDialog(activity, "-5011002");
                    return;
                }

                // Stored before the close link is started and before the dialog is posted.
                callback = callbackValue;

                // The close deep link starts right away, before the dialog has been created on the
                // main thread.
                if (!TextUtils.isEmpty(closeValue)) {
                    Log.d(TAG, "start close deeplink.");
                    CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCloseUri(closeValue));
                }

                // This path uses the default configuration and does not set viewListener, so a
                // later /callback link does not reach this listener.
                showDialog(activity, url, new CommonWebViewConfiguration.Builder().build(), new UIViewListener() {
                    @Override
                    public void onClosed() {
                        Log.d(TAG, "onDeepLink CommonWebView Closed");
                        if (!TextUtils.isEmpty(callbackValue)) {
                            Log.d(TAG, "start callback deeplink.");
                            // The callback link is started only on close, and only when the /show
                            // link carried a callback value.
                            CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCallbackUri(callbackValue));
                        }
                        callback = null;
                    }
                    @Override
                    public void onFailed() { Log.d(TAG, "onDeepLink CommonWebView Failed"); }
                    @Override
                    public void onOpened() { Log.d(TAG, "onDeepLink CommonWebView Opened"); }
                    @Override
                    public void onRewarded() {
                        Log.d(TAG, "onDeepLink CommonWebView Rewarded");
                        // Started on every reward event, whether or not any callback value was
                        // given.
                        CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getRewardedUri());
                    }
                });

                break;
            }
            case "/close": {
                // Dismisses the current dialog without checking isShowing; the dialog reference is
                // kept.
                if (dialog != null) {
                    dialog.dismiss();
                }
                callback = null;
                break;
            }
            case "/callback": {
                // With the wrapper from show, this onClosed clears viewListener and callback, so a
                // second /callback finds no listener.
                if (viewListener != null) {
                    viewListener.onClosed();
                }
                break;
            }
            default: {
                Log.w(TAG, "undefined path.");
                showErrorDialog(activity, "-5010102");
                break;
            }
        }
    }

    @Override
    public void onInitializedSession() {}

    @Override
    public void onSignedSession() {}

    @Override
    public void onUpdatedSession(int accountType) {}

    /**
     * 현재 진입한 액티비티가 Destroy 될 때 호출된다.
     */
    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.close();
        }
    }

    /**
     * 현재 진입한 액티비티가 Pause 될 때 호출된다.
     */
    @Override
    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.onPause();
        }
    }

    /**
     * 현재 실행 중인 액티비티가 Stop.
     */
    @Override
    public void onStop() {

    }

    /**
     * 현재 진입한 액티비티가 Resume 될 때 호출된다.
     */
    @Override
    public void onResume() {
        if (dialog != null && dialog.isShowing()) {
            dialog.onResume();
        }
    }

    @Override
    public void setLocation(int location, int position) {
        // Only the location is stored; position is ignored.
        COMMON_WEBVIEW = location;
    }

    @Override
    public void show(int location, @Nullable UIViewListener listener) {
        // This overload has no URL to load, so it always ends in onFailed.
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if (listener != null) {
            listener.onFailed();
        }
    }

    /**
     * 생성자
     */
    private CommonWebView() {
        android.util.Log.i(TAG, "[Plug-in Version] CommonWebView : " + VERSION);
    }

    private static class InstanceHolder {
        static final CommonWebView instance = new CommonWebView();
    }

    /**
     * @param url
     * @param listener (UIViewListener)
     */
    public static void show(String url, UIViewListener listener) {
        String logString = "Parameters\nurl : " + url + "\nlistener : " + listener;
        Log.APICalled("void CommonWebView.show()", logString);
        Log.d(TAG, logString);

        // Delegates with a default configuration built from an empty Builder.
        show(url, new CommonWebViewConfiguration.Builder().build(), listener);
    }

    /**
     * 전달받은 URL과 설정값을 이용해 WebView를 화면에 표시한다
     *
     * @param url           WebView를 표시하기 위해 사용하는 URL 주소
     * @param configuration (CommonWebViewConfiguration)
     * @param listener      (UIViewListener)
     */
    public static void show(String url, CommonWebViewConfiguration configuration, final UIViewListener listener) {
        String logString = "Parameters\nurl : " + url + "\nconfiguration : " + configuration + "\nlistener : " + listener;
        Log.APICalled("void CommonWebView.show()", logString);
        Log.d(TAG, logString);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            final String errorMessage = "activity is null";
            Log.w(TAG, errorMessage);
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        // The stored value for this URL is compared with today's date as yyyyMMdd; equality means
        // the page was marked not to show today.
        String result = CommonWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        if (!result.equals(today)) {
            // Clears the singleton's viewListener and callback before forwarding onClosed, so the
            // caller's handler sees a clean state and may start a new show.
            UIViewListener wrappedListener = new UIViewListener() {
                @Override
                public void onClosed() {
                    CommonWebView.getInstance().viewListener = null;
                    CommonWebView.getInstance().callback = null;

                    if (listener != null) {
                        listener.onClosed();
                    }
                }

                @Override
                public void onFailed() {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }

                @Override
                public void onOpened() {
                    if (listener != null) {
                        listener.onOpened();
                    }
                }

                @Override
                public void onRewarded() {
                    if (listener != null) {
                        listener.onRewarded();
                    }
                }
            };

            // Assigned at once on the calling thread, while the dialog itself is built later on
            // the main thread.
            getInstance().viewListener = wrappedListener;
            getInstance().showDialog(activity, url, configuration, wrappedListener);

        } else {
            // A suppressed page reports onClosed, not onFailed, so the caller handles it like a
            // normal close.
            Log.i(TAG, "Not Show Today");
            if (listener != null) {
                listener.onClosed();
            }
        }
    }

    /**
     * Error code is appended in brackets after a message found by resource name; a missing string
     * resource is caught so that the error path cannot crash.
     */
    private void showErrorDialog(Activity activity, String errorCode) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_confirm"));
            alert.setMessage(message + " [" + errorCode + "]");
            alert.setPositiveButton(confirm, null);
            alert.create().show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showDialog(final Activity activity,
                            final String url,
                            final CommonWebViewConfiguration configuration,
                            final UIViewListener listener) {
        // Posting to the main looper lets show be called from any thread; even a call from the
        // main thread runs the body later.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                        android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Translucent_NoTitleBar;

                // Cookies are set before the dialog that receives the URL is created.
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookies);
                CommonWebView instance = CommonWebView.getInstance();
                instance.dialog = new CommonWebViewDialog(activity, theme, url, configuration, listener);
                // shown without focus first, focus is allowed again right after
                instance.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                instance.dialog.show();
                // Cleared only after show() has added the window, so the window can take input
                // from then on.
                instance.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                if (listener != null) {
                    // Fired here right after show() on the main thread, not by the dialog, so it
                    // reports that the dialog was shown, not that the page loaded.
                    listener.onOpened();
                }
            }
        });
    }

    /**
     * Writes VERSION and returns true when the stored version differs; a second call then finds
     * them equal and returns false.
     */
    boolean refreshVersion(Context context) {
        String version = CommonWebViewDataManager.getVersion(context);
        if (!version.equals(CommonWebView.VERSION)) {
            CommonWebViewDataManager.setVersion(context, CommonWebView.VERSION);
            return true;
        }

        return false;
    }
}
