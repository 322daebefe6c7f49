/*
 * Shows a notice web page inside a dialog: a WebView plus an optional title bar, controller bar
 * (back, forward, refresh/stop, browser, share), progress bar, error view and a "not show today"
 * row, each switched by the NoticeViewConfiguration. onCreate builds the WebView and the
 * full-screen frame once, then initViews inflates the layout and binds the views.
 * onConfigurationChanged runs initViews again, which moves the same WebView into the new layout
 * and copies visibility and enabled state from the old view fields before replacing them.
 * NoticeWebViewClient turns special URLs into listener callbacks, intents, dialogs and log events,
 * and refreshes the chrome on page start and finish. NoticeWebChromeClient shows JavaScript alert
 * and confirm as native dialogs and hosts full-screen custom views.
 */
package com.zalvovan.uiview.notice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.uiview.Notice;
import com.zalvovan.uiview.NoticeViewConfiguration;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDialog extends ZalvovanDialog {

    private static final String TAG = NoticeDialog.class.getName();

    /**
     * Matched against the lower-cased URL in shouldOverrideUrlLoading, so the page may use any
     * letter case. ACTION_STRING marks where the follow-up URL to load begins.
     */
    private final String REWARD_STRING = "receiverewardok";
    private final String ACTION_STRING = "action=";
    /**
     * Prefix of a run link; the text after it, up to the first '?', is taken as the game code.
     */
    public static final String RUN_URL = "run://";

    /**
     * Used to create views and dialogs, to look up resources by name and to start external
     * intents.
     */
    private Activity activity = null;
    /**
     * First page of the dialog. The back key closes the dialog when the current URL equals it; it
     * is also compared for click logging and the coupon host check.
     */
    private String noticeUrl = null;
    private String gameUrl = null;

    private CheckBox notShowTodayCheckBox = null;
    private WebView webView = null;
    private FrameLayout webViewView = null;
    /**
     * Kept as a field so onBackPressed can ask it to hide a full-screen view.
     */
    private NoticeWebChromeClient noticeWebChromeClient = null;

    private Button closeButton = null;
    private ProgressBar progressBar = null;

    private LinearLayout titlebarLayout = null;
    private TextView titleTextView = null;
    private Button titleBarBackButton = null;

    private LinearLayout controllerLayout = null;
    private ImageButton backPressedButton = null;
    private ImageButton forwardButton = null;
    private ImageButton refreshButton = null;
    private ImageButton stopButton = null;
    private ImageButton browserButton = null;
    private ImageButton shareButton = null;

    /**
     * Black MATCH_PARENT frame that holds a page's full-screen custom view. It is created once in
     * createWebView and reattached to each new layout by initWebView.
     */
    private FrameLayout fullScreenView = null;
    private TextView notShowTodayTextView = null;
    private RelativeLayout notShowToday = null;

    /**
     * The view fields from here down are rebound on every initViews call; each init method reads
     * the old reference first so state survives a layout change.
     */
    private View errorView = null;
    private NoticeViewConfiguration configuration = null;
    private boolean useDim = false;
    private boolean useGNB = false;

    /**
     * Decor-view flags of the activity, captured at construction and restored on focus when
     * immersive mode is NONE.
     */
    private int systemUiVisibility = 0;

    /**
     * Set by onReceivedError and cleared at page start, on each intercepted navigation and on back
     * navigation; setErrorView reads it when a page finishes.
     */
    private boolean isError = false;

    /**
     * Random UUID with hyphens removed and upper-cased, e.g. 32 hex characters; fixed for this
     * dialog and sent with every purchase deep link.
     */
    private String trackingId = null;

    private UIView.UIViewListener uiViewListener;

    /**
     * Matches "http" or "https"; checkValidProtocol uses only its first match in the string.
     */
    private Pattern protocolPattern = Pattern.compile("https{0,1}");

    /**
     * The listener's onOpened fires here, at construction, before the dialog is created or shown.
     */
    public NoticeDialog(Activity activity, int theme, String noticeUrl, String gameUrl, NoticeViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        super(activity, theme);
        this.activity = activity;
        this.noticeUrl = noticeUrl;
        this.gameUrl = gameUrl;
        this.configuration = configuration;
        this.uiViewListener = uiViewListener;
        // Example: "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123E4567E89B12D3A456426614174000"; Locale.ENGLISH keeps upper-casing independent of the
        // device language.
        this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        // getSystemUiVisibility exists from API 11, so older devices keep 0 and
        // onWindowFocusChanged never uses it there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        }

        // A null listener is allowed; every callback on it is guarded the same way.
        if(this.uiViewListener != null) {
            this.uiViewListener.onOpened();
        }

        //log event
        Log.d(TAG, "NoticePopUp opened");
    }

    /**
     * Parses the text after the last '/' as an int and returns 0 when the URL is empty, has no
     * slash, ends with a slash or has a non-numeric tail. Example: ".../mobileNotice/42" gives 42,
     * while ".../42?x=1" gives "42?x=1", which fails to parse, so 0.
     */
    private int getSeqFromUrl(String url) {
        // Default "0" makes the parse below yield 0 when no tail is taken.
        String stringSeq = "0";
        int intSeq = 0;

        if (true == TextUtils.isEmpty(url)) {
            return intSeq;
        }

        int index = url.lastIndexOf("/");

        if (-1 != index)                //index가 문자열 시작 index 를 의미하기때문에 -1일 때만 제외하면된다
        {
            if (url.length() > index + 1)     //url의 길이가 루트주소만 있는 URL입력으로 index+1과 같거나 작을수있다.(dangerous)
            {
                stringSeq = url.substring(index + 1);
            }
        }

        // A parse failure only prints the stack trace; intSeq stays 0, which callers log as the
        // default sequence.
        try {
            intSeq = Integer.parseInt(stringSeq);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return intSeq;
    }

    /**
     * createWebView must run before initViews, because initWebView attaches the WebView and the
     * full-screen frame that createWebView builds.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Hardware acceleration is turned on for the dialog window, which WebView needs for HTML5
        // video.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        createWebView();
        initViews();

        // Below API 11 the session's promotion cookies are copied into the cookie store for
        // noticeUrl before the first load.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            Map<String, String> cookies = SessionImpl.getInstance().getCookieForPromotionView();
            CookieHelper.setCookies(activity.getApplicationContext(), this.noticeUrl, cookies);
        }

        if (null != webView) {
            // When the configuration uses local data, no URL is loaded here.
            if(!configuration.isUseLocalData()) {
                webView.loadUrl(noticeUrl);
            }
        }

        //log event
        NoticeLog.showNoticeView();
    }

    /**
     * Inflates and binds a fresh layout; the WebView instance, and with it the page and history,
     * carries over through initWebView.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        initViews();
    }

    /**
     * Applied each time focus returns, for example after a JavaScript alert dialog closes, so the
     * chosen system UI flags are set again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (hasFocus) {
                NoticeViewConfiguration.ImmersiveMode immersiveMode = configuration.getUseImmersiveSticky();
                // NONE restores the flags captured from the activity; USE hides the status and
                // navigation bars in sticky immersive mode; any other mode leaves the decor flags
                // unchanged.
                if (immersiveMode == NoticeViewConfiguration.ImmersiveMode.NONE) {
                    getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                } else if (immersiveMode == NoticeViewConfiguration.ImmersiveMode.USE) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        }
    }

    /**
     * Checked in order: an open full-screen view is closed first, then web history is walked back,
     * and only otherwise does the dialog close.
     */
    @Override
    public void onBackPressed() {
        if(null != fullScreenView && fullScreenView.getVisibility() == View.VISIBLE) {
            noticeWebChromeClient.onHideCustomView();
        } else if (null != webView && true == webView.canGoBack()) {
            // With history present but the current page being the first notice URL, the dialog
            // closes instead of going back.
            if (webView.getUrl().equals(noticeUrl)) {
                Log.d(TAG, "NoticePopUp closed");

                //log event
                NoticeLog.closeNoticeView();

                //close webview
                webView.loadUrl("about:blank");

                // Clears Notice's called flag, as the close button and the not-show-today row also
                // do.
                Notice.getInstance().setIsCalledNotice(false);
                super.onBackPressed();
            } else {
                // Cleared before going back so an error from the page being left does not carry
                // over to the previous one.
                isError = false;
                webView.goBack();
            }
        } else {
            Log.d(TAG, "NoticePopUp closed");

            //log event
            NoticeLog.closeNoticeView();

            //close webview
            webView.loadUrl("about:blank");

            Notice.getInstance().setIsCalledNotice(false);
            super.onBackPressed();
        }
    }

    /**
     * customView is non-null exactly while a full-screen view is shown; customViewCallback belongs
     * to that view and is used to end it.
     */
    private class NoticeWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        /**
         * Always returns true so the WebView shows no dialog of its own; the page's script waits
         * until result is confirmed or cancelled, so every branch resolves it. Without a usable
         * activity it is cancelled at once.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (activity == null) {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
            } else if (activity.isFinishing()) {
                Log.w(TAG, "onJsAlert. activity is finishing");
                result.cancel();
            } else {
                // OK confirms; dismissing with the back key goes through the cancel listener and
                // cancels.
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
            }

            return true;
        }

        /**
         * Same pattern as onJsAlert: OK confirms, which the page sees as true; Cancel, the back
         * key or a missing or finishing activity cancel, which it sees as false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (activity == null) {
                Log.w(TAG, "onJsConfirm. activity is null");
                result.cancel();
            } else if (activity.isFinishing()) {
                Log.w(TAG, "onJsConfirm. activity is finishing");
                result.cancel();
            } else {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
            }

            return true;
        }

        /**
         * Updates the bar only while it is visible; NoticeWebViewClient.setProgressBar shows it
         * with 0 at page start and hides it at page finish.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (null != progressBar) {
                if(progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setProgress(newProgress);
                }
            }
        }

        /**
         * Only one full-screen view at a time: a second request is declined by reporting it hidden
         * at once. Otherwise the frame is shown; it was added last to nm_notice_frame, so it draws
         * over the page.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");

            if (this.customView != null) {
                callback.onCustomViewHidden();
            } else {
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
                this.customView = view;
                this.customViewCallback = callback;
            }
        }

        /**
         * The requested orientation is not applied; the call is handled like the two-argument
         * form.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            this.onShowCustomView(view, callback);
        }

        /**
         * Does nothing if no view is shown. The callback tells the WebView its full-screen view is
         * gone, and clearing customView allows a later request to be shown.
         */
        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");

            if(this.customView != null) {
                fullScreenView.setVisibility(View.GONE);
                fullScreenView.removeView(this.customView);
                this.customViewCallback.onCustomViewHidden();
                this.customView = null;
            }
        }
    }

    private class NoticeWebViewClient extends WebViewClient {

        public static final String NOTICE_SCHEME = "notice";
        public static final String CLICK_HOST = "click";
        public static final String DEEPLINK_PATH = "/deeplink";
        public static final String PURCHASE_PATH = "/purchase";

        /**
         * Resets the error flag, shows the progress bar from 0, updates back and forward buttons
         * and swaps refresh for stop while the page loads.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            isError = false;

            setProgressBar(View.VISIBLE);
            setBackForward(view);
            setStop();

            super.onPageStarted(view, url, favicon);
        }

        /**
         * The first matching branch wins, so order matters: a URL with both "mobileNotice" and a
         * reward marker is treated as a notice page. Returning true stops the WebView from loading
         * the URL; the branches that return super's value (false) let the WebView load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);

            isError = false;

            boolean result = false;

            // Any URL starting with "notice" is consumed (result true), even when the host or path
            // is not one handled below.
            if (url.startsWith(NOTICE_SCHEME)) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();

                if (CLICK_HOST.equals(host)) {
                    String path = uri.getPath();

                    if (DEEPLINK_PATH.equals(path)) {
                        String deepLinkUrl = uri.getQueryParameter("url");

                        if (!TextUtils.isEmpty(deepLinkUrl)) {
                            Uri deepLinkUri = Uri.parse(deepLinkUrl);
                            NoticeDeepLinkManager.startDeepLink(deepLinkUri);
                        } else {
                            Log.e(TAG, "click event: deeplink url is null");
                        }
                    } else if (PURCHASE_PATH.equals(path)) {
                         purchase(uri);
                    }
                }

                result = true;
            } else {
                // A notice sub-page: its click is logged with the number after the last '/',
                // except for the first notice URL itself, and the WebView loads it.
                if (url.contains("mobileNotice")) {
                    if(!url.equals(noticeUrl)) {
                        //set log event
                        int seq = getSeqFromUrl(url);
                        NoticeLog.clickNoticeView(seq);
                    }

                    result = super.shouldOverrideUrlLoading(view, url);
                } else if (url.toLowerCase().contains(REWARD_STRING)) {
                    Log.d(TAG, "showViewListener. onRewarded");
                    if(uiViewListener != null) {
                        uiViewListener.onRewarded();
                    }
                    int subStart = url.indexOf(ACTION_STRING);
                    if ( subStart > -1 ) {
                        String action = url.substring(subStart + ACTION_STRING.length());
                        Log.d("shouldOverrideUrlLoading - substring", action);
                        view.loadUrl(action);
                        return true;
                    }

                    result = super.shouldOverrideUrlLoading(view, url);
                } else if (url.toLowerCase().contains("http://[run]".toLowerCase())) {
                    Log.d(TAG, "RUN WINDOW");

                    int seq = getSeqFromUrl(url);

                    String gameCode = url.substring("http://[run]".length());

                    DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, 0, null);

                    //set log event
                    NoticeLog.clickNoticeView(seq);

                    result = true;
                } else if (url.contains(RUN_URL)) {
                    Log.d(TAG, "RUN WINDOW");

                    String gameCode = url.split("\\?")[0].substring(RUN_URL.length());

                    Uri runUri = Uri.parse(url);

                    String packageName = null;
                    // Uri.getQueryParameter throws UnsupportedOperationException for opaque URIs;
                    // packageName then stays null and the game-code path is used.
                    try {
                        packageName = runUri.getQueryParameter("packageName");
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "gameCode : " + gameCode);
                    Log.v(TAG, "packageName : " + packageName);


                    // Without a package name the game is looked up by code through the session's
                    // gameInfoUrl; with one, DialogUtility is given the package directly.
                    if(TextUtils.isEmpty(packageName)) {
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                    } else {
                        DialogUtility.showRunOrInstallGame(activity, packageName, 0);
                    }

                    //set log event
                    NoticeLog.clickShoutCut(gameCode);

                    result = true;
                } else if (url.toLowerCase().contains("market://details?id=".toLowerCase())) {
                    Log.d(TAG, "INSTALL GAME");

                    String requestUrl;
                    if (url.contains("http://[blankLink]")) {
                        requestUrl = url.substring("http://[blankLink]".length());
                        requestUrl = NoticeDialog.this.checkValidProtocol(requestUrl);
                    } else {
                        requestUrl = url;
                    }

                    //set log event
                    NoticeLog.clickNoticeView(getSeqFromUrl(url));

                    // A failure to start the activity, such as no app handling the link, is only
                    // printed; the URL is still consumed.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    result = true;
                } else if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                    Log.d(TAG, "NEW WINDOW");

                    String requestUrl = url.substring("http://[blankLink]".length());

                    requestUrl = NoticeDialog.this.checkValidProtocol(requestUrl);

                    //set log event
                    NoticeLog.clickNoticeView(getSeqFromUrl(url));

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    result = true;
                } else if (url.contains("couponInput") || url.contains("couponinput")) {
                    String clipData = Utils.getClipData(activity);
                    Log.v("clipData", clipData);
                    // only a page on the notice host gets the clipboard
                    if(Utils.isSameHost(view.getUrl(), noticeUrl) && !TextUtils.isEmpty(clipData)) {
                        // pass the clipboard text as an escaped JS string literal
                        view.loadUrl("javascript:inputApply(" + JSONObject.quote(clipData) + ")");
                    } else {
                        Log.w(TAG, "clipData is null or empty");
                    }
                    result = true;
                } else {
                    //set log event
                    NoticeLog.clickNoticeView(0); //default

                    result = super.shouldOverrideUrlLoading(view, url);
                }
            }
            return result;
        }

        /**
         * Only sets the flag; setErrorView applies it when onPageFinished runs for the same load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(TAG, "onReceivedError : " + description);

            isError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * setTitle runs before setErrorView, so on error the title text set visible by setTitle is
         * hidden again.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            setTitle(view);
            setProgressBar(View.GONE);
            setErrorView(view);
            setBackForward(view);
            setRefresh();

            super.onPageFinished(view, url);
        }

        /**
         * Does nothing unless the configuration uses the progress bar; progress is reset to 0 both
         * when showing and when hiding.
         */
        private void setProgressBar(int visibility) {
            if (configuration.isUseProgressBar()) {
                if (null != progressBar) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(visibility);
                }
            }
        }

        /**
         * Enables each configured button from the current history; buttons not in use keep the
         * enabled state initController gave them.
         */
        private void setBackForward(WebView webView) {
            if(configuration.isUseControllerBar()) {
                if(null != controllerLayout) {
                    if(configuration.getControllerBarConfiguration().isUseBack()) {
                        if(null != backPressedButton) {
                            if (webView.canGoBack()) {
                                backPressedButton.setEnabled(true);
                            } else {
                                backPressedButton.setEnabled(false);
                            }
                        }
                    }

                    if(configuration.getControllerBarConfiguration().isUseForward()) {
                        if(null != forwardButton) {
                            if (webView.canGoForward()) {
                                forwardButton.setEnabled(true);
                            } else {
                                forwardButton.setEnabled(false);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Refresh and stop share one slot: after a load refresh shows, and setStop reverses this
         * when a load starts. Both act only when the refresh option is on and both buttons exist.
         */
        private void setRefresh(){
            if(NoticeDialog.this.configuration.isUseControllerBar()) {
                if(null != NoticeDialog.this.controllerLayout) {
                    if(NoticeDialog.this.configuration.getControllerBarConfiguration().isUseRefresh()) {
                        if(null != NoticeDialog.this.refreshButton && null != NoticeDialog.this.stopButton) {
                            NoticeDialog.this.refreshButton.setVisibility(View.VISIBLE);
                            NoticeDialog.this.stopButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        private void setStop(){
            if(NoticeDialog.this.configuration.isUseControllerBar()) {
                if(null != NoticeDialog.this.controllerLayout) {
                    if(NoticeDialog.this.configuration.getControllerBarConfiguration().isUseRefresh()) {
                        if(null != NoticeDialog.this.refreshButton && null != NoticeDialog.this.stopButton) {
                            NoticeDialog.this.stopButton.setVisibility(View.VISIBLE);
                            NoticeDialog.this.refreshButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the single WebView used for the dialog's whole life and the frame for full-screen
     * views; neither is attached to a layout until initWebView.
     */
    private void createWebView() {
        webView = new WebView(activity);

        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        webView.setLayoutParams(webViewLayoutParams);

        // JavaScript is needed for the page's alert and confirm calls and for the inputApply call
        // made in the coupon branch.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // From API 15 the text zoom is fixed at 100% so the device font-size setting does not
        // scale the page.
        if(Build.VERSION.SDK_INT > 14) {
            webView.getSettings().setTextZoom(100);
        }

        // Scrollbars overlay the content instead of taking layout width.
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        NoticeWebViewClient noticeWebViewClient = new NoticeWebViewClient();
        webView.setWebViewClient(noticeWebViewClient);

        noticeWebChromeClient = new NoticeWebChromeClient();
        webView.setWebChromeClient(noticeWebChromeClient);

        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams fullScreenViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        fullScreenView.setLayoutParams(fullScreenViewLayoutParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);
    }

    /**
     * Picks the dimmed or plain layout, then binds every view by resource name via Utils. A
     * missing view mostly just logs a warning, but a missing nm_notice_webview throws an Error.
     */
    private void initViews() {
        this.useDim = configuration.isUseDim();
        this.useGNB = configuration.isUseTitleBar();

        if (this.useDim) {
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_notice_dimmed_view"));
        } else {
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_notice_view"));
        }

        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initController();
        initProgressBar();
        initNotShowToday();
    }

    /**
     * Unlike the not-show-today row, this path uses cancel(), which also runs any cancel listener
     * before dismissing.
     */
    private void initCloseButton() {
        closeButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_notice_close"));

        if (null == closeButton) {
            Log.w(TAG, "nm_notice_close is not found. nm_notice_view.xml is modified?");
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.loadUrl("about:blank");

                    NoticeDialog.this.cancel();

                    Log.d(TAG, "NoticePopUp closed");

                    NoticeLog.closeNoticeView();

                    Notice.getInstance().setIsCalledNotice(false);
                }
            });
        }
    }

    /**
     * Fields are replaced only when the bar, title text and back button are all found; otherwise
     * the previous references stay in use.
     */
    private void initTitleBar() {
        LinearLayout newTitlebarLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_titlebar"));

        if (null == newTitlebarLayout) {
            Log.w(TAG, "nm_notice_titlebar is not found. nm_notice_view.xml is modified?");
        } else {
            TextView newTitleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_title"));

            if (null == newTitleTextView) {
                Log.w(TAG, "nm_notice_title is not found. nm_notice_view.xml is modified?");
            } else {

                String titlebar_back;

                // Dimmed mode without a title bar uses a fixed light background, black text and a
                // separate back button id with a "_black" suffix, which the layout must define.
                if(configuration.isUseDim() && !configuration.isUseTitleBar()) {
                    int bgDimColor = Color.parseColor("#e5e5e5");
                    newTitlebarLayout.setBackgroundColor(bgDimColor);
                    newTitleTextView.setTextColor(Color.BLACK);
                    titlebar_back = "nm_notice_titlebar_back_black";
                } else {
                    titlebar_back = "nm_notice_titlebar_back";
                }

                Button newTitleBarBackButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), titlebar_back));

                if (null == newTitleBarBackButton) {
                    Log.w(TAG, "nm_notice_titlebar_back is not found. nm_notice_view.xml is modified?");
                } else {
                    newTitleBarBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != webView && true == webView.canGoBack()) {
                                webView.goBack();
                            }
                        }
                    });

                    // Config gives the default visibility, but when an old bar exists its current
                    // visibility, as set by setTitle, replaces it so a relayout keeps the page's
                    // state.
                    if (this.configuration.isUseTitleBar()) {
                        newTitlebarLayout.setVisibility(View.VISIBLE);
                    } else {
                        newTitlebarLayout.setVisibility(View.GONE);
                    }

                    if (null != titlebarLayout) {
                        newTitlebarLayout.setVisibility(titlebarLayout.getVisibility());
                    }
                    titlebarLayout = newTitlebarLayout;

                    if (null != titleTextView) {
                        newTitleTextView.setText(titleTextView.getText());
                    }
                    titleTextView = newTitleTextView;

                    if (null != titleBarBackButton) {
                        newTitleBarBackButton.setVisibility(titleBarBackButton.getVisibility());
                    }
                    titleBarBackButton = newTitleBarBackButton;

                }
            }
        }
    }

    /**
     * An empty stroke color in the configuration falls back to the default below.
     */
    private void initStroke() {
        String strokeColor = this.configuration.getStrokeColor();
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00"; // yellow
        }

        View titleStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_title_stroke_view"));
        if (null == titleStrokeView) {
            Log.w(TAG, "nm_notice_stroke_view is not found. nm_notice_view.xml is modified?");
        } else {
            // In dimmed mode without a title bar the title stroke takes the same fixed color as
            // the title bar background set in initTitleBar.
            if(this.configuration.isUseDim() && !this.configuration.isUseTitleBar()) {
                try {
                    int bgDimColor = Color.parseColor("#e5e5e5");
                    titleStrokeView.setBackgroundColor(bgDimColor);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                // An invalid color string makes Color.parseColor throw IllegalArgumentException;
                // it is printed and the view keeps its layout color.
                try {
                    int bgColor = Color.parseColor(strokeColor);
                    titleStrokeView.setBackgroundColor(bgColor);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if (this.configuration.isUseDim()) {
                View dimmedStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_dimmed_stroke_view"));
                if (null == dimmedStrokeView) {
                    Log.w(TAG, "nm_notice_dimmed_stroke_view is not found. nm_notice_view.xml is modified?");
                } else {
                    // A 6 dp border is drawn on the dimmed frame; the view's background must be a
                    // GradientDrawable for the cast below to work.
                    int strokeWidth = Utils.dpToPixel(6.0F, getContext());
                    try {
                        int strokeColorInt = Color.parseColor(strokeColor);
                        GradientDrawable drawable = (GradientDrawable) dimmedStrokeView.getBackground();
                        drawable.setStroke(strokeWidth, strokeColorInt);

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Tapping the error view reloads the current page; the old view's visibility and enabled state
     * are copied over on rebinding.
     */
    private void initErrorView() {
        View newErrorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_error_layout"));

        if (null == newErrorView) {
            Log.w(TAG, "nm_notice_error_layout is not found. nm_notice_view.xml is modified?");
        } else {
            newErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "errorView click");

                    if (webView != null) {
                        webView.reload();
                    }
                }
            });

            if (null != errorView) {
                newErrorView.setVisibility(errorView.getVisibility());
                newErrorView.setEnabled(errorView.isEnabled());
            }

            errorView = newErrorView;
        }
    }

    /**
     * A missing WebView container is fatal, unlike the other views. The WebView is detached from
     * its old frame first, since a view can have only one parent and addView throws
     * IllegalStateException otherwise.
     */
    private void initWebView() {
        FrameLayout newWebViewFrame = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_webview"));
        if (null == newWebViewFrame) {
            throw new Error("nm_notice_webview is not found. nm_notice_view.xml is modified?");
        } else {
            if (null != webView) {
                if (null != webView.getParent()) {
                    FrameLayout parent = (FrameLayout) webView.getParent();
                    parent.removeView(webView);
                }

                // Index 0 places the WebView beneath the frame's other children.
                newWebViewFrame.addView(webView, 0 );
            }

            FrameLayout frame = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_frame"));
            if(null != fullScreenView) {
                if (null != fullScreenView.getParent()) {
                    FrameLayout parent = (FrameLayout) fullScreenView.getParent();
                    parent.removeView(fullScreenView);
                }

                // Added last to nm_notice_frame so full-screen content draws above everything else
                // in the dialog.
                frame.addView(fullScreenView);
            }

            if (null != webViewView) {
                newWebViewFrame.setVisibility(webViewView.getVisibility());
                newWebViewFrame.setEnabled(webViewView.isEnabled());
            }
            webViewView = newWebViewFrame;
        }
    }

    /**
     * Fields are replaced only when the bar and all six buttons are found; a missing one leaves
     * every old reference in use.
     */
    private void initController(){
        LinearLayout newControllerLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_controller"));

        if(null == newControllerLayout) {
            Log.w(TAG, "nm_notice_controller is not found. nm_notice_view.xml is modified?");
        } else {

            ImageButton newBackPressedButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_backpressed"));

            if(null == newBackPressedButton) {
                Log.w(TAG, "nm_notice_backpressed is not found. nm_notice_view.xml is modified?");
            } else {
                newBackPressedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "User Click : backPressedButton");

                        if(null != webView && true == webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });


                ImageButton newForwardButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_forward"));

                if(null == newForwardButton) {
                    Log.w(TAG, "nm_notice_forward is not found. nm_notice_view.xml is modified?");
                } else {
                    newForwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "User Click : forwardButton");

                            if(null != webView && true == webView.canGoForward()) {
                                webView.goForward();
                            }
                        }
                    });

                    ImageButton newRefreshButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_refresh"));

                    if(null == newRefreshButton) {
                        Log.w(TAG, "nm_notice_refresh is not found. nm_notice_view.xml is modified?");
                    } else {
                        newRefreshButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "User Click : refreshButton");

                                if(null != webView) {
                                    webView.reload();

                                    // These read the fields at click time, which by then point to
                                    // the buttons bound at the end of this method.
                                    refreshButton.setVisibility(View.GONE);
                                    stopButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        ImageButton newStopButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_stop"));

                        if(null == newStopButton) {
                            Log.w(TAG, "nm_notice_stop is not found. nm_notice_view.xml is modified?");
                        } else {
                            newStopButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "User Click : stopButton");

                                    if(null != webView) {
                                        webView.stopLoading();

                                        stopButton.setVisibility(View.GONE);
                                        refreshButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            ImageButton newBrowserButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_browser"));
                            if(null == newBrowserButton) {
                                Log.w(TAG, "nm_notice_browser is not found. nm_notice_view.xml is modified?");
                            } else {
                                newBrowserButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d(TAG, "User Click : browserButton");

                                        if(null != webView) {
                                            String currentUrl = webView.getUrl();

                                            // Opens the current page in an external app via
                                            // ACTION_VIEW; an empty URL does nothing.
                                            if (!TextUtils.isEmpty(currentUrl)){
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                                                activity.startActivity(intent);
                                            }
                                        }
                                    }
                                });

                                ImageButton newShareButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_share"));
                                if(null == newShareButton) {
                                    Log.w(TAG, "nm_notice_share is not found. nm_notice_view.xml is modified?");
                                } else {
                                    newShareButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Log.d(TAG, "User Click : shareButton");

                                            if(null != webView) {
                                                String currentUrl = webView.getUrl();

                                                // Sends the current URL as plain text to whichever
                                                // app the system picks.
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                                                intent.setType("text/plain");

                                                activity.startActivity(intent);
                                            }
                                        }
                                    });

                                    if(configuration.isUseControllerBar()) {
                                        newControllerLayout.setVisibility(View.VISIBLE);

                                        if(configuration.getControllerBarConfiguration().isUseBack()) {
                                            newBackPressedButton.setEnabled(true);
                                        } else {
                                            newBackPressedButton.setEnabled(false);
                                        }

                                        if(configuration.getControllerBarConfiguration().isUseForward()) {
                                            newForwardButton.setEnabled(true);
                                        } else {
                                            newForwardButton.setEnabled(false);
                                        }

                                        // Stop is shown in both branches; the refresh option only
                                        // decides whether stop and refresh are enabled, and
                                        // setStop and setRefresh swap them only when it is on.
                                        if(configuration.getControllerBarConfiguration().isUseRefresh()) {
                                            newStopButton.setVisibility(View.VISIBLE);
                                            newRefreshButton.setVisibility(View.GONE);
                                            newStopButton.setEnabled(true);
                                            newRefreshButton.setEnabled(true);
                                        } else {
                                            newStopButton.setVisibility(View.VISIBLE);
                                            newRefreshButton.setVisibility(View.GONE);
                                            newStopButton.setEnabled(false);
                                            newRefreshButton.setEnabled(false);
                                        }

                                        if(configuration.getControllerBarConfiguration().isUseBrowser()) {
                                            newBrowserButton.setEnabled(true);
                                        } else {
                                            newBrowserButton.setEnabled(false);
                                        }

                                        if(configuration.getControllerBarConfiguration().isUseShare()) {
                                            newShareButton.setEnabled(true);
                                        } else {
                                            newShareButton.setEnabled(false);
                                        }

                                    } else {
                                        newControllerLayout.setVisibility(View.GONE);
                                    }

                                    // Previous-layout state overrides the configuration defaults
                                    // above, so enabled states set by setBackForward survive a
                                    // relayout.
                                    if(null != controllerLayout) {
                                        newControllerLayout.setVisibility(controllerLayout.getVisibility());
                                        newControllerLayout.setEnabled(controllerLayout.isEnabled());
                                    }
                                    controllerLayout = newControllerLayout;

                                    if(null != backPressedButton) {
                                        newBackPressedButton.setVisibility(backPressedButton.getVisibility());
                                        newBackPressedButton.setEnabled(backPressedButton.isEnabled());
                                    }
                                    backPressedButton = newBackPressedButton;

                                    if(null != forwardButton) {
                                        newForwardButton.setVisibility(forwardButton.getVisibility());
                                        newForwardButton.setEnabled(forwardButton.isEnabled());
                                    }
                                    forwardButton = newForwardButton;

                                    if(null != refreshButton) {
                                        newRefreshButton.setVisibility(refreshButton.getVisibility());
                                        newRefreshButton.setEnabled(refreshButton.isEnabled());
                                    }
                                    refreshButton = newRefreshButton;

                                    if(null != stopButton) {
                                        newStopButton.setVisibility(stopButton.getVisibility());
                                        newStopButton.setEnabled(stopButton.isEnabled());
                                    }
                                    stopButton = newStopButton;

                                    if(null != browserButton) {
                                        newBrowserButton.setVisibility(browserButton.getVisibility());
                                        newBrowserButton.setEnabled(browserButton.isEnabled());
                                    }
                                    browserButton = newBrowserButton;

                                    if(null != shareButton) {
                                        newShareButton.setVisibility(shareButton.getVisibility());
                                        newShareButton.setEnabled(shareButton.isEnabled());
                                    }
                                    shareButton = newShareButton;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Configuration sets the default visibility; an existing bar's current visibility replaces it
     * on rebinding.
     */
    private void initProgressBar() {
        ProgressBar newProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_progressbar"));

        if(null == newProgressBar) {
            Log.w(TAG, "nm_notice_progressbar is not found. nm_notice_view.xml is modified?");
        } else {
            if(configuration.isUseProgressBar()) {
                newProgressBar.setVisibility(View.VISIBLE);
            } else {
                newProgressBar.setVisibility(View.GONE);
            }

            if(null != progressBar) {
                newProgressBar.setVisibility(progressBar.getVisibility());
                newProgressBar.setEnabled(progressBar.isEnabled());
            }

            progressBar = newProgressBar;
        }
    }

    /**
     * The click listener is set on the whole row, and only when the checkbox is also found.
     */
    private void initNotShowToday(){
        notShowToday = (RelativeLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_not_show_today"));

        if(null == notShowToday) {
            Log.w(TAG, "nm_notice_not_show_today is not found. nm_notice_view.xml is modified?");
        } else {
            if(configuration.isUseNotShowToday()) {
                notShowToday.setVisibility(View.VISIBLE);
            } else {
                notShowToday.setVisibility(View.GONE);
            }

            notShowTodayCheckBox = (CheckBox)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_checkbox"));
            if(null == notShowTodayCheckBox) {
                Log.w(TAG, "nm_notice_checkbox is not found. nm_notice_view.xml is modified?");
            } else {
                notShowToday.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // This local noticeUrl comes from the session and shadows the field, so
                        // the saved URL may differ from the page this dialog opened.
                        String noticeUrl = SessionImpl.getInstance().getUrl("noticeUrl");

                        //save today date
                        if(!TextUtils.isEmpty(noticeUrl)) {
                            // Date is eight digits, year, month and day, in the device's default
                            // time zone; saving only happens when the session URL is non-empty.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            Date systemDate = new Date();
                            String systemTime = dateFormat.format(systemDate);

                            JSONObject doNotShowToday = new JSONObject();
                            try {
                                doNotShowToday.put("date", systemTime);
                                doNotShowToday.put("url", noticeUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //save DATE
                            Log.v(TAG, "User clicked checkbox. save info." + "\n" + doNotShowToday);
                            NoticeDataManager.saveTransaction(activity.getApplicationContext(), doNotShowToday);
                        }

                        Notice.getInstance().setIsCalledNotice(false);

                        // dismiss() rather than cancel(), so no cancel listener runs on this path.
                        NoticeDialog.this.dismiss();
                    }
                });

                notShowTodayTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_textview"));

                if(null == notShowTodayTextView) {
                    Log.w(TAG, "nm_notice_textview is not found. nm_notice_view.xml is modified?");
                }
            }
        }
    }

    // for 방어로직
    private void setErrorView(WebView webView) {
        // Guards run in order and stop at the first missing view; webViewView is not checked. On
        // error, the page frame, WebView and title text are hidden and the error view is shown.
        if (null == webView) {
            Log.w(TAG, "webView is null");
        } else if (null == errorView) {
            Log.w(TAG, "errorView is null");
        } else if (null == titleTextView) {
            Log.w(TAG, "titleTextView is null");
        } else if (isError) {
            webViewView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
        } else {
            webViewView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the title bar on, bar and title always show and the back button only with history. With
     * it off, all three show only on a page with history when the detail title bar is enabled.
     */
    private void setTitle(WebView webView) {

        // 방어로직
        if (null == webView) {
            Log.w(TAG, "webView is null");
        } else if (null == titlebarLayout) {
            Log.w(TAG, "titlebarLayout is null");
        } else if (null == titleTextView) {
            Log.w(TAG, "titleTextView is null");
        } else if (null == titleBarBackButton) {
            Log.w(TAG, "titleBarBackButton is null");
        } else {
            if (this.configuration.isUseTitleBar()) {
                titlebarLayout.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.VISIBLE);

                if (webView.canGoBack()) {
                    titleBarBackButton.setVisibility(View.VISIBLE);
                } else {
                    titleBarBackButton.setVisibility(View.GONE);
                }

            } else {
                if (webView.canGoBack() && this.configuration.isUseDetailTitleBar()) {
                    titlebarLayout.setVisibility(View.VISIBLE);
                    titleBarBackButton.setVisibility(View.VISIBLE);
                    titleTextView.setVisibility(View.VISIBLE);
                } else {
                    titlebarLayout.setVisibility(View.GONE);
                    titleBarBackButton.setVisibility(View.GONE);
                    titleTextView.setVisibility(View.GONE);
                }
            }

            String titleText = getWebViewTitle(webView);
            titleTextView.setText(titleText);
        }
    }

    /**
     * Blanks titles that are empty, contain "://" or exceed 50 characters; e.g. a 51-character
     * title becomes "".
     */
    private String getWebViewTitle(WebView webView) {

        String title = webView.getTitle();

        if (TextUtils.isEmpty(title)) {
            title = "";
        } else if (title.contains("://")) {
            title = "";
        } else if (title.length() > 50) {
            title = "";
        }

        return title;
    }

    private String checkValidProtocol(String toLoadUrl) {

        if (!TextUtils.isEmpty(toLoadUrl)) {

            Matcher matcher = protocolPattern.matcher(toLoadUrl);
            String requestProtocol = null;
            if (matcher.find()) {
                requestProtocol = matcher.group();
            }

            if (!TextUtils.isEmpty(requestProtocol)) {
                if (requestProtocol.equals("http") && !toLoadUrl.startsWith("http:")) {
                    toLoadUrl = toLoadUrl.replaceFirst("http", "http:");
                } else if (requestProtocol.equals("https") && !toLoadUrl.startsWith("https:")) {
                    toLoadUrl = toLoadUrl.replaceFirst("https", "https:");
                }
            }
        }

        return toLoadUrl;
    }

    private void purchase(Uri uri) {
        // productCode 추출
        String productCode = uri.getQueryParameter("productCode");

        // productCode may be null when the link has no such parameter; it is passed on unchecked
        // together with this dialog's trackingId.
        Uri purchaseUri = NoticeDeepLinkManager.getPurchaseUri(trackingId, productCode);

        NoticeDeepLinkManager.startDeepLink(purchaseUri);
    }

}
