/*
 * Shows a web page in a dialog over the host activity and turns special links from that page into
 * native actions, reporting results to a Listener. The constructor stores the activity, start URL
 * and listener. onCreate builds the WebView, sets up the locale context, inflates the layout and
 * loads the URL. Every link the page follows passes through checkUrlLoading, which either consumes
 * it or lets the WebView load it. The two inner clients keep progress, navigation buttons, title,
 * error view and cutout data in step with page loads. onConfigurationChanged re-inflates the
 * layout, and each init step carries the old views' state over.
 */
package com.zalvovan.uiview.tos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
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
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Dialog so the platform handles showing, cancelling and the back key; all work happens on
 * the host activity passed to the constructor, whose window flags and resources the dialog
 * borrows.
 */
public class BuyLimitDialog extends Dialog {
    private static final String TAG = BuyLimitDialog.class.getName();

    /**
     * Set by onReceivedError and cleared at each page start and each intercepted navigation;
     * onPageFinished and setTitleText read it to swap in the error view and the fixed error title.
     */
    private boolean mIsLoadingError = false; // loading error 유무
    /**
     * Becomes true once the insets listener has captured a display cutout; until then
     * checkWindowInsets sends nothing to the page after a load.
     */
    private boolean mHasSavedInsets = false; // whether cutout insets are saved

    private Activity mActivity; // for activity
    /**
     * Context whose resources follow the device default locale; set in initLocale and used for the
     * network-error and not-show-today strings, so initLocale has to run before initLayout.
     */
    private Context mContext; // localized context
    private WebViewClient mWebViewClient; // for webview client
    private WebChromeClient mWebChromeClient; // for webview chrome client
    /**
     * Built with the builder's defaults in the constructor and not replaced anywhere in this
     * class, so every use flag read below comes from those defaults.
     */
    private BuyLimitViewConfiguration mConfiguration;

    /**
     * The activity decor view's system UI flags captured at construction; copied onto the dialog's
     * window, reapplied whenever the dialog regains focus, and tested for the full-screen bit
     * before cutout handling.
     */
    private int mSystemUiVisibility; // original SystemUiVisibility
    /**
     * Configuration.orientation value saved with the insets and sent to the page as the rotation
     * field of the cutout JSON.
     */
    private int mRotation; // saved rotation
    /**
     * The four safe insets, in pixels, from the last cutout seen; getCutoutJsonString sends only
     * the left and right ones, converted to dp.
     */
    private int mInsetTop = 0; // saved insetTop
    private int mInsetBottom = 0; // saved insetBottom
    private int mInsetLeft = 0; // saved insetLeft
    private int mInsetRight = 0; // saved insetRight
    /**
     * Cutout rectangles that do not lie entirely inside the top or bottom safe inset; each becomes
     * one entry of the JSON area array.
     */
    private List<Rect> mBoundingRects; // saved bounding rects
    /**
     * Start URL loaded in onCreate, and the reference page whose host /paste compares against
     * before handing out clipboard text.
     */
    private String mUrl; // first url for webview loading
    /**
     * 32 uppercase hex characters from a random UUID with its dashes removed, made once per dialog
     * and passed along with every /purchase product code.
     */
    private String mRandomId; // productCode deep-link data (random)

    /**
     * Receives results and reports; every call site checks it for null, so the dialog also runs
     * without one.
     */
    private Listener mListener; // for sdk core callback

    // ui
    private Button mCloseButton, mFloatingBackButton; // close button, floatingBackButton.
    /**
     * These view fields are replaced on each initLayout; the init methods copy the old view's
     * visibility and enabled state onto the newly found view before swapping the field.
     */
    private ImageButton mBackPressedButton, mForwardButton, mRefreshButton, mStopButton, mBrowserButton, mShareButton; // controller buttons..
    private View mErrorView; // errorView
    /**
     * Created once in initWebView and moved between layouts rather than recreated, so the page and
     * its history survive re-inflation.
     */
    private WebView mWebView; // webView
    private CheckBox mNotShowTodayCheckBox;
    private TextView mTitleTextView, mNotShowTodayTextView; // titleTextView, description textView
    private ProgressBar mProgressBar; // progress bar
    private RelativeLayout mNotShowTodayLayout; // notShowToday
    private LinearLayout mControllerLayout, mTitleRoot; // controllerLayout, titleRoot
    /**
     * mCustomViewContainer is created in initWebView, starts hidden, holds the page's full-screen
     * custom view while one is shown, and is re-parented into each new layout by
     * initWebViewContainer.
     */
    private FrameLayout mWebViewView, mCustomViewContainer; // webViewView, customViewContainer

