/*
 * Routes each URL a WebView is about to load and keeps an optional browser-style chrome in step
 * with page loads. shouldOverrideUrlLoading and onPageStarted both pass URLs to handleUrl, which
 * consumes custom-scheme links (deep links, game runs, purchases, rewards, clipboard hand-off) and
 * starts intent and market links as external activities. overrideCheckedUrl lets the two callbacks
 * share one check per load. The page callbacks also drive the progress bar, stop/refresh swap,
 * back/forward buttons, floating back button and error view, with hasError set by onReceivedError
 * and read in onPageFinished. setLayout swaps in new widgets while keeping the old widgets' state.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

public class CommonWebViewClient extends WebViewClient {
    private static final String logTag = CommonWebViewClient.class.getName();

    /**
     * COMMONWEBVIEW_SCHEME and COMMONWEBSHOP_SCHEME are matched as case-sensitive prefixes of the
     * raw URL, unlike the scheme checks in handleUrl that ignore case.
     */
    public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";
    public static final String RUN_URL = "run://";

    /**
     * Every widget below may be null, either because no layout was given or because setLayout
     * copied a null in; each helper checks before touching one.
     */
    private Activity activity;
    private CommonWebViewConfiguration configuration;

    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ProgressBar progressBar;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private FrameLayout webViewFrameLayout;
    private View errorView;
    private Button floatingBackButton;

    private UIView.UIViewListener viewListener;

    /**
     * Created once per client, so all purchase deep links started from one client instance carry
     * the same id.
     */
    private String trackingId;

    /**
     * Cleared at the start of every load and on each override check, set by onReceivedError, and
     * read only by updateErrorState when the page finishes.
     */
    private boolean hasError = false;

    /**
     * URL that shouldOverrideUrlLoading already passed through handleUrl and let load;
     * onPageStarted clears it instead of handling the same URL a second time.
     */
    private String overrideCheckedUrl;

    // The page the view was opened with; only pages on its host get the clipboard
    private String pageUrl;

    /**
     * A null layout leaves every widget field null, so all display helpers do nothing until
     * setLayout supplies one. The tracking id is a random UUID with dashes removed and upper-cased
     * with a fixed locale, giving 32 hex characters.
     */
    public CommonWebViewClient(Activity activity, CommonWebViewLayout layout, CommonWebViewConfiguration configuration, UIView.UIViewListener viewListener, String pageUrl) {
        this.activity = activity;
        this.configuration = configuration;
        this.pageUrl = pageUrl;

        if (layout != null) {
            controllerLayout = layout.getControllerLayout();
            backPressedButton = layout.getBackPressedButton();
            forwardButton = layout.getForwardButton();
            refreshButton = layout.getRefreshButton();
            stopButton = layout.getStopButton();
            progressBar = layout.getProgressBar();
            titlebarLayout = layout.getTitlebarLayout();
            titleTextView = layout.getTitleTextView();
            webViewFrameLayout = layout.getWebViewFrameLayout();
            errorView = layout.getErrorView();
            floatingBackButton = layout.getFloatingBackButton();
        }

        this.viewListener = viewListener;

        // Tracking id attached to purchase deep links started from this client
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Returns true when the URL was consumed and the WebView must not load it, false to let normal
     * loading go on. Empty input, an empty scheme and most http(s) pages return false.
     */
    private boolean handleUrl(WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            Log.w(logTag, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(logTag, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(logTag, "scheme: "+scheme+", host: "+host+", path: "+path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(logTag, "scheme is null of empty.");
            return false;
        }

        // Any URL with the deep-link scheme is consumed, even with an empty host or an unknown
        // path, so it never reaches the WebView as a page load.
        if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(logTag, "host is null or empty");
                return true;
            }

            if ("nmwebview".equalsIgnoreCase(host)) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(logTag, "path is null or empty");
                    return true;
                }

                // Paths are compared exactly, including the leading slash and case, so "/Show"
                // falls through to the default branch.
                switch (path) {
                case "/show":
                    String webViewUrl = uri.getQueryParameter("url");
                    Log.d(logTag, "/show url:"+webViewUrl);
                    if (TextUtils.isEmpty(webViewUrl)) {
                        Log.d(logTag, "/show url is null or empty");
                        return true;
                    }

                    // The page supplies a whole URL in the "url" query parameter, which is handed
                    // on as its own deep link.
                    CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(webViewUrl));
                    break;
                case "/run":
                    String gameCode = uri.getQueryParameter("gamecode");
                    Log.d(logTag, "/run gameCode:"+gameCode);
                    if (TextUtils.isEmpty(gameCode)) {
                        Log.d(logTag, "/run gameCode is null or empty");
                        return true;
                    }

                    String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                    DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                    break;
                case "/purchase":
                    String iapProductCode = uri.getQueryParameter("productCode");
                    if (TextUtils.isEmpty(iapProductCode)) {
                        Log.d(logTag, "/purchase productCode is null or empty");
                        return true;
                    }

                    // Purchases carry this client's trackingId together with the product code from
                    // the query.
                    CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, iapProductCode));
                    break;
                case "/reward":
                    // The listener is told first; the page's JavaScript callback, if any, is then
                    // called with no arguments, and only when Utils.isCallbackName accepts its
                    // name.
                    if (viewListener != null) {
                        viewListener.onRewarded();
                    }

                    String callback = uri.getQueryParameter("callback");
                    if (!TextUtils.isEmpty(callback) && Utils.isCallbackName(callback)) {
                        webView.loadUrl("javascript:"+callback+"()");
                    }
                    break;
                // The clipboard is handed back only when the callback name passes
                // Utils.isCallbackName and the page now shown has the same host as pageUrl;
                // otherwise nothing is sent.
                case "/paste":
                    String cbString = uri.getQueryParameter("callback");
                    String clipData = Utils.getClipData(activity);
                    Log.v("clipData", clipData);
                    if (TextUtils.isEmpty(cbString) || !Utils.isCallbackName(cbString) || !Utils.isSameHost(webView.getUrl(), pageUrl)) {
                        Log.d(logTag, "callback is null or empty");
                        return true;
                    }

                    // An empty clipboard sends nothing, so the page callback is not called at all.
                    // Otherwise text such as a"b arrives as the literal "a\"b".
                    if (!TextUtils.isEmpty(clipData)) {
                        // Clipboard text is passed as an escaped JS string literal
                        webView.loadUrl("javascript:"+cbString+"(" + JSONObject.quote(clipData) + ")");
                    } else {
                        Log.w(logTag, "clipData is null or empty");
                    }
                    break;
                default:
                    Log.w(logTag, "undefined path.");
                    break;
                }
            } else if ("app.event.manager".equalsIgnoreCase(host)) {
                CommonWebViewDeepLinkManager.startDeepLink(uri);
                CommonWebView.getInstance().close();
            } else {
                // Any other host gets a close marker and a callback appended before starting; the
                // callback falls back to "commonwebview" when the view has none set.
                uri = CommonWebViewDeepLinkManager.appendClose(url);

                String callbackUri = CommonWebView.getInstance().getCallback();
                if (TextUtils.isEmpty(callbackUri)) callbackUri = COMMONWEBVIEW_SCHEME;

                uri = CommonWebViewDeepLinkManager.appendCallback(uri.toString(), callbackUri);
                CommonWebViewDeepLinkManager.startDeepLink(uri);
            }

            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {

            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {

                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        webView.loadUrl(fallbackUrl);
                        return true;
                    }

                    String packageName = intent.getPackage();
                    if (!TextUtils.isEmpty(packageName)) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id="+packageName));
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
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(uri);
                activity.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        } else if (url.startsWith(COMMONWEBVIEW_SCHEME)) {
            if (CLICK_HOST.equals(host) && DEEPLINK_PATH.equals(path)) {
                String deepLinkUrl = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(deepLinkUrl)) {
                    CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(deepLinkUrl));
                } else {
                    Log.e(logTag, "click event: deeplink url is null");
                }
            }

            return true;
        } else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
            // Any click host starts a purchase; a missing productCode is passed on as null, since
            // it is not checked here.
            if (CLICK_HOST.equals(host)) {
                String iapProductCode = uri.getQueryParameter("productCode");
                CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, iapProductCode));
            }

            return true;
        } else if (url.contains(RUN_URL)) {
            Log.d(logTag, "RUN WINDOW");

            String gameCode = url.substring(RUN_URL.length());

            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);

            return true;
        } else if (url.contains("http://receiverewardok")
         || url.contains("http://receiveRewardOk")) {
            Log.d(logTag, "showViewListener. onRewarded");
            if (viewListener!=null) viewListener.onRewarded();

            int indexOfAction = url.indexOf("action=");
            if (indexOfAction > -1) {
                url = url.substring(indexOfAction + 7);
                Log.d("shouldOverrideUrlLoading - substring", url);
                webView.loadUrl(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Swaps refresh for stop while a page loads; showRefreshButton reverses it on finish. Both act
     * only when the controller bar and its refresh option are on and both buttons exist.
     */
    private void showStopButton() {
        if (configuration == null) return;

        if (!configuration.isUseControllerBar()) return;
        if (!configuration.getControllerBarConfiguration().isUseRefresh()) return;

        if (refreshButton == null || stopButton == null) return;

        stopButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * The floating back button is used only when the controller bar is off, and it is visible only
     * while the WebView has back history.
     */
    private void updateFloatingBackButton(WebView webView) {
        if (configuration == null) return;

        if (configuration.isUseControllerBar()) return;
        if (!configuration.isUseFloatingBackButton()) return;

        if (floatingBackButton == null) return;

        if (webView != null && webView.canGoBack()) {
            floatingBackButton.setVisibility(View.VISIBLE);
        } else {
            floatingBackButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after onPageStarted for the same load, so hasError here reflects only errors reported
     * during this load.
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        Log.v(logTag, "onPageFinished : " + url);

        setProgressVisibility(View.GONE);
        updateErrorState(webView);
        updateFloatingBackButton(webView);
        updateNavigationButtons(webView);
        showRefreshButton();

        super.onPageFinished(webView, url);
    }

    /**
     * hasError is cleared first so an error from the previous page doesn't hide this one.
     */
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Log.v(logTag, "onPageStarted : " + url);

        hasError = false;

        setProgressVisibility(View.VISIBLE);
        updateFloatingBackButton(webView);
        updateNavigationButtons(webView);
        showStopButton();

        // Loads that did not go through shouldOverrideUrlLoading, such as the first loadUrl, are
        // checked here; the result is ignored because loading has already begun. Skipping the URL
        // just cleared by the override check keeps its side effects, such as onRewarded, from
        // running twice.
        if (url != null && url.equals(overrideCheckedUrl)) {
            overrideCheckedUrl = null;
        } else {
            handleUrl(webView, url);
        }
    }

    /**
     * Only sets the flag; the error view is shown later, when onPageFinished calls
     * updateErrorState.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Log.w(logTag, "onReceivedError : " + failingUrl);

        hasError = true;
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * For each widget the new one takes over the old one's visibility and enabled state (and, for
     * the title, its text) when both exist, then replaces the field even if the new one is null. A
     * null layout changes nothing.
     */
    public void setLayout(CommonWebViewLayout layout) {
        if (layout != null) {
            LinearLayout controllerLayout = layout.getControllerLayout();
            if (controllerLayout != null && this.controllerLayout != null) {
                controllerLayout.setVisibility(this.controllerLayout.getVisibility());
                controllerLayout.setEnabled(this.controllerLayout.isEnabled());
            }
            this.controllerLayout = controllerLayout;

            ImageButton backPressedButton = layout.getBackPressedButton();
            if (backPressedButton != null && this.backPressedButton !=  null) {
                backPressedButton.setVisibility(this.backPressedButton.getVisibility());
                backPressedButton.setEnabled(this.backPressedButton.isEnabled());
            }
            this.backPressedButton = backPressedButton;

            ImageButton forwardButton = layout.getForwardButton();
            if (forwardButton != null && this.forwardButton != null) {
                forwardButton.setVisibility(this.forwardButton.getVisibility());
                forwardButton.setEnabled(this.forwardButton.isEnabled());
            }
            this.forwardButton = forwardButton;

            ImageButton refreshButton = layout.getRefreshButton();
            if (refreshButton != null && this.refreshButton != null) {
                refreshButton.setVisibility(this.refreshButton.getVisibility());
                refreshButton.setEnabled(this.refreshButton.isEnabled());
            }
            this.refreshButton = refreshButton;

            ImageButton stopButton = layout.getStopButton();
            if (stopButton != null && this.stopButton != null) {
                stopButton.setVisibility(this.stopButton.getVisibility());
                stopButton.setEnabled(this.stopButton.isEnabled());
            }
            this.stopButton = stopButton;

            ProgressBar progressBar = layout.getProgressBar();
            if (progressBar != null && this.progressBar != null) {
                progressBar.setVisibility(this.progressBar.getVisibility());
                progressBar.setEnabled(this.progressBar.isEnabled());
            }
            this.progressBar = progressBar;

            LinearLayout titlebarLayout = layout.getTitlebarLayout();
            if (titlebarLayout != null && this.titlebarLayout != null) {
                titlebarLayout.setVisibility(this.titlebarLayout.getVisibility());
                titlebarLayout.setEnabled(this.titlebarLayout.isEnabled());
            }
            this.titlebarLayout = titlebarLayout;

            TextView titleTextView = layout.getTitleTextView();
            if (titleTextView != null && this.titleTextView != null) {
                titleTextView.setVisibility(this.titleTextView.getVisibility());
                titleTextView.setEnabled(this.titleTextView.isEnabled());
                titleTextView.setText(this.titleTextView.getText());
            }
            this.titleTextView = titleTextView;

            Button floatingBackButton = layout.getFloatingBackButton();
            if (floatingBackButton != null && this.floatingBackButton != null) {
                floatingBackButton.setVisibility(this.floatingBackButton.getVisibility());
                floatingBackButton.setEnabled(this.floatingBackButton.isEnabled());
            }
            this.floatingBackButton = floatingBackButton;

            FrameLayout webViewFrameLayout = layout.getWebViewFrameLayout();
            if (webViewFrameLayout != null && this.webViewFrameLayout != null) {
                webViewFrameLayout.setVisibility(this.webViewFrameLayout.getVisibility());
                webViewFrameLayout.setEnabled(this.webViewFrameLayout.isEnabled());
            }
            this.webViewFrameLayout = webViewFrameLayout;

            View errorView = layout.getErrorView();
            if (errorView != null && this.errorView != null) {
                errorView.setVisibility(this.errorView.getVisibility());
                errorView.setEnabled(this.errorView.isEnabled());
            }
            this.errorView = errorView;
        }
    }

    /**
     * Consumed URLs return true at once; any other URL is remembered so onPageStarted for the same
     * load won't run handleUrl again.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.v(logTag, "shouldOverrideUrlLoading : " + url);

        hasError = false;

        if (handleUrl(webView, url))
            return true;

        overrideCheckedUrl = url;
        return super.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Needs the frame, WebView, error view and title all present; if any is missing the display is
     * left as it was.
     */
    private void updateErrorState(WebView webView) {
        if (webViewFrameLayout == null) {
            Log.w(logTag, "webViewFrame is null");
            return;
        }

        if (webView == null) {
            Log.w(logTag, "webView is null");
            return;
        }

        if (errorView == null) {
            Log.w(logTag, "errorView is null");
            return;
        }

        if (titleTextView == null) {
            Log.w(logTag, "titleTextView is null");
            return;
        }

        // On error the frame, WebView and title are hidden behind the error view and loading is
        // stopped; a good load restores them and hides the error view.
        if (hasError) {
            webViewFrameLayout.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);

            webView.stopLoading();
        } else {
            webViewFrameLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is reset to 0 on both show and hide, so each load starts from an empty bar.
     */
    private void setProgressVisibility(int visible) {
        if (configuration == null) return;

        if (!configuration.isUseProgressBar()) return;

        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(visible);
        }
    }

    /**
     * Back and forward buttons stay visible and are only enabled or disabled, following the
     * WebView's history, each only if its controller bar option is on.
     */
    private void updateNavigationButtons(WebView webView) {
        if (configuration == null) return;

        if (!configuration.isUseControllerBar()) return;

        if (configuration.getControllerBarConfiguration().isUseBack() && backPressedButton != null) {
            if (webView != null && webView.canGoBack()) {
                backPressedButton.setEnabled(true);
            } else {
                backPressedButton.setEnabled(false);
            }
        }

        if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
            if (webView != null && webView.canGoForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }
        }
    }

    private void showRefreshButton() {
        if (configuration == null) return;

        if (!configuration.isUseControllerBar()) return;
        if (!configuration.getControllerBarConfiguration().isUseRefresh()) return;

        if (refreshButton == null || stopButton == null) return;

        refreshButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
    }
}
