/*
 * Shows a dialog that hosts a WebView for one URL and turns the page's links with the deep link,
 * intent and market schemes into app actions. The constructor stores the activity, URL, listener
 * and a fresh request id. onCreate then builds the WebView and starts loading it, picks a
 * localized context, inflates the layout and attaches the WebView, and registers a layout listener
 * that hides the top and bottom views while a keyboard takes space in landscape. Links the page
 * follows and windows it opens are passed to handleUrl, which either consumes the URL through
 * listener callbacks, deep link helpers, activities or JavaScript callbacks, or lets the WebView
 * load it. Page start, error and finish events share the isError flag that drives the error
 * layout, and dismiss clears the activity reference that later callbacks check.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildrenPrivacyProtectionEmail extends Dialog {
    private static final String TAG = ChildrenPrivacyProtectionEmail.class.getName();

    /**
     * Host activity, used as the context for views, dialogs and startActivity; dismiss sets it to
     * null, so the layout listener and the JavaScript dialog handlers return early if they run
     * afterwards.
     */
    private Activity activity = null;
    private WebView webView = null;
    private View errorView = null;
    private View topView = null;
    private View bottomView = null;
    /**
     * Loaded once by createWebView; the /paste branch also compares the current page's host
     * against it.
     */
    private String url = null;
    /**
     * Made once in the constructor and sent with every purchase deep link from this dialog
     * instance.
     */
    private String requestId = null;
    /**
     * Set by onReceivedError and cleared when a page starts or a navigation is intercepted; it
     * only reaches the screen when updateErrorVisibility runs at page finish or after a layout
     * rebuild.
     */
    private boolean isError = false;

    /**
     * System bar flags copied from the activity's decor view at construction and applied to the
     * dialog's decor view again each time it regains focus.
     */
    private int systemUiVisibility = 0;

    /**
     * May be null; every call site checks it before use.
     */
    private Listener listener = null;

    /**
     * Window features must be requested before any content is set, so the no-title request is made
     * here, ahead of the setContentView in setupLayout, together with the translucent black
     * backdrop and the pan soft input mode.
     */
    public ChildrenPrivacyProtectionEmail(Activity activity, String url, int themeResId, Listener listener) {
        super(activity, themeResId);

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Read from the activity instead of using fixed flags, so the dialog window shows the same
        // system bar state the activity already uses.
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }

        this.activity = activity;

        this.url = url;

        this.listener = listener;

        // Dashes are stripped and letters uppercased, e.g. 1b4e28ba-2fa1-11d2-883f-0016d3cca427
        // becomes 1B4E28BA2FA111D2883F0016D3CCA427, always 32 characters.
        this.requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Maps isError onto the error layout, VISIBLE when true and GONE when false; it does nothing
     * until setupErrorView has found that layout.
     */
    private void updateErrorVisibility() {
        if (errorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }

        Log.v(TAG, "isError : " + isError);

        if (isError) errorView.setVisibility(View.VISIBLE);
        else         errorView.setVisibility(View.GONE);
    }

    @Override
    public void dismiss() {
        // After this, the layout listener and the JavaScript alert and confirm handlers see a null
        // activity and stop early.
        activity = null;

        super.dismiss();
    }

    /**
     * The framework does not call this on a Dialog, so the host must call it after a configuration
     * change. It inflates the layout again, moves the existing WebView into it so the loaded page
     * is kept, and shows the current error state on the new error layout.
     */
    public void onConfigurationChanged() {
        setupLayout();

        updateErrorVisibility();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // Hardware acceleration is turned on for this dialog's window only.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        createWebView();

        applyLocalizedLevel();

        setupLayout();

        // Registered last, after the views it shows and hides have been looked up by setupLayout.
        registerKeyboardListener(window);
    }

    /**
     * The host must forward its pause; the WebView then pauses what processing it can. The SDK
     * check matches the level where WebView.onPause became public.
     */
    public void onPause() {
        if (Build.VERSION.SDK_INT >= 11) {
            if (webView != null) {
                webView.onPause();
            }
        }
    }

    /**
     * The counterpart of onPause, which the host must also forward.
     */
    public void onResume() {
        if (Build.VERSION.SDK_INT >= 11) {
            if (webView != null) {
                webView.onResume();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        webView = new WebView(activity);

        webView.setBackgroundColor(Color.WHITE);

        WebSettings settings = webView.getSettings();
        {
            settings.setJavaScriptEnabled(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Below API 21, multiple windows are on, so window.open in the page reaches
            // onCreateWindow in ProxyWebChromeClient; from API 21 it is off.
            if (Build.VERSION.SDK_INT < 21) {
                settings.setSupportMultipleWindows(true);
            } else {
                settings.setSupportMultipleWindows(false);
            }

            final String version = TosDataManager.getCommonWebViewVersion(activity.getApplicationContext());
            // Two product tokens are appended to the default agent, e.g. with version 1.0 the
            // string ends in " CommonWebView/1.0 TermsOfService/2.2.4.4405.4".
            String userAgentString = settings.getUserAgentString()
                    + " CommonWebView/" + version
                    + " " + "TermsOfService/2.2.4.4405.4";

            Log.i(TAG, "UserAgent: " + userAgentString);

            settings.setUserAgentString(userAgentString);

            settings.setDomStorageEnabled(true);
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // All page navigations and window, alert and confirm requests go through these two inner
        // classes.
        webView.setWebViewClient(new ProxyWebViewClient());
        webView.setWebChromeClient(new ProxyWebChromeClient());

        // Loading starts here, before setupLayout has placed the view in any layout.
        webView.loadUrl(url);
    }

    /**
     * Finds the error layout in the current content view, sets its localized message, makes a tap
     * reload the page and takes over the previous error layout's state.
     */
    private void setupErrorView() {
        View view = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_error_layout"));
        if (view == null) {
            Log.w(TAG, "nm_tos_cpp_error_layout is not found.");
            return;
        }

        final ViewGroup viewGroup = (ViewGroup)view;

        // The message is expected as a TextView in the second child; with fewer children or
        // another view type, the layout's own text stays.
        if (viewGroup.getChildCount() >= 2) {
            View child = viewGroup.getChildAt(1);
            if (child != null && child instanceof TextView) {
                if (localizedContext != null) {
                    try {
                        // A missing string resource is caught and only printed, leaving the
                        // default text.
                        String networkErrorText = localizedContext.getString(Utils.getStringId(localizedContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(networkErrorText)) {
                            ((TextView)child).setText(networkErrorText);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");

                if (webView != null) {
                    webView.reload();
                }
            }
        });

        // On a rebuild, the old error layout still holds the current state, so its visibility and
        // enabled flag are copied onto the new one before the field is replaced.
        if (errorView != null) {
            viewGroup.setVisibility(errorView.getVisibility());
            viewGroup.setEnabled(errorView.isEnabled());
        }

        errorView = viewGroup;
    }

    private void setupLayout() {
        // Inflating again replaces the whole content view, so every view reference below is looked
        // up afresh each time.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_email"));

        RoundLinearLayout roundLinearLayout =
                (RoundLinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_main"));
        // On API 11 through 17 the rounded container is drawn with a software layer.
        if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 18) {
            roundLinearLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (webView != null) {
            // A view can have only one parent and addView throws IllegalStateException otherwise,
            // so on a rebuild the WebView is first detached from the previous layout.
            if (webView.getParent() != null) {
                LinearLayout tempParent = (LinearLayout) webView.getParent();
                {
                    tempParent.removeView(webView);
                }
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            roundLinearLayout.addView(webView, params);
        }

        topView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_email_top"));
        bottomView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_email_bottom"));

        // The title text comes from localizedContext; when that is null or the string is missing,
        // the layout's default title stays.
        if (localizedContext != null) {
            try {
                String text_1_String = localizedContext.getString(Utils.getStringId(localizedContext, "nm_tos_cpp_1"));
                if (!TextUtils.isEmpty(text_1_String)) {
                    final TextView textView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_title"));
                    textView.setText(text_1_String);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // Runs last so the error layout is looked up in the layout just inflated.
        setupErrorView();
    }

    /**
     * Context that supplies the title and network error strings; it stays null when
     * applyLocalizedLevel returns early, and then the layouts keep their own texts.
     */
    private Context localizedContext = null;
    /**
     * Makes the app's resources follow Locale.getDefault() when the configuration's primary locale
     * differs from it, then picks the context that setupLayout and setupErrorView use for
     * localized strings.
     */
    private void applyLocalizedLevel() {
        Locale defaultLocale = Locale.getDefault();

        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale configurationLocale = null;
        // From API 24 the first entry of the locale list is the primary locale; an empty list
        // leaves it null, which is compared below as an empty string.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList locales = configuration.getLocales();
            if (locales.size() > 0) {
                configurationLocale = locales.get(0);
            }
        } else {
            configurationLocale = configuration.locale;
        }

        String configurationLocaleString;
        if (configurationLocale == null) {
            configurationLocaleString = "";
        } else {
            configurationLocaleString = configurationLocale.toString();
        }

        Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + configurationLocaleString);

        // Locale strings are compared, e.g. default ko_KR against configuration en_US differs, so
        // the configuration is set to ko_KR and pushed into the base context's resources; when
        // both are en_US nothing is updated.
        if (!defaultLocale.toString().equals(configurationLocaleString)) {
            Log.d(TAG, "Set Default Locale.");

            if (Build.VERSION.SDK_INT >= 24) {
                LocaleList localeList = new LocaleList(defaultLocale);
                configuration.setLocales(localeList);
            } else {
                configuration.locale = defaultLocale;
            }

            //noinspection deprecation
            activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        }

        localizedContext = activity.getBaseContext();
        // From API 25 a context built from the updated configuration is used; below it, the base
        // context, whose resources were just updated, supplies the strings.
        if (Build.VERSION.SDK_INT >= 25) {
            localizedContext = activity.getBaseContext().createConfigurationContext(configuration);
        }
    }

    /**
     * Watches every layout pass of the dialog's decor view and, in landscape, treats a large gap
     * between the root view's height and the visible frame's bottom as an open keyboard.
     */
    private void registerKeyboardListener(final Window window) {
        if (window == null) {
            return;
        }

        final View decorView = window.getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        if (viewTreeObserver == null) {
            Log.e(TAG, "viewTreeObserver is null");
            return;
        }

        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // After dismiss the activity is null and the listener does nothing.
                if (activity == null) {
                    return;
                }

                // Only landscape is handled; in other orientations the listener only logs the
                // orientation value.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);

                    boolean isOpen = false;
                    int screenHeight = 0;
                    int changedScreenHeight = 0;

                    // The root view's height is compared with the bottom of the visible display
                    // frame, which moves up when a keyboard covers part of the window.
                    screenHeight = decorView.getRootView().getHeight();
                    changedScreenHeight = rect.bottom;

                    if (screenHeight == changedScreenHeight) {
                        changedScreenHeight = 0;
                        isOpen = false;
                    } else if (screenHeight > changedScreenHeight) {
                        // Open means the gap is over 15 percent of the height, e.g. height 1080
                        // and visible bottom 600 give 480, above 162, so the keyboard counts as
                        // open and the WebView is sized to 600; a bottom of 1000 gives 80 and
                        // counts as closed.
                        if (screenHeight - changedScreenHeight > screenHeight * 0.15) {
                            isOpen = true;
                        } else {
                            isOpen = false;
                        }
                    } else {
                        // A visible bottom beyond the root height is clamped to that height, and
                        // the 15 percent rule still decides open or closed.
                        if (changedScreenHeight - screenHeight > screenHeight * 0.15) {
                            changedScreenHeight = screenHeight;
                            isOpen = true;
                        } else {
                            changedScreenHeight = screenHeight;
                            isOpen = false;
                        }
                    }

                    Log.v(TAG, "screenHeight : " + screenHeight);
                    Log.v(TAG, "changedScreenHeight : " + changedScreenHeight);

                    // The checks skip calls that would change nothing; setLayoutParams requests a
                    // new layout pass, which would fire this listener again.
                    if (isOpen) {
                        Log.v(TAG, "Keypad ON");

                        if (topView != null) {
                            if (topView.getVisibility() != View.GONE) {
                                topView.setVisibility(View.GONE);
                            }
                        }

                        if (bottomView != null) {
                            if (bottomView.getVisibility() != View.GONE) {
                                bottomView.setVisibility(View.GONE);
                            }
                        }

                        // The WebView's height is set to the visible bottom so the page stays
                        // above the keyboard with the top and bottom views gone.
                        if (webView != null) {
                            if (webView.getLayoutParams().height != changedScreenHeight) {
                                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, changedScreenHeight));
                            }
                        }
                    } else {
                        Log.v(TAG, "Keypad OFF");

                        if (topView != null) {
                            if (topView.getVisibility() != View.VISIBLE) {
                                topView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (bottomView != null) {
                            if (bottomView.getVisibility() != View.VISIBLE) {
                                bottomView.setVisibility(View.VISIBLE);
                            }
                        }

                        // When closed, the WebView goes back to filling its container.
                        if (webView != null) {
                            if (webView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
                                webView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
                            }
                        }
                    }
                } else {
                    Log.v(TAG, "Orientation  : " + activity.getResources().getConfiguration().orientation);
                }
            }
        };

        // addOnGlobalLayoutListener throws IllegalStateException when the observer is no longer
        // alive; that case is only printed and no listener is added.
        try {
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the URL has been handled or deliberately dropped, so the WebView must not
     * load it, and false when the WebView should load it itself.
     */
    private boolean handleUrl(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        // An empty or null URL, or one without a scheme, is left to the WebView.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        final String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Any URL with the deep link scheme is consumed, even when its host or path is missing or
        // unknown.
        if (scheme.equalsIgnoreCase(TosDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if ("nmwebview".equalsIgnoreCase(host)) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                // The path is matched exactly and case-sensitively, unlike the scheme and host,
                // e.g. /Show falls to default and is only logged.
                switch (path) {
                    case "/show": {
                        // The url query parameter is decoded by getQueryParameter before being
                        // parsed again and started as a deep link.
                        String callUrl = uri.getQueryParameter("url");

                        Log.d(TAG, "/show url:" + callUrl);

                        if (TextUtils.isEmpty(callUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }

                        TosDeepLinkManager.startDeepLink(Uri.parse(callUrl));
                    } break;

                    case "/run": {
                        String gameCode = uri.getQueryParameter("gamecode");

                        Log.d(TAG, "/run gameCode:" + gameCode);

                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }

                        // The game info address comes from the session's URL table; the game code
                        // from the page is passed on unchanged.
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                    } break;

                    case "/purchase": {
                        String purchase = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(purchase)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        // The purchase deep link carries this dialog's requestId along with the
                        // product code from the page.
                        TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getPurchaseUri(requestId, purchase));
                    } break;

                    case "/reward": {
                        // The listener hears of the reward before the page's callback runs, and
                        // the reward is reported whether or not a callback is given.
                        if (listener != null) {
                            listener.onRewarded();
                        }

                        String callBackMethod = uri.getQueryParameter("callback");
                        // The callback name is used only when Utils.isCallbackName accepts it and
                        // is then called with no arguments.
                        if (!TextUtils.isEmpty(callBackMethod) && Utils.isCallbackName(callBackMethod)) {
                            String callbackUri = "javascript:" + callBackMethod + "()";
                            view.loadUrl(callbackUri);
                        }
                    } break;

                    case "/paste": {
                        String callBackMethod = uri.getQueryParameter("callback");

                        String clipData = Utils.getClipData(activity);
                        Log.v("clipData", clipData);

                        // Only a page on the host the dialog was opened with gets the clipboard
                        if (!Utils.isCallbackName(callBackMethod) || !Utils.isSameHost(view.getUrl(), this.url) || TextUtils.isEmpty(clipData)) {
                            Log.w(TAG, "clipData is null or empty");
                            break;
                        }

                        // Clipboard text is passed as an escaped JavaScript string literal
                        String callbackUri = "javascript:" + callBackMethod + "(" + JSONObject.quote(clipData) + ")";
                        // The function gets one string argument, e.g. clipboard text He said "hi"
                        // becomes callback("He said \"hi\"").
                        view.loadUrl(callbackUri);
                    } break;

                    case "/sendlog": {
                        // logId and logDetailId must parse as ints and logDes must be JSON object
                        // text, e.g. logId=12, logDetailId=3, logDes={"a":1} sends 12, 3 and a map
                        // with a=1. A missing or non-numeric id gives NumberFormatException and
                        // bad JSON gives JSONException; each is handed to the listener and the URL
                        // stays consumed.
                        try {
                            String logIdText = uri.getQueryParameter("logId");
                            String logDetailIdText = uri.getQueryParameter("logDetailId");
                            String logDesText = uri.getQueryParameter("logDes");

                            TosLog.send(Integer.parseInt(logIdText), Integer.parseInt(logDetailIdText), Utils.toMap(new JSONObject(logDesText)));
                        } catch (NumberFormatException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        } catch (JSONException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        } catch (NullPointerException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        }
                    } break;

                    case "/coppa" /* COPPA */: {
                        // A missing status reports -5103005, any number other than 4 reports
                        // -5103006, and text that is not a number goes to
                        // onReportHandledException; only 4 closes the dialog.
                        String status = uri.getQueryParameter("status");
                        if (TextUtils.isEmpty(status)) {
                            final String message = "[COPPA] DeepLink /coppa status null or empty";

                            Log.d(TAG, message);
                            if (listener != null) {
                                listener.onReportPlatformLog(message, -5103005);
                            }
                            return true;
                        }

                        try {
                            if (Integer.parseInt(status) == 4 /* Child And Agreed */) {
                                if (listener != null) {
                                    // The listener hears of the close before dismiss clears the
                                    // activity reference.
                                    listener.onClosed();
                                }
                                dismiss();
                            } else {
                                String message = "[COPPA] DeepLink /coppa status is not Child And Agreed";

                                Log.d(TAG, message);
                                if (listener != null) {
                                    listener.onReportPlatformLog(message, -5103006);
                                }
                            }
                        } catch (NumberFormatException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        }
                    } break;

                    default:
                        Log.w(TAG, "undefined path.");
                }
            } else if ("app.event.manager".equalsIgnoreCase(host)) {
                TosDeepLinkManager.startDeepLink(uri);

                if (listener != null) {
                    listener.onClosed();
                }

                dismiss();
            } else {
                // Any other host is rewritten with appendClose and then given a callback name, the
                // one set on TermsOfService or termsofservice when that is empty, before being
                // started.
                uri = TosDeepLinkManager.appendClose(url);

                String callback = TermsOfService.getInstance().getCallback();
                callback = TextUtils.isEmpty(callback) ? "termsofservice" : callback;
                uri = TosDeepLinkManager.appendCallback(uri.toString(), callback);

                TosDeepLinkManager.startDeepLink(uri);
            }

            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Adding BROWSABLE and clearing the component and selector make the intent resolve
                // through activities' intent filters instead of a component named in the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= 15) {
                    intent.setSelector(null);
                }
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                // When no activity matches, the browser_fallback_url extra is loaded in the
                // WebView first; without one, the app store page for the intent's package is
                // opened.
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }

                    String packageStr = intent.getPackage();
                    if (!TextUtils.isEmpty(packageStr)) {
                        Intent marketIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageStr));
                        try {
                            activity.startActivity(marketIntent);
                        } catch (ActivityNotFoundException e2) {
                            e2.printStackTrace();
                        }

                        return true;
                    }
                }
            }

            // Every intent URL is consumed, including one that fails to parse, so the WebView
            // never tries to load it.
            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);

                return true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                return true;
            }
        }

        // Other schemes, such as http and https, return false and load in the WebView.
        return false;
    }

    /**
     * Drives the error layout from page events and passes each navigation to handleUrl.
     */
    private class ProxyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            // E.g. a failed load runs onPageStarted (isError false), onReceivedError (true) and
            // then this method, which shows the error layout; a tap on it reloads, and a load
            // without errors hides it again here.
            updateErrorVisibility();

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            isError = false;

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(TAG, "onReceivedError : " + description);

            isError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);

            // Cleared before handleUrl runs, so the next page finish hides the error layout unless
            // a new error arrives.
            isError = false;

            // When handleUrl returns false, the base class decides, and by default the WebView
            // loads the URL.
            return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Turns new-window requests into handling in the main WebView and shows page alerts and
     * confirms as native dialogs.
     */
    private class ProxyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(final WebView parentView, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");

            // The new WebView only serves to learn the popup's first URL: that URL goes through
            // handleUrl against the parent view or, when not handled, loads in the parent, and the
            // popup's own load is stopped.
            WebView newWebView = new WebView(activity);
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (parentView != null) {
                        if (!handleUrl(parentView, url)) {
                            parentView.loadUrl(url);
                        }
                    }

                    if (view != null) {
                        view.stopLoading();
                    }
                }
            });

            // The new view must be handed back through the transport and the message sent for the
            // WebView to take it; returning true tells the WebView a window was made.
            if (resultMsg != null) {
                final WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                if (transport != null) {
                    transport.setWebView(newWebView);
                }

                resultMsg.sendToTarget();
            }

            return true;
        }

        /**
         * Every path confirms or cancels the JsResult; the page's script stays blocked until one
         * of them is called.
         */
        @Override
        public boolean onJsAlert(WebView view, String url,
                                 String message, final JsResult result) {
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

            // OK confirms, and closing the dialog by back or an outside tap cancels.
            new AlertDialog.Builder(activity).setMessage(message)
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
                    }).create().show();

            return true;
        }

        /**
         * OK confirms; Cancel and closing the dialog by back or an outside tap both cancel, so
         * confirm() in the page returns false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url,
                                   String message, final JsResult result) {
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

            new AlertDialog.Builder(activity).setMessage(message)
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
            }).create().show();

            return true;
        }

        @Override
        public void onReceivedTitle(WebView webview, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);
        }
    }

    private class CoppaWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);
            updateErrorVisibility();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);
            isError = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(TAG, "onReceivedError : " + description);
            isError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            isError = false;
            return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class CoppaWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");
            WebView newWebView = new WebView(activity);

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (webView != null) {
                        if (!handleUrl(webView, url)) {
                            webView.loadUrl(url);
                        }
                    }

                    if (view != null) {
                        view.stopLoading();
                    }
                }
            });

            if (resultMsg != null) {
                final WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                if (transport != null) {
                    transport.setWebView(newWebView);
                }
                resultMsg.sendToTarget();
            }

            return true;
        }

        @Override
        public void onReceivedTitle(WebView webview, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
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

            new AlertDialog.Builder(activity).setMessage(message)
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
                    }).create().show();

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

            new AlertDialog.Builder(activity).setMessage(message)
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
            }).create().show();

            return true;
        }
    }

    /**
     * Callbacks to the host from the page's deep links.
     */
    public interface Listener {
        /**
         * Called just before the dialog dismisses itself, for /coppa with status 4 and for the
         * app.event.manager host.
         */
        void onClosed();
        /**
         * Called for each /reward link, before the page's optional callback runs.
         */
        void onRewarded();

        /**
         * Receives the parse failures of /sendlog and /coppa, after which the URL is still treated
         * as handled.
         */
        void onReportHandledException(Exception e);
        /**
         * Receives the /coppa messages with their negative codes when the status is missing or is
         * not 4.
         */
        void onReportPlatformLog(String message, int logType);
    }
}
