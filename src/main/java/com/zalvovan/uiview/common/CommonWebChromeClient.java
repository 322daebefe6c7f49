/*
 * Connects a WebView's browser-side events to its hosting activity. JavaScript alert and confirm
 * calls become AlertDialogs, and load progress and page titles go to views taken from a
 * CommonWebViewLayout. Fullscreen video is moved into a separate container. Links that open a new
 * window are not shown in a new view: a throwaway WebView catches the first URL and passes it to
 * handleUrl on the WebView that asked. handleUrl routes deep links, intent and market links, game
 * runs and reward hooks, or else lets the URL load normally. The constructor captures the
 * activity, the layout views and a random id, and setLayout can swap the views later.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

public class CommonWebChromeClient extends WebChromeClient {

    private static final String TAG = CommonWebChromeClient.class.getName();

    public static final String RUN_URL = "run://";

    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";
    public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";

    /**
     * Random id made once per client; it is passed to getPurchaseUri for every purchase link this
     * client handles.
     */
    private String uniqueId;

    private Activity activity;
    private ProgressBar progressBar;
    private FrameLayout fullScreenContainer;
    /**
     * Non-null while a fullscreen view is shown; onShowCustomView uses it to refuse a second one.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    private TextView titleTextView;

    private UIView.UIViewListener viewListener;

    // The page the view was opened with; only pages on its host get the clipboard
    private String pageUrl;

    /**
     * The layout may be null; then the progress bar, fullscreen container and title view stay
     * null, and each handler skips its view work.
     */
    public CommonWebChromeClient(final Activity activity, CommonWebViewLayout layout, UIView.UIViewListener viewListener, String pageUrl) {
        this.activity = activity;
        this.pageUrl = pageUrl;
        if (layout != null) {
            this.progressBar = layout.getProgressBar();
            this.fullScreenContainer = layout.getFullScreenView();
            this.titleTextView = layout.getTitleTextView();
        }

        this.viewListener = viewListener;

        // A UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes the 32 uppercase hex
        // characters 123E4567E89B12D3A456426614174000.
        uniqueId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true means this client owns the prompt, and the page's script waits until
        // result is confirmed or cancelled. With no usable activity it is cancelled at once, so
        // the page never hangs and no dialog is attached to a dying window.
        if (activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        }

        if (activity.isFinishing()) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        // OK confirms; dismissing by back press cancels. Each path ends the prompt exactly once.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { result.confirm(); }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) { result.cancel(); }
                        })
                .create()
                .show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        }

        if (activity.isFinishing()) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        // For confirm(), OK makes the script's call return true, while the Cancel button or a
        // dismissed dialog makes it return false.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { result.confirm(); }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { result.cancel(); }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) { result.cancel(); }
                        })
                .create()
                .show();

        return true;
    }



    // for progress bar
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress, 0 to 100, is written only while the bar is visible; a hidden bar keeps its old
        // value.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(newProgress);
            }
        }
    }

    // for title
    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: " + title);
        setTitleText(title);
    }

    // for full screen
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(TAG, "onShowCustomView");
        // With a view already shown, the new request is refused by telling WebView at once that it
        // is hidden.
        if (customView != null && callback != null) {
            callback.onCustomViewHidden();
            return;
        }

        if (fullScreenContainer != null) {
            fullScreenContainer.setVisibility(View.VISIBLE);
            fullScreenContainer.addView(view);
        }
        // Stored even without a container, so onHideCustomView can still run the callback.
        customView = view;
        customViewCallback = callback;

    }

    @Override
    public void onHideCustomView() {
        Log.d(TAG, "onHideCustomView");
        // A hide with nothing shown is ignored, so the callback is not run twice.
        if(customView == null) {
            return;
        }

        if (fullScreenContainer != null) {
            fullScreenContainer.setVisibility(View.GONE);
            fullScreenContainer.removeView(customView);
        }

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }

        // customViewCallback is left as is; the next show overwrites it.
        customView = null;
    }

    // for new window
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        Log.v(TAG, "onCreateWindow");

        // the web view that asked for the new window handles its urls
        final WebView currentWebView = view;
        // This WebView is never displayed; it exists only to receive the popup's first navigation.
        final WebView webView = new WebView(activity);

        WebViewClient client = new WebViewClient() {
            // for create new window
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // The popup's URL goes to handleUrl on the requesting view. If not consumed, that
                // view loads it, so the popup's page opens in place. The popup itself then stops
                // so it fetches nothing.
                if (currentWebView != null) {
                    if (!handleUrl(currentWebView, url)) {
                        currentWebView.loadUrl(url);
                    }
                }

                if (view != null) {
                    view.stopLoading();
                }
            }
        };

        webView.setWebViewClient(client);

        if (resultMsg != null) {
            // Handing the new WebView through the transport and sending the message lets WebView
            // start the popup's load in it, which reaches onPageStarted above. Returning true
            // reports that a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (transport != null) {
                transport.setWebView(webView);
            }
            resultMsg.sendToTarget();
        }

        return true;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; the plain overload does the work.
        onShowCustomView(view, callback);
    }

    // set layout
    public void setLayout(CommonWebViewLayout layout) {
        // Visibility and enabled state of the old views are copied to the new ones, so a layout
        // swap keeps what was shown or hidden. The fullscreen container is not replaced, and a
        // null view from the new layout clears the field.
        if (layout == null) {
            return;
        }

        /* set progress bar */
        ProgressBar newProgressBar = layout.getProgressBar();
        if (newProgressBar != null && progressBar != null) {
            newProgressBar.setVisibility(progressBar.getVisibility());
            newProgressBar.setEnabled(progressBar.isEnabled());
        }
        progressBar = newProgressBar;

        /* set title text view */
        TextView newTitleTextView = layout.getTitleTextView();
        if (newTitleTextView != null && titleTextView != null) {
            newTitleTextView.setVisibility(titleTextView.getVisibility());
            newTitleTextView.setEnabled(titleTextView.isEnabled());
        }
        titleTextView = newTitleTextView;
    }

    public void setTitleText(String title) {
        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        // URL-like or long titles are blanked. For example, a title containing "://" or one of 51
        // characters shows as empty, while one of 50 is kept.
        if (TextUtils.isEmpty(title) || title.contains("://") || title.length() > 50) {
            title = "";
        }

        titleTextView.setText(title);
    }

    /**
     * Returns true when the URL has been consumed and must not be loaded, and false when the
     * caller should load it normally. Scheme checks run before the prefix and substring checks, so
     * a URL with a matching scheme never reaches them.
     */
    private boolean handleUrl(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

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
        }

        // Any URL with the deep link scheme returns true, even with no host or path, so it is
        // never loaded as a page.
        if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if ("nmwebview".equalsIgnoreCase(host)) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                // Paths are matched case-sensitively, unlike the host checks above.
                switch (path) {
                    case "/show":
                        final String displayUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + displayUrl);
                        if (TextUtils.isEmpty(displayUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }

                        // For a path /show with query url=X, X is parsed and started as a deep
                        // link; without url nothing happens.
                        CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(displayUrl));
                        break;
                    case "/run":
                        final String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }

                        // The game info address comes from the session by the key gameInfoUrl and
                        // is shown with the game code in the run-or-install dialog.
                        final String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                        break;
                    case "/purchase":
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        // The product code and this client's uniqueId form the purchase deep link.
                        CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(uniqueId, productCode));
                        break;

                    case "/reward":
                        // The listener is told of the reward before the callback check, so it
                        // fires even with a missing or rejected callback.
                        if (viewListener != null) {
                            viewListener.onRewarded();
                        }

                        String rewardCallback = uri.getQueryParameter("callback");
                        // A name accepted by Utils.isCallbackName, such as onDone, is run as
                        // javascript:onDone().
                        if (!TextUtils.isEmpty(rewardCallback) && Utils.isCallbackName(rewardCallback)) {
                            rewardCallback = "javascript:" + rewardCallback + "()";
                            view.loadUrl(rewardCallback);
                        }

                        break;

                    case "/paste":
                        String callback = uri.getQueryParameter("callback");
                        String clipData = Utils.getClipData(activity);

                        Log.v("clipData", clipData);

                        // The clipboard is passed only when the callback name is accepted,
                        // Utils.isSameHost accepts the current page against pageUrl, and the
                        // clipboard is not empty.
                        if (!TextUtils.isEmpty(callback) && Utils.isCallbackName(callback) && Utils.isSameHost(view.getUrl(), pageUrl) && !TextUtils.isEmpty(clipData)) {
                            // escape the clipboard text so it stays inside the quoted script argument
                            String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                                    .replace("\n", "\\n").replace("\r", "\\r");
                            // Clipboard text it's, followed by a newline, becomes the call
                            // callback('it\'s\n') in script.
                            view.loadUrl("javascript:" + callback + "('" + escapedClipData + "')");
                        }
                        else {
                            Log.w(TAG, "clipData is null or empty");
                        }
                        break;

                    default:
                        Log.w(TAG, "undefined path.");

                        break;
                }
            }
            else if ("app.event.manager".equalsIgnoreCase(host)) {
                // The event URL is started as a deep link as is, and then the shared CommonWebView
                // is closed.
                CommonWebViewDeepLinkManager.startDeepLink(uri);
                CommonWebView.getInstance().close();
            }
            else {
                // For any other host, the URL gets a close marker and then a callback: the view's
                // own callback, or COMMONWEBVIEW_SCHEME when that is empty.
                Uri commonWebViewReturnUri = CommonWebViewDeepLinkManager.appendClose(url);

                final String urlCallback = CommonWebView.getInstance().getCallback();
                commonWebViewReturnUri = CommonWebViewDeepLinkManager
                        .appendCallback(commonWebViewReturnUri.toString(), TextUtils.isEmpty(urlCallback) ? COMMONWEBVIEW_SCHEME : urlCallback);
                CommonWebViewDeepLinkManager.startDeepLink(commonWebViewReturnUri);
            }

            return true;
        }
        else if(scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                // Adding BROWSABLE and clearing component and selector means only activities whose
                // filters accept browsable links can receive the intent, not a component the page
                // names.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                // On no matching app, browser_fallback_url is tried first, then the store page for
                // the intent's package. Each path returns true.
                if (intent != null) {
                    String redirectUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(redirectUrl)) {
                        view.loadUrl(redirectUrl);
                        return true;
                    }

                    String packageName = intent.getPackage();
                    if (!TextUtils.isEmpty(packageName)) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        try {
                            activity.startActivity(marketIntent);
                        } catch (ActivityNotFoundException marketException) {
                            marketException.printStackTrace();
                        }
                        return true;
                    }
                }
            }

            return true;
        }
        else if(scheme.equalsIgnoreCase("market")) {
            try {
                // A market link goes straight to an app that handles it; if none exists, only the
                // stack trace is printed.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }
        else if (url.startsWith(COMMONWEBVIEW_SCHEME)) {
            if (CLICK_HOST.equals(host) && DEEPLINK_PATH.equals(path)) {
                String deeplinkUrl = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(deeplinkUrl)) {
                    CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(deeplinkUrl));
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }

            return true;
        }
        else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
            // With host click, the productCode query value is used as is to build the purchase
            // link.
            if (CLICK_HOST.equals(host)) {
                String productCode = uri.getQueryParameter("productCode");
                CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(uniqueId, productCode));
            }

            return true;
        }
        else if(url.contains(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW");
            final String gameCode = url.substring(RUN_URL.length());
            final String gameUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, 0, null);
            return true;
        }
        else if (url.contains("http://receiverewardok") || url.contains("http://receiveRewardOk")) {
            Log.d(TAG, "showViewListener. onRewarded");
            if (viewListener != null) {
                viewListener.onRewarded();
            }

            final String actionStr = "action=";
            int index = url.indexOf(actionStr);

            if (index > -1) {
                String actionUrl = url.substring(index + actionStr.length());
                Log.d("shouldOverrideUrlLoading - substring", actionUrl);
                view.loadUrl(actionUrl);
                return true;
            }
        }

        // Ordinary web URLs reach this point and are left to the caller to load.
        return false;
    }
}
