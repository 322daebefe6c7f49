/*
 * Handles browser-chrome events for the forum WebView. JavaScript alert and confirm become native
 * AlertDialogs, file-chooser requests go to the owning ForumWebViewDialog, and the progress bar
 * and title text come from a ForumWebViewLayout. Fullscreen custom views are hosted in a
 * FrameLayout, tracked by customView and customViewCallback between show and hide. A request for a
 * new window gets a hidden WebView whose first page start is routed through checkUrlLoading. That
 * method either dispatches deep links, intent:, market:, run and reward URLs, or returns false so
 * the original WebView loads the URL itself.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;

public class ForumWebChromeClient extends WebChromeClient {

    private static final String TAG = ForumWebChromeClient.class.getName();

    /**
     * FORUM_SCHEME and COMMONWEBSHOP_SCHEME are matched with a case-sensitive startsWith on the
     * raw URL, not against the parsed scheme; RUN_URL is matched with contains anywhere in the
     * URL.
     */
    public static final String FORUM_SCHEME = "forum";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String RUN_URL = "run://";

    /**
     * Both spellings are listed because the reward check uses case-sensitive contains.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";
    private static final String ACTION_STRING = "action=";

    /**
     * progressBar, fullScreenView and titleTextView stay null when no layout is given; every use
     * of them checks for null first.
     */
    private Activity activity;
    private ProgressBar progressBar;
    private FrameLayout fullScreenView;
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * The owning dialog takes file-chooser requests and error reports from reportResult, and
     * supplies the URL that the paste case compares hosts against.
     */
    private ForumWebViewDialog dialog;
    private String trackingId;
    private TextView titleTextView;
    private UIView.UIViewListener uiViewListener;

    public ForumWebChromeClient(Activity activity, ForumWebViewLayout layout, String trackingId, ForumWebViewDialog dialog, UIView.UIViewListener uiViewListener) {
        this.activity = activity;
        // fullScreenView is only ever set here; setLayout does not replace it.
        if (layout != null) {
            progressBar = layout.getProgressBar();
            fullScreenView = layout.getFullScreenView();
            titleTextView = layout.getTitleTextView();
        }

        this.trackingId = trackingId;
        this.dialog = dialog;
        this.uiViewListener = uiViewListener;
    }

    public void setLayout(ForumWebViewLayout layout) {
        if (layout == null)
            return;

        // The new views take the visibility and enabled state of the old ones, so swapping layouts
        // mid-page keeps their appearance. If the new layout has no progress bar or title view,
        // the field becomes null and later progress or title updates are skipped.
        ProgressBar progressBar = layout.getProgressBar();
        if (progressBar != null && this.progressBar != null) {
            progressBar.setVisibility(this.progressBar.getVisibility());
            progressBar.setEnabled(this.progressBar.isEnabled());
        }
        this.progressBar = progressBar;

        TextView titleTextView = layout.getTitleTextView();
        if (titleTextView != null && this.titleTextView != null) {
            titleTextView.setVisibility(this.titleTextView.getVisibility());
            titleTextView.setEnabled(this.titleTextView.isEnabled());
        }
        this.titleTextView = titleTextView;
    }

    /**
     * url 디패치
     *
     * @return boolean 조치하였으면 true, 조치하지 않았으면 false
     */
    private boolean checkUrlLoading(final WebView webView, final String url) {
        // Returns true when the URL was consumed here and false when the caller should load it
        // normally; onCreateWindow loads false URLs into the original WebView.
        Log.v(TAG, "checkUrlLoading : " + url);

        // Empty URLs and URLs without a scheme are not handled, so the caller loads them as
        // ordinary navigation.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        } else if (scheme.equalsIgnoreCase(ForumWebViewDeepLinkManager.getScheme())) {

            // For the deep-link scheme, a missing host still returns true, so the URL is swallowed
            // without any action.
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // The nmwebview host dispatches on an exact, case-sensitive path. Every path case,
            // including unknown paths and error reports, falls through to the final return true.
            if ("nmwebview".equalsIgnoreCase(host)) {

                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {

                    // A purchase without productCode is only logged, with no report to the dialog.
                    case "/purchase": {
                        final String productCode = uri.getQueryParameter("productCode");
                        if (!TextUtils.isEmpty(productCode)) {
                            Uri uriPurchase = ForumWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode);
                            ForumWebViewDeepLinkManager.startDeepLink(uriPurchase);
                        } else {
                            Log.d(TAG, "/purchase productCode is null or empty");
                        }
                        break;
                    }

                    case "/reward": {

                        // The listener is told about the reward before the page callback runs. The
                        // callback is invoked with no arguments and only if Utils.isCallbackName
                        // accepts it; for example, callback=done loads javascript:done().
                        if (uiViewListener != null)
                            uiViewListener.onRewarded();

                        String callbackString = uri.getQueryParameter("callback");
                        if (Utils.isCallbackName(callbackString)) {
                            webView.loadUrl("javascript:" + callbackString + "()");
                        }
                        break;
                    }

                    case "/run": {
                        final String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (!TextUtils.isEmpty(gameCode)) {
                            // The game-info URL comes from the session's URL table under the key
                            // gameInfoUrl and is passed to the run-or-install dialog together with
                            // the game code.
                            SessionImpl session = SessionImpl.getInstance();
                            String gameItemUrl = session.getUrl("gameInfoUrl");
                            DialogUtility.showRunorInstallGame(activity, gameItemUrl, gameCode, 0, null);
                        } else {
                            Log.d(TAG, "/run gameCode is null or empty");
                            // Failures in these cases are reported back through the dialog under
                            // the DEEPLINK category with a fixed code and message per case.
                            dialog.reportResult("DEEPLINK", -6211200, "gameCode is null or empty");
                        }
                        break;
                    }

                    case "/show": {
                        final String urlString = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + urlString);
                        if (!TextUtils.isEmpty(urlString)) {
                            // The url query parameter is itself parsed and started as a deep link.
                            ForumWebViewDeepLinkManager.startDeepLink(Uri.parse(urlString));
                        } else {
                            Log.d(TAG, "/show url is null or empty");
                            dialog.reportResult("DEEPLINK", -6211201, "url is null or empey");
                        }
                        break;
                    }

                    case "/copy": {
                        final String copyText = uri.getQueryParameter("text");
                        Log.v("copyText", copyText);
                        if (!TextUtils.isEmpty(copyText)) {
                            // Copying does nothing when the clipboard service is unavailable, and
                            // no error is reported in that case.
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                ClipData clip = ClipData.newPlainText("simple text", copyText);
                                clipboard.setPrimaryClip(clip);
                            }
                        } else {
                            Log.w(TAG, "copyText is null or empty");
                            dialog.reportResult("DEEPLINK", -6211205, "text is nil or empty");
                        }
                        break;
                    }

                    case "/paste":
                    {
                        final String callbackString = uri.getQueryParameter("callback");
                        // The clipboard is read before the callback and host checks; it is sent to
                        // the page only when both checks pass.
                        String clipData = Utils.getClipData(activity);
                        Log.v("clipData", clipData);
                        // Only a page on the host the forum was opened with gets the clipboard
                        if (Utils.isCallbackName(callbackString) && Utils.isSameHost(webView.getUrl(), dialog.getUrl())) {
                            if (!TextUtils.isEmpty(clipData)) {
                                // clipboard text is passed as an escaped JS string literal
                                webView.loadUrl("javascript:" + callbackString + "(" + JSONObject.quote(clipData) + ")");
                            } else {
                                Log.w(TAG, "clipData is null or empty");
                                dialog.reportResult("DEEPLINK", -6211203, "clipData is null or empty");
                            }
                        } else {
                            dialog.reportResult("DEEPLINK", -6211204, "callbackString is null or empty");
                        }
                        break;
                    }

                    default: {
                        Log.w(TAG, "undefined path.");
                        break;
                    }
                }

            } else if ("app.event.manager".equalsIgnoreCase(host)) {
                // This host starts the deep link unchanged and then closes the forum.
                ForumWebViewDeepLinkManager.startDeepLink(uri);
                ForumWebView.getInstance().close();
            } else {
                // Any other host gets a close marker and a callback name appended before launch.
                // The callback comes from ForumWebView, or is "forum" when ForumWebView has none.
                Uri checkedUri = ForumWebViewDeepLinkManager.appendClose(url);
                String callback = ForumWebView.getInstance().getCallback();
                if (TextUtils.isEmpty(callback)) {
                    callback = "forum";
                }
                Uri deeplinkUri = ForumWebViewDeepLinkManager.appendCallback(checkedUri.toString(), callback);
                ForumWebViewDeepLinkManager.startDeepLink(deeplinkUri);
            }

        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                // Clearing component and selector, and adding CATEGORY_BROWSABLE, makes the parsed
                // intent resolve through intent filters to activities that accept browsable
                // launches.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                // A malformed intent URI is only logged, and the method still returns true at the
                // end, so nothing is loaded.
                e.printStackTrace();
            } catch (android.content.ActivityNotFoundException e) {
                // When no activity matches, browser_fallback_url is loaded in the WebView first.
                // Failing that, the store page for the intent's package is opened. With neither,
                // control falls to the final return true.
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        webView.loadUrl(fallbackUrl);
                        return true;
                    }
                    //설치 유도 구글 마켓 페이지 인 경우
                    String fallbackPackage = intent.getPackage();
                    if (!TextUtils.isEmpty(fallbackPackage)) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fallbackPackage));
                        try {
                            activity.startActivity(marketIntent);
                        } catch (ActivityNotFoundException marketException) {
                            marketException.printStackTrace();
                        }
                        return true;
                    }
                }
            }
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                // A market: link is opened as a view intent; if no app can handle it, the failure
                // is only logged and the URL is still treated as handled.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (url.startsWith(FORUM_SCHEME)) {
            // Only click/deeplink is acted on, but any URL starting with the forum prefix returns
            // true.
            if (CLICK_HOST.equals(host) && DEEPLINK_PATH.equals(path)) {
                final String deepLinkUrl = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(deepLinkUrl)) {
                    ForumWebViewDeepLinkManager.startDeepLink(Uri.parse(deepLinkUrl));
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }
        } else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {

            if (CLICK_HOST.equals(host)) {
                final String productCode = uri.getQueryParameter("productCode");
                // productCode is passed to getPurchaseUri as read from the query, which may be
                // null.
                Uri uriPurchase = ForumWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode);
                ForumWebViewDeepLinkManager.startDeepLink(uriPurchase);
            }

        } else if (url.contains(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW");
            final String gameCode = url.substring(RUN_URL.length());
            SessionImpl session = SessionImpl.getInstance();
            String gameItemUrl = session.getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(activity, gameItemUrl, gameCode, 0, null);
        } else if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
            Log.d(TAG, "showViewListener. onRewarded");
            if (uiViewListener != null)
                uiViewListener.onRewarded();

            final int index = url.indexOf(ACTION_STRING);
            if (index > -1) {
                String substring = url.substring(index + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", substring);
                if (isWebUrl(substring))
                    webView.loadUrl(substring);
                return true;
            }
            return false;
        } else {
            return false;
        }
        return true;
    }

    private static boolean isWebUrl(String url) {
        // Only http and https, compared case-insensitively, count as web URLs; a URL with no
        // scheme returns false.
        String s = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(s) || "https".equalsIgnoreCase(s);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

        // With no usable activity the result is cancelled, so the page's alert call returns
        // instead of waiting. Returning true in every case stops the WebView from showing its own
        // dialog.
        if (activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
        } else if (activity.isFinishing()) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
        } else {
            // This local AlertDialog shadows the dialog field inside this branch. Dismissing it
            // with back calls cancel, so result is always completed exactly once.
            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            result.confirm();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            result.cancel();
                        }
                    }).create();

            dialog.show();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

        // OK maps to confirm (true in the page's confirm call); Cancel, back or an outside tap
        // maps to cancel (false).
        if (activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
        } else if (activity.isFinishing()) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
        } else {

            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            result.confirm();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            result.cancel();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            result.cancel();
                        }
                    }).create();

            dialog.show();
        }
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.v(TAG, "onShowFileChooser");
        // Returning true tells the WebView that the dialog now owns filePathCallback and must
        // complete it.
        dialog.onShowFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    // For Android < 3.0
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // These overloads are not overrides; older WebViews call them by name. All three forward
        // only uploadMsg, ignoring acceptType and capture.
        Log.v(TAG, "openFileChooser For Android < 3.0");
        dialog.openFileChooser(uploadMsg);
    }

    // For Android 3.0+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        Log.v(TAG, "openFileChooser For For Android 3.0+");
        dialog.openFileChooser(uploadMsg);
    }

    // For Android 4.1+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.v(TAG, "openFileChooser For For Android 4.1+");
        dialog.openFileChooser(uploadMsg);
    }

    @Override
    public void onProgressChanged(WebView views, int progress) {
        // Progress is applied only while the bar is visible, so a hidden bar keeps its last value.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(TAG, "onShowCustomView");

        // Only one custom view is held at a time; a second request is refused at once by reporting
        // it hidden, and the first one stays.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Without a fullscreen container the view is not attached, but it is still recorded so
        // onHideCustomView can release it.
        if (fullScreenView != null) {
            fullScreenView.setVisibility(View.VISIBLE);
            fullScreenView.addView(view);
        }

        customView = view;
        customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        Log.d(TAG, "onHideCustomView");

        // Only customView is cleared on hide; customViewCallback is replaced on the next show.
        if (customView != null) {
            if (null != fullScreenView) {
                fullScreenView.setVisibility(View.GONE);
                fullScreenView.removeView(customView);
            }

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }

            customView = null;
        }
    }

    /**
     * Called when request new Window.
     *
     * @param view        The WebView needed to Load URL.
     * @param dialog      Whether the new window is a dialog.
     * @param isUserGesture Flag to use user gesture.
     * @param resultMsg   Msg for WebViewTransport.
     */
    @Override
    public boolean onCreateWindow(final WebView view, boolean dialog, boolean isUserGesture, Message resultMsg) {

        Log.v(TAG, "onCreateWindow");

        final WebView currentWebView = view;
        // The new WebView is never shown. When it begins its first page, that URL is run through
        // checkUrlLoading against the original view, loaded there if unhandled, and the popup is
        // stopped. The effect is that popups open in the same view.
        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicn) {

                if (currentWebView != null) {
                    if (!checkUrlLoading(currentWebView, url)) {
                        currentWebView.loadUrl(url);
                    }
                }

                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });

        if (resultMsg != null) {
            // The WebView receives the new view through the WebViewTransport in resultMsg, and
            // sendToTarget is what lets it start loading the popup URL.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (transport != null) {
                transport.setWebView(newWebView);
            }
            resultMsg.sendToTarget();
        }

        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: " + title);

        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        String titleText = "";
        if (!TextUtils.isEmpty(title)) {
            if (!title.contains("://")) {
                if (title.length() <= 50) {
                    titleText = title;
                }
            }
        }
        titleTextView.setText(titleText);
    }

}