    /**
     * Decides whether a URL the page is about to open is handled natively; true means consumed and
     * the WebView must not load it, false lets loading go on. Empty URLs, missing schemes and
     * schemes other than the deep-link scheme, intent and market all return false. Within the
     * deep-link scheme every branch returns true, even for a missing host or path or a failed
     * parameter check.
     */
    public boolean checkUrlLoading(WebView webView, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        // check url
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        // check uri
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        // check scheme
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);
        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Case-insensitive match against the scheme TosDeepLinkManager owns; the host then picks
        // the action: nmwebview runs a path command, app.event.manager opens the link and closes,
        // and any other host is relaunched with close and callback parameters.
        if (scheme.equalsIgnoreCase(TosDeepLinkManager.getScheme())) {
            // check host
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // deep-link
            if ("nmwebview".equalsIgnoreCase(host)) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                // Paths are matched exactly and case-sensitively, so /Show or a trailing slash
                // falls to the default branch, which only logs and still consumes the URL.
                switch (path) {
                    case "/show": {
                        // The nested url query value is parsed and handed to the deep-link manager
                        // rather than loaded in this WebView; an empty value is consumed without
                        // any action.
                        String showUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + showUrl);
                        if (TextUtils.isEmpty(showUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        } else {
                            // startDeepLink
                            TosDeepLinkManager.startDeepLink(Uri.parse(showUrl));
                        }
                    } break;
                    case "/run": {
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        } else {
                            // The game info endpoint comes from the session; the run-or-install
                            // prompt is shown over the host activity for the given game code.
                            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                            DialogUtility.showRunorInstallGame(mActivity, gameInfoUrl, gameCode, 0, null);
                        }
                    } break;
                    case "/reward": {
                        // The listener hears about the reward before the page's own callback runs.
                        if (mListener != null) mListener.onRewarded();

                        // callback
                        String callback = uri.getQueryParameter("callback");
                        // The callback is only invoked when Utils.isCallbackName accepts the name,
                        // and it is called with no arguments; a missing callback still counts as
                        // handled.
                        if (!TextUtils.isEmpty(callback) && Utils.isCallbackName(callback)) {
                            webView.loadUrl("javascript:" + callback + "()");
                        }
                    } break;
                    case "/paste": {
                        String callback = uri.getQueryParameter("callback");
                        String clipData = Utils.getClipData(mActivity);
                        Log.v("clipData", clipData);
                        // only a page on the host the dialog was opened with gets the clipboard
                        if (!TextUtils.isEmpty(callback) && Utils.isCallbackName(callback) && Utils.isSameHost(webView.getUrl(), mUrl) && !TextUtils.isEmpty(clipData)) {
                            // clip data is passed as a quoted JS string literal
                            webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(clipData) + ")");
                        } else {
                            Log.w(TAG, "clipData is null or empty");
                        }
                    } break;
                    case "/purchase": {
                        // Forwards the product code together with this dialog's random id;
                        // TosDeepLinkManager.getPurchaseUri combines the two into the URI that is
                        // launched.
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        } else {
                            // random string
                            TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getPurchaseUri(mRandomId, productCode));
                        }
                    } break;
                    case "/buylimit": {
                        // Both values must parse; for example level=2&expire=3600 calls
                        // onReceived(2, 3600L), then onClosed, then dismisses the dialog.
                        String level = uri.getQueryParameter("level");
                        String expire = uri.getQueryParameter("expire");
                        // An empty level is reported to the platform log with its detail code, and
                        // the dialog stays open.
                        if (TextUtils.isEmpty(level)) {
                            Log.d(TAG, "/buylimit level is null or empty");
                            if (mListener != null) mListener.onReportPlatformLog("[BUYLIMIT] DeepLink /buylimit level null or empty", -5104005);
                            return true;
                        }
                        try {
                            int intLevel = Integer.parseInt(level);
                            // A missing expire also ends in the catch, because
                            // Long.parseLong(null) throws NumberFormatException; the exception is
                            // reported and the dialog stays open.
                            long longExpire = Long.parseLong(expire);
                            if (mListener != null) {
                                mListener.onReceived(intLevel, longExpire);
                                mListener.onClosed();
                            }
                            dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            if (mListener != null) mListener.onReportHandledException(e);
                        }
                    } break;
                    case "/sendlog": {
                        // logId and logDetailId must be integers and logDes a JSON object whose
                        // fields become the map passed to TosLog.send. Missing or malformed values
                        // end in one of the three catch blocks, each reported to the listener, and
                        // nothing is sent.
                        String logId = uri.getQueryParameter("logId");
                        String logDetailId = uri.getQueryParameter("logDetailId");
                        String logDes = uri.getQueryParameter("logDes");
                        try {
                            TosLog.send(Integer.parseInt(logId), Integer.parseInt(logDetailId), Utils.toMap(new JSONObject(logDes)));
                        } catch (NumberFormatException e) {
                            if (mListener != null) mListener.onReportHandledException(e);
                        } catch (JSONException e) {
                            if (mListener != null) mListener.onReportHandledException(e);
                        } catch (NullPointerException e) {
                            if (mListener != null) mListener.onReportHandledException(e);
                        }
                    } break;
                    default:
                        Log.w(TAG, "undefined path.");
                        break;
                }
            } else if ("app.event.manager".equalsIgnoreCase(host)) {
                // The whole URI is passed on unchanged; the listener then hears onClosed before
                // the dialog is dismissed.
                TosDeepLinkManager.startDeepLink(uri);
                if (mListener != null) mListener.onClosed();
                dismiss();
            } else {
                // The URL is rebuilt with a close marker and a callback name, taken from
                // TermsOfService when it has one and termsofservice otherwise; the dialog itself
                // stays open.
                Uri closeUri = TosDeepLinkManager.appendClose(url);
                String callback = TermsOfService.getInstance().getCallback();
                String termsofservice = TextUtils.isEmpty(callback) ? "termsofservice" : callback;
                Uri callbackUri = TosDeepLinkManager.appendCallback(closeUri.toString(), termsofservice);
                TosDeepLinkManager.startDeepLink(callbackUri);
            }
            // Every deep-link-scheme URL ends here as consumed, so the WebView never tries to load
            // the custom scheme itself.
            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                // The intent: URI becomes an Intent; the next lines add the browsable category and
                // clear any explicit component and selector, so the system resolves it only among
                // activities that accept browsable intents.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // only allow browsable targets for intents coming from web content
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                mActivity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // With no matching activity, a browser_fallback_url extra is loaded in the WebView
                // first; otherwise a package name opens its market details page; failing both, the
                // URL is still consumed.
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        webView.loadUrl(fallbackUrl);
                        return true;
                    }
                    String packageName = intent.getPackage();
                    if (!TextUtils.isEmpty(packageName)) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        try {
                            mActivity.startActivity(marketIntent);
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
                // market: links go straight to an ACTION_VIEW intent; with no app to handle them
                // nothing opens, but the link is still consumed.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        // http, https and any other schemes reach here and are left to the WebView's normal
        // loading.
        return false;
    }

    /**
     * Callbacks to the caller. onClosed is only called where a deep link closes the dialog
     * (/buylimit and app.event.manager), not for the close button or the back key; onReceived
     * carries the parsed /buylimit values, onRewarded fires for /reward, and the last two report
     * handled exceptions and platform log entries with a detail code.
     */
    public interface Listener {
        void onClosed();

        void onReceived(int level, long expire);

        void onRewarded();

        void onReportHandledException(Exception e);

        void onReportPlatformLog(String desc, int detailCode);
    }

    /**
     * Window features must be requested before any content is set, so the no-title request happens
     * here, ahead of setContentView in onCreate. The activity's system UI flags are copied onto
     * the dialog's decor view so the dialog shows the same system bars as its host. Nothing is
     * loaded yet; the URL is only stored for onCreate.
     */
    public BuyLimitDialog(Activity activity, String url, int theme, Listener sdkListener) {
        super(activity, theme);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000"))); // default dim background.
            // Adjust-nothing keeps the dialog from resizing or panning when the soft keyboard
            // appears.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        mActivity = activity;
        mUrl = url;
        mListener = sdkListener;
        mConfiguration = new BuyLimitViewConfiguration.Builder().build();
        mSystemUiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();
        if (dialogWindow != null) {
            dialogWindow.getDecorView().setSystemUiVisibility(mSystemUiVisibility);
        }
        // For example a UUID of 123e4567-e89b-42d3-a456-556642440000 becomes
        // 123E4567E89B42D3A456556642440000.
        mRandomId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Not a Dialog callback; the owner calls it when the device configuration changes. It
     * re-inflates the layout but keeps the WebView, its page and the carried-over view states.
     */
    public void onConfigurationChanged() {
        initLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setFlags(0x01000000, 0x01000000); // hardware acceleration
        }

        // Order matters: initLayout places mWebView into the new layout, so initWebView must come
        // first, and the error and not-show-today texts set in initLayout read mContext, which
        // initLocale sets.
        initWebView(); // UI
        initLocale(); // Locale
        initLayout(); // inflate layout

        // Loading starts only after the layout holds the WebView and both clients are attached, so
        // the first onPageStarted already finds the controls it updates.
        if (mWebView != null) mWebView.loadUrl(mUrl); // start load url
    }

    /**
     * Not Dialog callbacks; the owner forwards its activity's pause and resume so the WebView
     * pauses and resumes with it.
     */
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) mWebView.onPause();
        }
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) mWebView.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen video, then walks the page history, and closes the dialog
        // only when neither applies.
        if (mCustomViewContainer != null && mCustomViewContainer.getVisibility() == View.VISIBLE) {
            if (mWebChromeClient != null) mWebChromeClient.onHideCustomView();
        } else {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                Log.d(TAG, "View closed");
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window dialogWindow = this.getWindow();
            if (dialogWindow != null) {
                View decorView = dialogWindow.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(mSystemUiVisibility);
                }
            }
        }
    }

    /**
     * Shows the page title only when it looks like a title rather than an address: a title
     * containing :// or longer than 50 characters shows as an empty bar, so a 51-character title
     * gives a blank bar. During a load error the fixed error title is shown whatever the argument
     * is.
     */
    public void setTitleText(String title) {
        if (mTitleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        if (mIsLoadingError) {
            mTitleTextView.setText(TermsOfService.ERROR_TITLE);
        } else {
            String parsedUrl = "";
            if (!TextUtils.isEmpty(title)) {
                if (!title.contains("://") && title.length() <= 50) {
                    parsedUrl = title;
                }
            }
            mTitleTextView.setText(parsedUrl);
        }
    }

    /**
     * Swaps the page container and the error view according to the error flag; if any of the four
     * views it checks is missing it returns without changing visibility.
     */
    private void updateErrorView(WebView webView) {
        if (mWebViewView == null) {
            Log.w(TAG, "webViewView is null");
            return;
        }

        if (webView == null) {
            Log.w(TAG, "webView is null");
            return;
        }

        if (mErrorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }

        if (mTitleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        if (mIsLoadingError) {
            // 페이지가 에러가 난경우. 에러안내 페이지 노출.
            mWebViewView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
        } else {
            mWebViewView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            mErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the button up by resource name on each inflation. A press blanks the page and closes
     * through Dialog's own back handling, skipping this class's history-walking onBackPressed, so
     * it always closes in one press; the listener is not told.
     */
    private void initCloseButton() {
        mCloseButton = findViewById(Utils.getResourceId(mActivity.getApplicationContext(), "id", "nm_tos_close"));
        if (mCloseButton == null) {
            Log.w(TAG, "nm_tos_close is not found.");
            return;
        }

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // unload about:blank
                if (mWebView != null) mWebView.loadUrl("about:blank");

                Log.d(TAG, "View closed");
                BuyLimitDialog.super.onBackPressed();
            }
        });
    }

    /**
     * Finds the controller bar and its six buttons in the new layout, wires their clicks to the
     * WebView, then sets visibility and enabled state from the configuration. A missing view stops
     * the method, leaving the later buttons unwired and their old fields in place. Afterwards the
     * previous layout's views, when there were any, override the configured state, so re-inflation
     * keeps what page loads had set.
     */
    private void initControllerBar() {
        // controllerLayout
        LinearLayout controllerLayout = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_tos_controller is not found.");
            return;
        }

        // backButton
        ImageButton backPressedButton = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_backpressed"));
        if (backPressedButton == null) {
            Log.w(TAG, "nm_tos_backpressed is not found.");
            return;
        }
        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : backPressedButton");
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });

        // forwardButton
        ImageButton forwardButton = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_forward"));
        if (forwardButton == null) {
            Log.w(TAG, "nm_tos_forward is not found.");
            return;
        }
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : forwardButton");
                if (mWebView != null && mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });

        // refreshButton
        ImageButton refreshButton = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_refresh"));
        if (refreshButton == null) {
            Log.w(TAG, "nm_tos_refresh is not found.");
            return;
        }
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : refreshButton");
                if (mWebView != null) {
                    mWebView.reload(); // reload for refresh
                    // Refresh and stop swap places: reload shows stop, stop shows refresh. The web
                    // client repeats the same swap at each load start and finish.
                    if (mRefreshButton != null) mRefreshButton.setVisibility(View.GONE);
                    if (mStopButton != null) mStopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // stopButton
        ImageButton stopButton = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_stop"));
        if (stopButton == null) {
            Log.w(TAG, "nm_tos_stop is not found.");
            return;
        }
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : stopButton");
                if (mWebView != null) {
                    mWebView.stopLoading(); // unload
                    if (mStopButton != null) mStopButton.setVisibility(View.GONE);
                    if (mRefreshButton != null) mRefreshButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // browserButton
        ImageButton browserButton = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_browser"));
        if (browserButton == null) {
            Log.w(TAG, "nm_tos_browser is not found.");
            return;
        }
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : browserButton");
                if (mWebView != null) {
                    String url = mWebView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // shareButton
        ImageButton shareButton = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_share"));
        if (shareButton == null) {
            Log.w(TAG, "nm_tos_share is not found.");
            return;
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : shareButton");
                if (mWebView != null) {
                    String url = mWebView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Back, forward, browser and share are enabled from their own flags; refresh and stop both
        // start with stop showing and differ only in whether they are enabled.
        if (mConfiguration != null && mConfiguration.isUseControllerBar()) {
            controllerLayout.setVisibility(View.VISIBLE);

            // back
            if (mConfiguration.getControllerBarConfiguration().isUseBack()) {
                backPressedButton.setEnabled(true);
            } else {
                backPressedButton.setEnabled(false);
            }

            // forward
            if (mConfiguration.getControllerBarConfiguration().isUseForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }

            // refresh / stop
            if (mConfiguration.getControllerBarConfiguration().isUseRefresh()) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }

            // browser
            if (mConfiguration.getControllerBarConfiguration().isUseBrowser()) {
                browserButton.setEnabled(true);
            } else {
                browserButton.setEnabled(false);
            }

            // share
            if (mConfiguration.getControllerBarConfiguration().isUseShare()) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        } else {
            controllerLayout.setVisibility(View.GONE);
        }

        // From the second layout on, the old view's state wins over the configuration just
        // applied, and then the field points at the new view.
        if (mControllerLayout != null) {
            controllerLayout.setVisibility(mControllerLayout.getVisibility());
            controllerLayout.setEnabled(mControllerLayout.isEnabled());
        }

        mControllerLayout = controllerLayout;

        if (mBackPressedButton != null) {
            backPressedButton.setVisibility(mBackPressedButton.getVisibility());
            backPressedButton.setEnabled(mBackPressedButton.isEnabled());
        }

        mBackPressedButton = backPressedButton;

        if (mForwardButton != null) {
            forwardButton.setVisibility(mForwardButton.getVisibility());
            forwardButton.setEnabled(mForwardButton.isEnabled());
        }

        mForwardButton = forwardButton;

        if (mRefreshButton != null) {
            refreshButton.setVisibility(mRefreshButton.getVisibility());
            refreshButton.setEnabled(mRefreshButton.isEnabled());
        }

        mRefreshButton = refreshButton;

        if (mStopButton != null) {
            stopButton.setVisibility(mStopButton.getVisibility());
            stopButton.setEnabled(mStopButton.isEnabled());
        }

        mStopButton = stopButton;

        if (mBrowserButton != null) {
            browserButton.setVisibility(mBrowserButton.getVisibility());
            browserButton.setEnabled(mBrowserButton.isEnabled());
        }

        mBrowserButton = browserButton;

        if (mShareButton != null) {
            shareButton.setVisibility(mShareButton.getVisibility());
            shareButton.setEnabled(mShareButton.isEnabled());
        }

        mShareButton = shareButton;
    }

    /**
     * The error layout's second child, when it is a TextView, gets the localized network-error
     * string from mContext; a missing string resource leaves the layout's own text. Tapping
     * anywhere on the error layout reloads the page.
     */
    private void initErrorView() {
        View errorLayout = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_error_layout"));
        if (errorLayout == null) {
            Log.w(TAG, "nm_tos_error_layout is not found.");
            return;
        }

        ViewGroup viewGroup = (ViewGroup) errorLayout;
        // Children are addressed by position, so the layout must keep its message text at index 1.
        if (viewGroup.getChildCount() >= 2) {
            View child = viewGroup.getChildAt(1);
            if (child != null && child instanceof TextView) {
                if (mContext != null) {
                    try {
                        String networkError = mContext.getString(Utils.getStringId(mContext, "nm_uiview_network_error")); // default network error.
                        if (!TextUtils.isEmpty(networkError)) {
                            ((TextView) child).setText(networkError);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "errorView click");
                if (mWebView != null) {
                    mWebView.reload();
                }
            }
        });

        if (mErrorView != null) {
            errorLayout.setVisibility(mErrorView.getVisibility());
            errorLayout.setEnabled(mErrorView.isEnabled());
        }

        mErrorView = errorLayout;
    }

    /**
     * The floating back button goes back in history when possible. With not-show-today on, its
     * bottom margin becomes 16 raw pixels, not scaled by density, and its parent must be a
     * LinearLayout for that cast. With the floating button enabled it shows only while the page
     * can go back, so on the first inflation, before any load, it starts hidden. State from the
     * previous layout then overrides both.
     */
    private void initFloatingBackButton() {
        Button floatingBackButton = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_floating_back"));
        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found.");
            return;
        }

        floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });

        if (mConfiguration != null && mConfiguration.isUseNotShowToday()) {
            LinearLayout.LayoutParams backParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
            backParams.bottomMargin = 16;
            floatingBackButton.setLayoutParams(backParams);
        }

        if (mConfiguration != null && mConfiguration.isUseFloatingBackButton()) {
            if (mWebView != null && mWebView.canGoBack()) {
                floatingBackButton.setVisibility(View.VISIBLE);
            } else {
                floatingBackButton.setVisibility(View.GONE);
            }
        }

        if (mFloatingBackButton != null) {
            floatingBackButton.setVisibility(mFloatingBackButton.getVisibility());
            floatingBackButton.setEnabled(mFloatingBackButton.isEnabled());
        }

        mFloatingBackButton = floatingBackButton;
    }

    /**
     * Shows or hides the not-show-today row from the configuration and fills its label from
     * mContext. It carries no state over from a previous layout, and its fields are assigned even
     * when the lookup fails, so a layout without the row leaves them null.
     */
    private void initNotShowToday() {
        mNotShowTodayLayout = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_not_show_today"));
        if (mNotShowTodayLayout == null) {
            Log.w(TAG, "nm_tos_not_show_today is not found.");
            return;
        }

        if (mConfiguration != null && mConfiguration.isUseNotShowToday()) {
            mNotShowTodayLayout.setVisibility(View.VISIBLE);
        } else {
            mNotShowTodayLayout.setVisibility(View.GONE);
        }

        mNotShowTodayCheckBox = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_checkbox"));
        if (mNotShowTodayCheckBox == null) {
            Log.w(TAG, "nm_tos_checkbox is not found.");
            return;
        }

        mNotShowTodayTextView = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_textview"));
        if (mNotShowTodayTextView == null) {
            Log.w(TAG, "nm_tos_textview is not found.");
            return;
        }

        if (mContext != null) {
            try {
                String notShowToday = mContext.getString(Utils.getStringId(mContext, "nm_tos_not_show_today")); // default not show today text.
                if (!TextUtils.isEmpty(notShowToday)) {
                    mNotShowTodayTextView.setText(notShowToday);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With the title bar on, the progress bar's top margin grows by the title view's layout
     * height, placing it below the bar; for example a margin of 0 and a height of 132 give 132.
     * This reads mTitleTextView, so initTitleBar must run first. Each inflation starts from the
     * new layout's own margin, so the shift is never added twice.
     */
    private void initProgressBar() {
        ProgressBar progressBar = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_tos_progressbar is not found.");
            return;
        }

        // visibility
        if (mConfiguration != null && mConfiguration.isUseProgressBar()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        if (mConfiguration != null && mConfiguration.isUseTitleBar()) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
            params.topMargin = params.topMargin + mTitleTextView.getLayoutParams().height;
            progressBar.setLayoutParams(params);
        }

        if (mProgressBar != null) {
            progressBar.setVisibility(mProgressBar.getVisibility());
            progressBar.setEnabled(mProgressBar.isEnabled());
        }

        mProgressBar = progressBar;
    }

    /**
     * Colors the title stroke with the configured color string, falling back to #FFCC00 when it is
     * empty or Color.parseColor rejects it. In the dimmed layout, the dimmed frame's background
     * also gets a 7 dp stroke in the same color; that background must be a GradientDrawable for
     * the cast to succeed.
     */
    private void initStrokeView() {
        String strokeColor = "#FFCC00";
        if (mConfiguration != null) {
            strokeColor = mConfiguration.getStrokeColor();
        }

        if (TextUtils.isEmpty(strokeColor)) strokeColor = "#FFCC00";

        View titleStrokeView = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_title_stroke_view"));
        if (titleStrokeView == null) {
            Log.w(TAG, "nm_tos_stroke_view is not found.");
            return;
        }

        try {
            titleStrokeView.setBackgroundColor(Color.parseColor(strokeColor));
        } catch (NumberFormatException e) {
            titleStrokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
        } catch (IllegalArgumentException e) {
            titleStrokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
        }

        if (mConfiguration != null && mConfiguration.isUseDim()) {
            View dimmedStrokeView = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_tos_dimmed_stroke_view is not found.");
                return;
            }

            float strokeDp = 7.0F;
            int stroke = Utils.dpToPixel(strokeDp, getContext());
            GradientDrawable gradientDrawable = (GradientDrawable) dimmedStrokeView.getBackground();
            if (gradientDrawable != null) {
                try {
                    gradientDrawable.setStroke(stroke, Color.parseColor(strokeColor));
                } catch (NumberFormatException e) {
                    gradientDrawable.setStroke(stroke, Color.parseColor("#FFCC00"));
                } catch (IllegalArgumentException e) {
                    gradientDrawable.setStroke(stroke, Color.parseColor("#FFCC00"));
                }
            }
        }
    }

    /**
     * Shows the title bar per configuration, then carries over the old bar's visibility and the
     * old title text, so a re-inflated layout keeps the current title until the next
     * onReceivedTitle.
     */
    private void initTitleBar() {
        LinearLayout titleRoot = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_titlebar"));
        if (titleRoot == null) {
            Log.w(TAG, "nm_tos_titlebar is not found.");
            return;
        }

        TextView titleTextView = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_tos_title is not found.");
            return;
        }

        if (mConfiguration != null && mConfiguration.isUseTitleBar()) {
            titleRoot.setVisibility(View.VISIBLE);
        } else {
            titleRoot.setVisibility(View.GONE);
        }

        if (mTitleRoot != null) {
            titleRoot.setVisibility(mTitleRoot.getVisibility());
        }

        mTitleRoot = titleRoot;

        if (mTitleTextView != null) {
            titleTextView.setText(mTitleTextView.getText());
        }

        mTitleTextView = titleTextView;
    }

    /**
     * Picks the dimmed or plain layout by the dim flag and re-runs every init step. setContentView
     * replaces the whole view tree, so each step must find its views again; initTitleBar has to
     * precede initProgressBar, which reads the title view's height.
     */
    private void initLayout() {
        // inflate layout
        if (mConfiguration != null && mConfiguration.isUseDim()) {
            setContentView(Utils.getResourceId(mActivity.getApplicationContext(), "layout", "nm_tos_buy_limit_dimmed"));
        } else {
            setContentView(Utils.getResourceId(mActivity.getApplicationContext(), "layout", "nm_tos_buy_limit"));
        }

        initCloseButton(); // close button
        initTitleBar(); // titleBar
        initStrokeView(); // stroke
        initErrorView(); // errorView
        initWebViewContainer(); // container and webView
        initFloatingBackButton(); // floatingBackButton
        initControllerBar(); // controllerLayout
        initProgressBar(); // progress
        initNotShowToday(); // notShowToday
    }

    /**
     * Moves the single WebView from the old layout's container into the new one at index 0,
     * beneath any sibling views, and moves the custom-view container into the new frame the same
     * way. A view can have only one parent, so each is removed from its old parent first; the
     * casts expect both old parents to be FrameLayouts.
     */
    private void initWebViewContainer() {
        FrameLayout webViewView = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_webview"));
        if (webViewView == null) {
            Log.w(TAG, "nm_tos_webview is not found.");
            return;
        }

        if (mWebView != null) {
            if (mWebView.getParent() != null) {
                ((FrameLayout) mWebView.getParent()).removeView(mWebView);
            }

            webViewView.addView(mWebView, 0);
        }

        FrameLayout frameLayout = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_frame"));
        if (frameLayout == null) {
            Log.w(TAG, "nm_tos_frame is not found.");
            return;
        }

        if (mCustomViewContainer != null) {
            if (mCustomViewContainer.getParent() != null) {
                ((FrameLayout) mCustomViewContainer.getParent()).removeView(mCustomViewContainer);
            }

            frameLayout.addView(mCustomViewContainer);
        }

        if (mWebViewView != null) {
            webViewView.setVisibility(mWebViewView.getVisibility());
            webViewView.setEnabled(mWebViewView.isEnabled());
        }

        mWebViewView = webViewView;
    }

    /**
     * Compares the device default locale with the first locale of the application's resource
     * configuration; when their strings differ, for example default ko_KR against en_US, the
     * configuration is switched to the default and applied to the activity's base resources.
     * mContext then becomes the base context, or on API 25 and up a context created from that
     * configuration. If the default locale or the configuration is missing it returns early,
     * mContext stays null and the layout keeps its default strings.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void initLocale() {
        // DeviceDefaultLocale
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Resources applicationContextResources = mActivity.getApplicationContext().getResources();
        Configuration localeConfiguration = applicationContextResources.getConfiguration();
        if (localeConfiguration == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        // check application locale
        String configurationLocale;
        Locale currentLocale = null;
        // API 24 introduced LocaleList; older versions keep a single locale field instead.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = localeConfiguration.getLocales();
            if (localeList.size() > 0) currentLocale = localeList.get(0);
        } else {
            currentLocale = localeConfiguration.locale;
        }
        configurationLocale = currentLocale == null ? "" : currentLocale.toString();


        Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + configurationLocale);

        if (!defaultLocale.toString().equals(configurationLocale)) {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= 24) {
                localeConfiguration.setLocales(new LocaleList(defaultLocale));
            } else {
                localeConfiguration.locale = defaultLocale;
            }
            mActivity.getBaseContext().getResources().updateConfiguration(localeConfiguration, mActivity.getResources().getDisplayMetrics());
        }
        mContext = mActivity.getBaseContext();

        if (Build.VERSION.SDK_INT >= 25) {
            mContext = mActivity.getBaseContext().createConfigurationContext(localeConfiguration);
        }
    }

    /**
     * From Android P on, listens for window insets on the WebView. Nothing changes in the dimmed
     * layout or when mSystemUiVisibility lacks the FLAG_FULLSCREEN bit. Otherwise the cutout's
     * safe insets set the safe area's top and bottom margins and shift the close button, title,
     * floating back button, not-show-today row and controller bar sideways. The insets, filtered
     * cutout rects and orientation are saved before applyCutout sends them to the page. The insets
     * object is returned as received on every path.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void initWindowInsetsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "setOnApplyWindowInsetsListener");
            mWebView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    if (mConfiguration != null && mConfiguration.isUseDim()) {
                        Log.d(TAG, "onApplyWindowInsets : useDim true");
                        return insets;
                    }
                    boolean isFullScreen = (mSystemUiVisibility & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                    if (!isFullScreen) {
                        Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                        return insets;
                    }
                    if (insets != null) {
                        DisplayCutout displayCutout = insets.getDisplayCutout();
                        if (displayCutout != null) {
                            int insetTop = displayCutout.getSafeInsetTop();
                            int insetBottom = displayCutout.getSafeInsetBottom();
                            int insetLeft = displayCutout.getSafeInsetLeft();
                            int insetRight = displayCutout.getSafeInsetRight();
                            Log.d(TAG, "safeInsets(original): " + insetLeft + ", " + insetTop + ", " + insetRight + ", " + insetBottom);
                            FrameLayout safeAreaLayout = findViewById(Utils.getViewId(mActivity.getApplicationContext(), "nm_tos_safe_area"));
                            if (safeAreaLayout != null) {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) safeAreaLayout.getLayoutParams();
                                layoutParams.topMargin = insetTop;
                                layoutParams.bottomMargin = insetBottom;
                                safeAreaLayout.setLayoutParams(layoutParams);
                            }

                            if (mCloseButton != null) {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
                                layoutParams.rightMargin = insetRight;
                                mCloseButton.setLayoutParams(layoutParams);
                            }

                            // The title, floating back button and not-show-today row must sit in
                            // LinearLayouts for these casts; each side margin is the inset plus a
                            // fixed dp gap, so without a cutout on that side only the gap remains.
                            if (mConfiguration.isUseTitleBar() && mTitleTextView != null) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTitleTextView.getLayoutParams();
                                layoutParams.leftMargin = insetLeft + Utils.dpToPixel(50.0F, getContext());
                                layoutParams.rightMargin = insetRight + Utils.dpToPixel(50.0F, getContext());
                                mTitleTextView.setLayoutParams(layoutParams);
                            }

                            if (mConfiguration.isUseFloatingBackButton() && mFloatingBackButton != null) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mFloatingBackButton.getLayoutParams();
                                layoutParams.leftMargin = insetLeft + Utils.dpToPixel(18.0F, getContext());
                                mFloatingBackButton.setLayoutParams(layoutParams);
                            }

                            if (mConfiguration.isUseNotShowToday() && mNotShowTodayLayout != null) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mNotShowTodayLayout.getLayoutParams();
                                layoutParams.leftMargin = insetLeft + Utils.dpToPixel(5.0F, getContext());
                                mNotShowTodayLayout.setLayoutParams(layoutParams);
                            }

                            if (mConfiguration.isUseControllerBar() && mControllerLayout != null) {
                                mControllerLayout.setPadding(insetLeft, 0, insetRight, 0);
                            }

                            mInsetTop = insetTop;
                            mInsetBottom = insetBottom;
                            mInsetLeft = insetLeft;
                            mInsetRight = insetRight;

                            mHasSavedInsets = true; // insets saved

                            mBoundingRects = new ArrayList<>();
                            List<Rect> rects = displayCutout.getBoundingRects();
                            if (rects != null && rects.size() > 0) {
                                DisplayMetrics realMetrics = new DisplayMetrics();
                                mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
                                for (Rect rect : rects) {
                                    // A rect ending inside the top inset is already covered by it
                                    // and is skipped; for example with insetTop 100 a notch whose
                                    // bottom is 90 is dropped. With insetTop 0 the check is off,
                                    // so a landscape side notch from top 0 to bottom 200 is kept.
                                    if (insetTop != 0 && insetTop >= rect.bottom) {
                                        Log.d(TAG, "skip top bounding rect");
                                        continue;
                                    }

                                    // Uses the full real display height; for example with height
                                    // 2400 and insetBottom 80, any rect whose top is 2320 or more
                                    // is skipped.
                                    if (insetBottom != 0 && (realMetrics.heightPixels - insetBottom) <= rect.top) {
                                        Log.d(TAG, "skip bottom bounding rect");
                                        continue;
                                    }

                                    mBoundingRects.add(rect);
                                }
                            }

                            mRotation = mActivity.getResources().getConfiguration().orientation;
                            applyCutout();
                        } else {
                            Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                        }
                    } else {
                        Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                    }

                    return insets;
                }
            });
        }
    }

    /**
     * Runs after every page finish so a newly loaded page also receives cutout data captured
     * earlier; it applies the same dim and full-screen checks as the listener and does nothing
     * before the first cutout was saved.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (mConfiguration != null && mConfiguration.isUseDim()) {
                Log.d(TAG, "checkWindowInsets : useDim true");
                return;
            }

            boolean isFullScreen = (mSystemUiVisibility & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            if (!isFullScreen) {
                Log.d(TAG, "checkWindowInsets : not FullScreenMode");
                return;
            }

            if (!mHasSavedInsets) {
                Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
                return;
            }

            applyCutout();
        }
    }

    /**
     * Creates the one WebView the dialog uses, with JavaScript, DOM storage and script-opened
     * windows enabled, and attaches both clients and the insets listener. The custom-view
     * container is also created here, hidden and black, and only placed into a layout by
     * initWebViewContainer.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
    private void initWebView() {
        mWebView = new WebView(mActivity);
        LinearLayout.LayoutParams webViewParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(webViewParam);

        // webViewSettings start
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true); // javaScriptEnable
        settings.setPluginState(WebSettings.PluginState.ON); // flashEnable
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // javaScriptWindowOpenEnable
        // Multiple-window support is on only below Lollipop; WebView calls onCreateWindow only
        // while that support is on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            settings.setSupportMultipleWindows(true); // multiWindowEnable
        } else {
            settings.setSupportMultipleWindows(false);
        }
        // A fixed 100 percent text zoom keeps page text from following the system font scale.
        settings.setTextZoom(100);

        // userAgent
        String commonWebViewVersion = TosDataManager.getCommonWebViewVersion(mActivity.getApplicationContext());
        // Keeps the WebView's default user agent and appends two product tokens, which pages see
        // in navigator.userAgent and in request headers.
        String userAgentString = settings.getUserAgentString() + " " + "CommonWebView/" + commonWebViewVersion + " " + "TermsOfService/2.2.4.4405.4";
        Log.i(TAG, "UserAgent: " + userAgentString);
        settings.setUserAgentString(userAgentString);
        settings.setDomStorageEnabled(true); // domStorageEnable

        // webViewSettings end
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // scrollbar offscreen

        // webView client
        mWebViewClient = new BuyLimitWebViewClient(); // init
        mWebChromeClient = new BuyLimitWebChromeClient(); // init
        mWebView.setWebViewClient(mWebViewClient); // set. for client(onPageStarted, onPageFinish) and deep-link
        mWebView.setWebChromeClient(mWebChromeClient); // set. for window, progressBar, webViewTitle
        // Needs mWebView, so it must come after the WebView is created.
        initWindowInsetsListener();

        // layout params
        mCustomViewContainer = new FrameLayout(mActivity);
        FrameLayout.LayoutParams customContainerParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mCustomViewContainer.setLayoutParams(customContainerParam);
        mCustomViewContainer.setBackgroundColor(Color.BLACK);
        mCustomViewContainer.setVisibility(View.GONE);
    }

    /**
     * Asks the page whether setCutout is a function and, only then, calls it with the JSON from
     * getCutoutJsonString. evaluateJavascript returns a JSON-encoded result, so the answer arrives
     * wrapped in double quotes. Both calls are asynchronous, so the JSON is built when the answer
     * arrives, from whatever the fields hold at that moment.
     */
    @SuppressLint("ObsoleteSdkInt")
    void applyCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mWebView != null) {
                mWebView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
                            if (mWebView != null)
                                mWebView.evaluateJavascript("setCutout(" + getCutoutJsonString() + ")", null);
                        } else {
                            Log.d(TAG, "not defined Cutout function");
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds an object with rotation, margin and area, all lengths in dp. Rotation is the
     * orientation number as a string; margin is a CSS-style top right bottom left string with top
     * and bottom always 0px; area holds one such string per saved rect, or stays empty. At density
     * 3 with insetLeft 132 and insetRight 0 the margin is 0px 0px 0px 44px, and a rect left 0, top
     * 0, right 132, bottom 300 becomes 0px 44px 100px 0px.
     */
    private String getCutoutJsonString() {
        JSONObject root = new JSONObject();
        JSONArray areaArray = new JSONArray();
        try {
            root.put("rotation", String.valueOf(mRotation));
            root.put("margin", "0px " + pxToDp(mInsetRight) + "px 0px " + pxToDp(mInsetLeft) + "px"); // top right bottom left
            if (mBoundingRects != null && mBoundingRects.size() > 0) {
                for (Rect rect : mBoundingRects) {
                    areaArray.put(pxToDp(rect.top) + "px " + pxToDp(rect.right) + "px " + pxToDp(rect.bottom) + "px " + pxToDp(rect.left) + "px");
                }
            }

            root.put("area", areaArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = root.toString();
        Log.d(TAG, "Cutout JsonString : " + json);
        return json;
    }

    /**
     * Divides by the system display density and truncates toward zero, so 90 px at density 2.75
     * gives 32, not 33.
     */
    private int pxToDp(int sourcePx) {
        return (int) (sourcePx / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Feeds load progress to the bar, hosts full-screen custom views, turns new-window requests
     * into loads in the main WebView, passes titles to setTitleText, and shows native dialogs for
     * alert and confirm.
     */
    private class BuyLimitWebChromeClient extends WebChromeClient {
        /**
         * Non-null exactly while a custom view is shown; it is what refuses a second one.
         */
        private View customView; // fullscreen video view
        private CustomViewCallback customViewCallback; // for leave fullscreen mode

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // progressBar setProgress
            if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onShowCustomView(View customView, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(customView, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            if (mCustomViewContainer != null) {
                mCustomViewContainer.setVisibility(View.VISIBLE);
                mCustomViewContainer.addView(view); // webView -> customViewContainer의 하위에 있음. window full화 처리.
            }

            customView = view;
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");

            // Also reached from onBackPressed whenever the container is visible; with no custom
            // view it returns and leaves the container as it is.
            if (customView == null) {
                return;
            }

            if (mCustomViewContainer != null) {
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewContainer.removeView(customView);
            }

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden(); // callback ui
            }

            customView = null;
        }

        /**
         * Hands the page a throwaway WebView that is never attached to any layout. When that popup
         * starts loading, its URL goes through checkUrlLoading for the opener; if not consumed,
         * the opener itself loads it, and the popup stops. A new window therefore opens inside the
         * dialog's own WebView. Returning true tells WebView a window was provided.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
            Log.v(TAG, "onCreateWindow");
            final WebView currentWebView = view;
            WebView subWebView = new WebView(mActivity);
            subWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (currentWebView != null && !checkUrlLoading(currentWebView, url)) currentWebView.loadUrl(url);
                    if (view != null) view.stopLoading();
                }
            });

            // popup 허용일 경우 객체 생성. 아닐 경우 null 우회.
            if (resultMsg != null) {
                // The transport in resultMsg receives the popup WebView, and sending the message
                // tells WebView the new window is ready; a null message skips this.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                if (transport != null) transport.setWebView(subWebView);
                resultMsg.sendToTarget();
            }

            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);
            setTitleText(title);
        }

        /**
         * Returning true means the alert is handled here, and the page's script waits until result
         * is confirmed or cancelled, so every path resolves it: cancelled at once when the
         * activity is missing or finishing, otherwise by OK or by cancelling the dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (mActivity == null) {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
                return true;
            }

            if (mActivity.isFinishing()) {
                Log.w(TAG, "onJsAlert. activity is finishing");
                result.cancel();
                return true;
            }

            new AlertDialog.Builder(mActivity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .create()
                    .show();

            return true;
        }

        /**
         * Works like onJsAlert, but OK confirms while Cancel and dismissing both cancel, which the
         * page sees as confirm() returning false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (mActivity == null) {
                Log.w(TAG, "onJsConfirm. activity is null");
                result.cancel();
                return true;
            }

            if (mActivity.isFinishing()) {
                Log.w(TAG, "onJsConfirm. activity is finishing");
                result.cancel();
                return true;
            }

            new AlertDialog.Builder(mActivity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .create()
                    .show();

            return true;
        }
    }

    /**
     * Follows each load: onPageStarted clears the error flag and shows loading controls,
     * onReceivedError sets the flag, and onPageFinished hides progress, shows the error view when
     * the flag is set, updates navigation buttons, title and cutout. The flag therefore reflects
     * errors between a start and its finish.
     */
    private class BuyLimitWebViewClient extends WebViewClient {
        /**
         * Resets progress to 0 each time it shows or hides the bar, and leaves the bar alone when
         * the progress bar is off in the configuration.
         */
        private void setProgressBar(int visible) {
            if (mConfiguration != null && mConfiguration.isUseProgressBar()) {
                if (mProgressBar != null) {
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(visible);
                }
            }
        }

        private void setFloatingBack(WebView webView) {
            // The floating back button is only managed here when the controller bar is off and the
            // floating button is on.
            if (mConfiguration != null && !mConfiguration.isUseControllerBar() && mConfiguration.isUseFloatingBackButton()) {
                if (mFloatingBackButton != null) {
                    if (webView != null && webView.canGoBack()) {
                        mFloatingBackButton.setVisibility(View.VISIBLE);
                    } else {
                        mFloatingBackButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);
            mIsLoadingError = false;

            setProgressBar(View.VISIBLE);
            setBackForward(view);
            setFloatingBack(view);
            setStop(); // refresh / stop

            super.onPageStarted(view, url, favicon);
        }

        /**
         * The newer three-argument overload's default implementation forwards main-frame errors
         * here, so subresource failures do not set the flag.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(TAG, "onReceivedError : " + description);
            mIsLoadingError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            setProgressBar(View.GONE);
            updateErrorView(view);
            setBackForward(view);
            setFloatingBack(view);
            setRefresh(); // refresh / stop

            checkWindowInsets();

            // The title is applied again after the error flag has settled, so a failed load shows
            // the error title.
            setTitleText(view.getTitle());

            super.onPageFinished(view, url);
        }

        /**
         * Stop shows during a load and refresh after it, but only when the controller bar and its
         * refresh option are both on and both buttons exist.
         */
        private void setStop() {
            if (mConfiguration != null && mConfiguration.isUseControllerBar()) {
                if (mConfiguration.getControllerBarConfiguration().isUseRefresh()) {
                    if (mRefreshButton != null && mStopButton != null) {
                        mStopButton.setVisibility(View.VISIBLE);
                        mRefreshButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        private void setRefresh() {
            if (mConfiguration != null && mConfiguration.isUseControllerBar()) {
                if (mConfiguration.getControllerBarConfiguration().isUseRefresh()) {
                    if (mRefreshButton != null && mStopButton != null) {
                        mRefreshButton.setVisibility(View.VISIBLE);
                        mStopButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Each button is only touched when its own flag is on, so a button disabled by
         * configuration stays disabled.
         */
        private void setBackForward(WebView webView) { // back/forward enabled and disable
            if (mConfiguration != null && mConfiguration.isUseControllerBar()) {
                if (mConfiguration.getControllerBarConfiguration().isUseBack()) {
                    if (mBackPressedButton != null) {
                        if (webView != null && webView.canGoBack()) {
                            mBackPressedButton.setEnabled(true);
                        } else {
                            mBackPressedButton.setEnabled(false);
                        }
                    }
                }

                if (mConfiguration.getControllerBarConfiguration().isUseForward()) {
                    if (mForwardButton != null) {
                        if (webView != null && webView.canGoForward()) {
                            mForwardButton.setEnabled(true);
                        } else {
                            mForwardButton.setEnabled(false);
                        }
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            mIsLoadingError = false; // error view hide.
            // Clearing the error flag first lets a failed page leave the error state by
            // navigating. Consumed URLs return true; otherwise the default implementation decides.
            return checkUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
        }
    }

    // ---------------------------------------------------------------- for the listeners of this package

    String getLogTag() { return TAG; }

    Activity getActivity() { return mActivity; }

    WebView getWebView() { return mWebView; }

    View getErrorView() { return mErrorView; }

    ProgressBar getProgressBar() { return mProgressBar; }

    BuyLimitViewConfiguration getConfiguration() { return mConfiguration; }

    /**
     * Returns the activity's system UI visibility flags captured in the constructor.
     */
    int getWindowFlags() { return mSystemUiVisibility; }

    Button getCloseButton() { return mCloseButton; }

    TextView getTitleBar() { return mTitleTextView; }

    Button getFloatingBackButton() { return mFloatingBackButton; }

    RelativeLayout getNotShowToday() { return mNotShowTodayLayout; }

    LinearLayout getControllerBar() { return mControllerLayout; }

    /**
     * These setters overwrite the saved cutout state that getCutoutJsonString and
     * checkWindowInsets read; none of them calls applyCutout.
     */
    void setSafeInsetTop(int inset) { mInsetTop = inset; }

    void setSafeInsetBottom(int inset) { mInsetBottom = inset; }

    void setSafeInsetLeft(int inset) { mInsetLeft = inset; }

    void setSafeInsetRight(int inset) { mInsetRight = inset; }

    void setCutoutApplied(boolean applied) { mHasSavedInsets = applied; }

    /**
     * Keeps the given list itself, so later changes the caller makes to it appear in the next
     * cutout JSON.
     */
    void setCutoutRects(ArrayList<Rect> rects) { mBoundingRects = rects; }

    List<Rect> getCutoutRects() { return mBoundingRects; }

    void setOrientation(int orientation) { mRotation = orientation; }

    /**
     * Builds fresh JSON from the current fields on each call.
     */
    String getCutoutJson() { return getCutoutJsonString(); }

    /** Closes as the close button does. */
    void dismissDialog() { super.onBackPressed(); }
}
