/*
 * Shows a web shop page inside a dialog and bridges it to native code. The constructor stores the
 * base URL and makes a random tracking ID, and onCreate loads a URL built from configuration,
 * session and cache values into a JavaScript-enabled WebView. Navigations to customshop: URLs are
 * caught in shouldOverrideUrlLoading and sent to parseUrl, which logs shop and item impressions,
 * starts purchase deep links and calls page functions. The tracking ID, the last person ID and the
 * open time are shared by these handlers and read by closeShop. Nickname and display product code
 * must be set before onCreate, because the URL is built only once.
 */
package com.zalvovan.uiview.customshop;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomShopDialog extends ZalvovanDialog {

    private static final String TAG = CustomShopDialog.class.getName();
    /**
     * Navigations whose URL starts with this prefix are handled by parseUrl and never loaded;
     * parseUrl also requires the parsed scheme to equal it exactly.
     */
    public static final String CUSTOMSHOP_SCHEME = "customshop";
    private Activity activity;
    private String url;
    private WebView webView;
    private UIView.UIViewListener listener;
    private View loadingLayout;
    private View errorLayout;
    /**
     * Set by onReceivedError and cleared on each page start or intercepted navigation;
     * onPageFinished reads it to choose between the page and the error layout.
     */
    private boolean isError;
    /**
     * Read only while the start URL is built in initWebView, so setNickname has no effect once the
     * dialog has been created.
     */
    private String nickname;
    /**
     * Fixed for the dialog's lifetime and sent with every log event and purchase deep link, so all
     * events from one opening share one ID.
     */
    private String trackingId;
    /**
     * Overwritten by every impression or click callback and sent with the close event; stays null
     * if the page never reported one.
     */
    private String personId;
    private String displayProductCode;
    /**
     * Zero means no shop impression has arrived since the last close, and closeShop then reports a
     * zero duration.
     */
    private long openDateTimeMillis;

    /**
     * Only stores the arguments and makes the tracking ID; the web view and layouts are set up
     * later in onCreate.
     */
    public CustomShopDialog(Activity activity, int theme, String url, UIView.UIViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.listener = listener;
        createTrackingId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime, and the views found below by id must exist
        // in it.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_customshop"));

        initWebView();
        initCloseButton();
        initErrorLayout();
        initLoadingLayout();
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
    }

    /**
     * Back first walks the web view's history, and only when there is no earlier page, or no web
     * view, does it log the close and let the superclass handle back.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                closeShop();
                super.onBackPressed();
            }
        } else {
            closeShop();
            super.onBackPressed();
        }
    }

    /**
     * Clearing the activity makes later JavaScript alerts and confirms take the null branch in the
     * chrome client and cancel at once.
     */
    @Override
    public void dismiss() {
        activity = null;
        url = null;
        listener = null;

        super.dismiss();
    }

    private void createTrackingId() {
        // For example, a UUID of 123e4567-e89b-... becomes 123E4567E89B..., which is 32 uppercase
        // hex characters with no dashes.
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Unlike the close button and the layouts, which only log when missing, a missing web view
        // throws, since nothing can be shown without it.
        webView = (WebView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customshop_webview"));
        if (webView == null) {
            throw new Error("nm_customshop_webview is not found.");
        }

        // Zero is fully transparent, so the dialog's own background shows until the page paints.
        webView.setBackgroundColor(0x0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted : " + url);
                isError = false;
                loadingLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading : " + url);
                isError = false;
                boolean result;
                if(url.startsWith(CUSTOMSHOP_SCHEME)) {
                    parseUrl(url);
                    result = true;
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            // After every page load, a non-empty stored SKU list is written into the page's
            // sessionStorage under the key SkuList; with an empty list the map is empty and
            // setItems writes nothing.
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished : " + url);

                Context context = ActivityManager.getInstance().getApplicationContext();
                CustomShopDataManager customShopDataManager = new CustomShopDataManager(context);

                String skuList = customShopDataManager.getSkuList();

                Map<String, String> sessionStorageData = new HashMap<>();
                if (!TextUtils.isEmpty(skuList)) {
                    sessionStorageData.put("SkuList", skuList);
                }

                WebViewSessionStorage sessionStorage = new WebViewSessionStorage(view);
                sessionStorage.setItems(sessionStorageData);

                loadingLayout.setVisibility(View.GONE);
                // isError can only be true here if onReceivedError ran between this page's start
                // and finish.
                if (isError) {
                    webView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }

                super.onPageFinished(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Main-frame errors from the request-based callback are forwarded to the legacy
                // signature so both API levels share the same error path.
                if (req.isForMainFrame()) {
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "onReceivedError : " + failingUrl);
                isError = true;
                webView.setVisibility(View.GONE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // A null activity means the dialog was dismissed, and a finishing activity can no
                // longer host a new dialog; both cancel instead.
                if (activity == null) {
                    Log.w(TAG, "onJsAlert. activity is null");
                    result.cancel();
                } else if (activity.isFinishing()) {
                    Log.w(TAG, "onJsAlert. activity is finishing");
                    result.cancel();
                } else {
                    // OK confirms; dismissing with back or by touching outside goes through the
                    // cancel listener, so the result is resolved either way.
                    new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setOnCancelListener(new AlertDialog.OnCancelListener() {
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

            @Override
            public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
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
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(new AlertDialog.OnCancelListener() {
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
        });

        // The URL is built at this point, so values set after onCreate are not part of it.
        webView.loadUrl(getCustomShopUrl());
    }

    /**
     * The button is optional. A click logs the close, then cancels and dismisses, so unlike back
     * it skips the web view's history.
     */
    private void initCloseButton() {
        Button closeButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
                "nm_customshop_close_button"));
        if (closeButton == null) {
            Log.w(TAG, "nm_customshop_close_button is not found.");
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeShop();
                    cancel();
                    dismiss();
                }
            });
        }
    }

    private void initErrorLayout() {
        errorLayout = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
                "nm_customshop_error_layout"));
        if (errorLayout == null) {
            Log.w(TAG, "nm_customshop_error_layout is not found.");
        } else {
            // Hidden at start, and shown only by onPageFinished when isError is set.
            errorLayout.setVisibility(View.GONE);
        }
    }

    private void initLoadingLayout() {
        loadingLayout = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
                "nm_customshop_loading_layout"));
        if (loadingLayout == null) {
            Log.w(TAG, "nm_customshop_loading_layout is not found.");
        } else {
            // Stays visible until the first onPageFinished hides it.
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    // Handles customshop:// callbacks sent by the shop page
    private void parseUrl(String url) {
        Log.d(TAG, "parseUrl url : " + url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme.equals(CustomShopDialog.CUSTOMSHOP_SCHEME)) {
            String host = uri.getHost();
            if ("finish".equals(host)) {
                webView.loadUrl("javascript:savedItems()");
            } else if ("impress".equals(host)) {
                String path = uri.getPath();
                // Paths must match exactly; /shop/ with a trailing slash falls to the default
                // branch and is only logged.
                switch (path) {
                    case "/shop":
                        impressShop(uri);
                        break;
                    case "/item":
                        impressItem(uri);
                        break;
                    default:
                        Log.w(TAG, "parseUrl: unknown path");
                        break;
                }
            } else if ("click".equals(host)) {
                click(uri);
            } else {
                Log.w(TAG, "parseUrl: unknown host");
            }
        }
    }

    /**
     * Marks the shop badge as read and starts the timer that closeShop measures. A missing or
     * malformed products parameter is logged as null.
     */
    private void impressShop(Uri uri) {
        CustomShopBadgeManager.getInstance().setRead();

        // The duration is counted from the shop impression reported by the page, not from the
        // moment the dialog opened.
        openDateTimeMillis = Utils.getCurrentTimeMillis();
        personId = uri.getQueryParameter("personId");
        String reqProducts = uri.getQueryParameter("products");
        JSONArray products = null;
        if (!TextUtils.isEmpty(reqProducts)) {
            try {
                products = new JSONArray(reqProducts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CustomShopLog.impressShop(trackingId, personId, products);
    }

    private void impressItem(Uri uri) {
        // Query parameters missing from the URL reach the log as null.
        personId = uri.getQueryParameter("personId");
        String productCode = uri.getQueryParameter("productCode");
        String patternCode = uri.getQueryParameter("patternCode");
        String campaignId = uri.getQueryParameter("campaignId");
        CustomShopLog.impressItem(trackingId, personId, productCode, patternCode, campaignId);
    }

    /**
     * Opens the purchase deep link, tagged with the same tracking ID, before logging the click.
     */
    private void click(Uri uri) {
        personId = uri.getQueryParameter("personId");
        String productCode = uri.getQueryParameter("productCode");
        String patternCode = uri.getQueryParameter("patternCode");
        String campaignId = uri.getQueryParameter("campaignId");

        Uri purchaseUri = CustomShopDeepLinkManager.getPurchaseUri(trackingId, personId, productCode, patternCode, campaignId);
        CustomShopDeepLinkManager.startDeepLink(purchaseUri);

        CustomShopLog.clickItem(trackingId, personId, productCode, patternCode, campaignId);
    }

    /**
     * Reports how long the shop was open. For example, opened at 1000 and closed at 61000 gives
     * 60000 ms, and a never-opened shop gives 0. Resetting the open time makes any later close
     * report 0 until the next shop impression.
     */
    private void closeShop() {
        long closeDateTimeMillis = Utils.getCurrentTimeMillis();
        long timeInterval = openDateTimeMillis == 0 ? 0 : closeDateTimeMillis - openDateTimeMillis;
        // If the current time reads earlier than the open time, the difference would be negative,
        // so it is clamped to zero.
        if (timeInterval < 0) {
            timeInterval = 0;
        }

        CustomShopLog.closeShop(trackingId, personId, timeInterval);
        openDateTimeMillis = 0;
    }

    /**
     * Builds the start URL. For example, base BASE with game code G1 and locale en_US gives
     * BASE/G1?language=en_US&playerId=P&kindType=C&marketCode=M&countryCode=C, followed by any
     * optional parameters.
     */
    private String getCustomShopUrl() {
        StringBuilder customShopUrl = new StringBuilder();
        customShopUrl.append(url).append("/").append(ConfigurationImpl.getInstance().getGameCode());
        try {
            // Locale.toString gives a form like en_US, which URLEncoder leaves unchanged. UTF-8
            // must be supported on every Java platform, so this catch branch is not expected to
            // run.
            String language = URLEncoder.encode(Locale.getDefault().toString(), "UTF-8");
            customShopUrl.append("?").append("language").append("=").append(language);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        customShopUrl.append("&").append("playerId").append("=").append(SessionImpl.getInstance().getPlayerID());
        customShopUrl.append("&").append("kindType").append("=").append("C");
        customShopUrl.append("&").append("marketCode").append("=").append(ConfigurationImpl.getInstance().getMarket());
        customShopUrl.append("&").append("countryCode").append("=").append(SessionImpl.getInstance().getCountryCode());
        // The nickname is added only when set, and it is URL-encoded; if encoding failed, the
        // parameter would be sent with an empty value.
        if (!TextUtils.isEmpty(nickname)) {
            String nick = "";
            try {
                nick = URLEncoder.encode(nickname, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            customShopUrl.append("&").append("nickName").append("=").append(nick);
        }
        if (!TextUtils.isEmpty(displayProductCode)) {
            customShopUrl.append("&").append("displayProductCode").append("=").append(displayProductCode);
        }
        String world = SessionImpl.getInstance().getWorld();
        if (!TextUtils.isEmpty(world)) {
            customShopUrl.append("&").append("worldId").append("=").append(world);
        }

        // Every extra parameter in the network extension cache is appended with its value
        // Uri-encoded, in the order of the cache's key set.
        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
        if (keySet != null) {
            for (String key : keySet) {
                String value = NetworkExtensionCache.getInstance().get(key);
                customShopUrl.append("&").append(key).append("=").append(Uri.encode(value));
            }
        }

        Log.d(TAG, "customShopUrl: " + customShopUrl.toString());

        return customShopUrl.toString();
    }

    /**
     * Must be called before the dialog is first shown, since the URL is built in onCreate.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Like setNickname, this only takes effect if called before onCreate.
     */
    public void setDisplayProductCode(String displayProductCode) {
        this.displayProductCode = displayProductCode;
    }

    /**
     * Passes the response to the page's purchaseResult function as a single-quoted string literal;
     * it does nothing before onCreate, while webView is still null.
     */
    public void purchaseResult(String responseString) {
        if (webView != null) {
            webView.loadUrl("javascript:purchaseResult('" + escapeJsString(responseString) + "')");
        }
    }

    /**
     * Makes a value safe inside a single-quoted JavaScript literal; null becomes the text null.
     * Quotes and backslashes are escaped so they cannot end the literal, and line terminators,
     * including U+2028 and U+2029, are escaped so they cannot break it. For example, it's<b>
     * becomes it\'s\x3cb\x3e.
     */
    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
}
