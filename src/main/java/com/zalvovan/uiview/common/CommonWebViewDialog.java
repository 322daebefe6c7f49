/*
 * Shows a web page in a dialog over an activity, wiring a WebView to a CommonWebViewLayout plus
 * web and chrome clients, and forwarding back presses, pause/resume and configuration changes to
 * them. onCreate calls initViews, which applies the locale, registers the insets listener and
 * builds the layout and clients, then loads the url when a configuration is present and does not
 * use local data. On Android P and later, when dimming is off and the activity's captured system
 * UI flags request a fullscreen layout, display cutout safe insets are cached in fields, applied
 * as margins to the layout's controls and passed to the page through a page-defined setCutout
 * function. Each finished page load resends the cached values. dismiss blanks the page and drops
 * the WebView and container references, so later calls skip WebView work.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript is enabled on the WebView in initViews, and the page is called back through
 * evaluateJavascript for cutout data.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CommonWebViewDialog extends Dialog {

    private static final String TAG = CommonWebViewDialog.class.getName();

    private Activity activity;
    /**
     * Set by applyLocale and handed to every CommonWebViewLayout; it stays null if applyLocale
     * returns early, and on N_MR1 and later it is a context built from the updated resource
     * configuration.
     */
    private Context baseContext;

    private String url;
    private UIView.UIViewListener listener;

    /**
     * May be null; every use checks it first. With null, onCreate never loads the url, dimming is
     * off and immersive mode is treated as NONE.
     */
    private CommonWebViewConfiguration configuration = null;

    /**
     * Captured from the activity's decor view in the constructor; restored on focus in NONE mode
     * and tested for SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN to decide whether cutout handling runs at
     * all.
     */
    private int originalSystemUiVisibility = 0;

    // Layout
    private CommonWebViewLayout layout;

    // WebView
    private CommonWebViewClient webViewClient;
    private CommonWebChromeClient chromeClient;

    private WebView webView;

    /**
     * Full-size black holder that starts GONE; while it is VISIBLE, the back key hides the custom
     * view instead of navigating.
     */
    private FrameLayout customViewContainer;

    // safe insets
    private int orientation;
    /**
     * Last safe insets applied, starting at 0. The insets listener returns early when new values
     * equal these, so insets that are all zero never apply margins or set cutoutSaved.
     */
    private int savedSafeInsetTop;
    private int savedSafeInsetBottom;
    private int savedSafeInsetLeft;
    private int savedSafeInsetRight;
    /**
     * Becomes true after the first applied inset change; checkWindowInsets only re-sends cutout
     * data once this is set.
     */
    private boolean cutoutSaved = false;
    /**
     * Cutout bounding rects that fall outside the top and bottom safe bands, rebuilt on each inset
     * change and serialized by buildCutoutJson.
     */
    private List<Rect> cutoutRects;

    public CommonWebViewDialog(Activity activity, int theme, String url, CommonWebViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme);

        // Window features must be requested before any content view is set, which happens later in
        // onCreate, so this runs in the constructor.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.listener = listener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            // Copies the activity's current system UI flags onto the dialog window so the dialog
            // opens with the same fullscreen and bar state.
            window.getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        }

        Log.d(TAG, "CommonWebViewDialog params\nurl : " + url + "\nactivity : " + activity + "\nshowViewListener : " + listener);
    }

    /**
     * Notifies the listener before dismissing; calling dismiss directly skips onClosed.
     */
    public void close() {
        if (null != listener) {
            listener.onClosed();
        }
        this.dismiss();
    }

    @Override
    public void dismiss() {
        if (webView != null) {
            // Replaces the current page before the references are dropped, so the old page does
            // not keep running after the dialog is gone.
            webView.loadUrl("about:blank");
        }

        // After this, onBackPressed, onPause, onResume and injectCutoutInfo find no WebView and do
        // nothing with it.
        webView = null;
        customViewContainer = null;

        super.dismiss();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onBackPressed() {
        if (customViewContainer != null && customViewContainer.getVisibility() == View.VISIBLE) {
            // Returns even when chromeClient is null, in which case the container stays visible
            // and this press has no effect.
            if (chromeClient != null) chromeClient.onHideCustomView();
            return;

        } else {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                close();
            }
        }
    }

    /**
     * UI가 변경 된(디바이스 회전등),Configuration에 대해 대응하기 위한 처리
     */
    public void onConfigurationChanged() {
        // Dialog has no such callback, so the owner must call this itself, for example from its
        // activity's own configuration change handling; the existing WebView and clients are kept.
        recreateLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // HW가속 사용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Window window = getWindow();
            if (window != null) {
                // Set before initViews creates the WebView so its window is hardware accelerated
                // from the start.
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }
        // The WebView and both clients exist only after this call, so loading must come after it.
        initViews();

        // 로컬 데이터를 사용하지 않는 경우에만 넘어온 url로 loadUrl 을 호출 함
        if (null != configuration && !configuration.isUseLocalData()) {
            if (null != webView) {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Owner-driven lifecycle hook; forwards to the WebView and is a no-op after dismiss.
     */
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (null != webView) {
                webView.onPause();
            }
        }
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (null != webView) {
                webView.onResume();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (hasFocus) {
                // A null configuration behaves like NONE.
                CommonWebViewConfiguration.ImmersiveMode mode = null == configuration ? CommonWebViewConfiguration.ImmersiveMode.NONE : configuration.getUseImmersiveSticky();
                if (mode == CommonWebViewConfiguration.ImmersiveMode.NONE) {
                    Window window = getWindow();
                    if (null != window) {
                        View decorView = window.getDecorView();
                        if (null != decorView) {
                            // NONE mode restores the flags captured from the activity each time
                            // the dialog regains focus.
                            decorView.setSystemUiVisibility(originalSystemUiVisibility);
                        }
                    }
                } else if (mode == CommonWebViewConfiguration.ImmersiveMode.USE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Window window = getWindow();
                        if (null != window) {
                            View decorView = window.getDecorView();
                            if (null != decorView) {
                                // USE mode reapplies this fixed flag set on every focus gain on
                                // KitKat and later; any other mode changes nothing.
                                decorView.setSystemUiVisibility(
                                        0
                                                | 0x00000004
                                                | 0x00000002
                                                | 0x00001000
                                                | 0x00000200
                                                | 0x00000400
                                                | 0x00000100
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("all")
    private void initViews() {
        if (null != configuration && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview_dimmed"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview"));
        }

        // WebView settings
        webView = new WebView(activity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        // Multiple windows are supported only below Lollipop; JavaScript may still request window
        // opening on all versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setSupportMultipleWindows(true);
        } else {
            webSetting.setSupportMultipleWindows(false);
        }
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends a fixed token to the platform's default user agent so pages can recognize this
        // dialog.
        String userAgent = webSetting.getUserAgentString() + " CommonWebView/1.4.2.4007.6";
        Log.i(TAG, "UserAgent: " + userAgent);
        webSetting.setUserAgentString(userAgent);
        webSetting.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Pins text zoom at 100 percent on versions above ICE_CREAM_SANDWICH.
            webSetting.setTextZoom(100);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // 기본 Locale 과 Configuration.locale 이 다르면 Configuration.locale 을 기본 Locale 로 설정한다
        applyLocale();

        registerInsetsListener();

        // CustomView
        customViewContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams customViewContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customViewContainer.setLayoutParams(customViewContainerParams);
        customViewContainer.setBackgroundColor(Color.BLACK);
        customViewContainer.setVisibility(View.GONE);

        layout = new CommonWebViewLayout(activity, baseContext, this, webView, customViewContainer, configuration);
        // On each finished page, cached cutout data is sent again and the title is updated through
        // chromeClient before the base client's own handling runs.
        webViewClient = new CommonWebViewClient(activity, layout, configuration, listener, url) {
            @Override
            public void onPageFinished(WebView view, String url) {
                checkWindowInsets();
                if (chromeClient != null) {
                    chromeClient.setTitleText(view.getTitle());
                }
                super.onPageFinished(view, url);
            }
        };
        chromeClient = new CommonWebChromeClient(activity, layout, listener, url);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Compares the default Locale's string with the first locale of the application's resource
     * configuration and, when they differ, writes the default into that configuration and pushes
     * it to the activity's base resources; for example a default of ko_KR against en_US makes the
     * configuration ko_KR.
     */
    private void applyLocale() {
        Locale defaultLocale = Locale.getDefault();
        if (null == defaultLocale) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        // This local hides the configuration field, so inside this method the name means the
        // Android resource configuration, which is changed in place.
        Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (null == configuration) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale configLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = configuration.getLocales();
            if (locales.size() > 0) {
                configLocale = locales.get(0);
            }
        } else {
            configLocale = configuration.locale;
        }

        // With no configuration locale the string stays empty, so any default locale string
        // compares unequal and triggers the update.
        String strConfigLocal = "";
        if (null != configLocale) {
            strConfigLocal = configLocale.toString();
        }

        Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + strConfigLocal);
        if (!defaultLocale.toString().equals(strConfigLocal)) {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(defaultLocale));
            } else {
                configuration.locale = defaultLocale;
            }
            activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        }

        // Either early return above leaves baseContext unset.
        baseContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Create a new context from the configuration
            baseContext = activity.getBaseContext().createConfigurationContext(configuration);
        }
    }

    /**
     * Only registered on P and later, where DisplayCutout is available.
     */
    private void registerInsetsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "setOnApplyWindowInsetsListener");
            webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Dimmed dialogs and activities without a fullscreen layout pass the insets
                    // through untouched and never cache cutout data.
                    if (null != configuration && configuration.isUseDim()) {
                        Log.d(TAG, "onApplyWindowInsets : useDim true");
                        return insets;
                    }

                    boolean isFullScreen = (originalSystemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
                    if (!isFullScreen) {
                        Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                        return insets;
                    }

                    if (null == insets) {
                        Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                        return insets;
                    }

                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (null == displayCutout) {
                        Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                        return insets;
                    }

                    int safeInsetTop = displayCutout.getSafeInsetTop();
                    int safeInsetBottom = displayCutout.getSafeInsetBottom();
                    int safeInsetLeft = displayCutout.getSafeInsetLeft();
                    int safeInsetRight = displayCutout.getSafeInsetRight();

                    Log.d(TAG, "safeInsets(original): " + safeInsetLeft + ", " + safeInsetTop + ", " + safeInsetRight + ", " + safeInsetBottom);

                    // Skips repeated callbacks with identical insets, so margins and JavaScript
                    // injection happen once per actual change.
                    if ((safeInsetTop == savedSafeInsetTop)
                            && (safeInsetBottom == savedSafeInsetBottom)
                            && (safeInsetLeft == savedSafeInsetLeft)
                            && (safeInsetRight == savedSafeInsetRight)
                    ) {
                        Log.d(TAG, "onApplyWindowInsets : not changes safeInsets");
                        return insets;
                    }

                    // safe area 여백 반영
                    FrameLayout safeArea = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_safe_area"));
                    if (null != safeArea) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) safeArea.getLayoutParams();
                        layoutParams.topMargin = safeInsetTop;
                        layoutParams.bottomMargin = safeInsetBottom;
                        safeArea.setLayoutParams(layoutParams);
                    }

                    // 닫기버튼 여백 반영
                    Button closeButton = layout.getCloseButton();
                    if (null != closeButton) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                        layoutParams.rightMargin = safeInsetRight;
                        closeButton.setLayoutParams(layoutParams);
                    }

                    // 타이틀 텍스트 여백 반영
                    TextView titleTextView = layout.getTitleTextView();
                    // configuration may be null, as the useDim check above allows, so it is
                    // checked before each use.
                    if (null != configuration && configuration.isUseTitleBar() && null != titleTextView) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
                        // Keeps the base margin in dp and adds the raw pixel inset on each side,
                        // so the title stays clear of a side cutout.
                        layoutParams.leftMargin = Utils.dpToPixel(50, getContext()) + safeInsetLeft;
                        layoutParams.rightMargin = Utils.dpToPixel(50, getContext()) + safeInsetRight;
                        titleTextView.setLayoutParams(layoutParams);
                    }

                    // floating back button위치 반영
                    Button floatingBackButton = layout.getFloatingBackButton();
                    if (null != configuration && configuration.isUseFloatingBackButton() && null != floatingBackButton) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                        layoutParams.leftMargin = Utils.dpToPixel(18, getContext()) + safeInsetLeft;
                        floatingBackButton.setLayoutParams(layoutParams);
                    }

                    // 오늘 하루 다시 보지 않기 위치 반영
                    RelativeLayout notTodayBox = layout.getNotShowToday();
                    if (null != configuration && configuration.isUseNotShowToday() && null != notTodayBox) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) notTodayBox.getLayoutParams();
                        layoutParams.leftMargin = Utils.dpToPixel(5, getContext()) + safeInsetLeft;
                        notTodayBox.setLayoutParams(layoutParams);
                    }

                    // controller layout 를 여백을 둔다.
                    LinearLayout controllerLayout = layout.getControllerLayout();
                    if (null != configuration && configuration.isUseControllerBar() && null != controllerLayout) {
                        controllerLayout.setPadding(safeInsetLeft, 0, safeInsetRight, 0);
                    }

                    // Saved only after all margins are applied, so the next identical callback is
                    // treated as unchanged.
                    savedSafeInsetTop = safeInsetTop;
                    savedSafeInsetBottom = safeInsetBottom;
                    savedSafeInsetLeft = safeInsetLeft;
                    savedSafeInsetRight = safeInsetRight;

                    cutoutSaved = true;

                    cutoutRects = new ArrayList<>();
                    List<Rect> boundingRects = displayCutout.getBoundingRects();
                    if (null != boundingRects && boundingRects.size() > 0) {
                        DisplayMetrics dm = new DisplayMetrics();
                        // Real metrics include the system bars, matching the full-screen
                        // coordinates that bounding rects use.
                        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

                        for (Rect rect : boundingRects) {
                            //상단 $safeInset 안에 boundingRects가 들어간경우 제외.
                            if (safeInsetTop != 0 && safeInsetTop >= rect.bottom) {
                                Log.d(TAG, "skip top bounding rect");
                                continue;
                            }

                            //하단 $safeInset 안에 boundingRects가 들어간경우 제외.
                            if (safeInsetBottom != 0 && dm.heightPixels - safeInsetBottom <= rect.top) {
                                Log.d(TAG, "skip bottom bounding rect");
                                continue;
                            }

                            cutoutRects.add(rect);
                        }
                    }
                    // Stored for the rotation field of the JSON sent to the page.
                    orientation = activity.getResources().getConfiguration().orientation;

                    injectCutoutInfo();

                    // Insets are returned unconsumed so other views still receive them.
                    return insets;
                }
            });
        }
    }

    /**
     * Asks the page for typeof setCutout first; evaluateJavascript reports results JSON-encoded,
     * so a defined function arrives as the quoted string compared below, and only then is
     * setCutout called with the JSON.
     */
    private void injectCutoutInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (null != webView) {
                webView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
                            // The callback runs later, so dismiss may have nulled the WebView in
                            // between.
                            if (null != webView) {
                                webView.evaluateJavascript("setCutout(" + buildCutoutJson() + ")", null);
                            }
                        } else {
                            Log.d(TAG, "not defined Cutout function");
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the content view and layout while handing the same WebView and custom view
     * container to the new layout, then points both clients at it.
     */
    private void recreateLayout() {
        // Layout
        if (null != configuration && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview_dimmed"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview"));
        }

        layout = new CommonWebViewLayout(activity, baseContext, this, webView, customViewContainer, configuration);
        if (null != webViewClient) {
            webViewClient.setLayout(layout);
        }

        if (null != chromeClient) {
            chromeClient.setLayout(layout);
        }
    }

    /**
     * Uses the same dim and fullscreen checks as the insets listener, plus cutoutSaved, then
     * re-sends cached cutout data since a newly loaded page has not received it yet.
     */
    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (null != configuration && configuration.isUseDim()) {
                Log.d(TAG, "checkWindowInsets : useDim true");
                return;
            }

            boolean isFullScreen = (originalSystemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
            if (!isFullScreen) {
                Log.d(TAG, "checkWindowInsets : not FullScreenMode");
                return;
            }

            if (!cutoutSaved) {
                Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
                return;
            }

            injectCutoutInfo();
        }
    }

    /**
     * With orientation 1, left inset 132px, right 0 and density 2.75, the result holds rotation
     * "1" and margin "0px 0px 0px 48px"; a rect of top 0, right 660, bottom 132, left 420 becomes
     * "0px 240px 48px 152px", ordered top, right, bottom, left.
     */
    private String buildCutoutJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("rotation", String.valueOf(orientation));
            // Only the side margins are sent, since the top and bottom insets are already applied
            // to the safe area natively.
            jsonObj.put("margin", "0px " + toDp(savedSafeInsetRight) + "px 0px " + toDp(savedSafeInsetLeft) + "px");

            JSONArray jsonArr = new JSONArray();
            if (null != cutoutRects && cutoutRects.size() > 0) {
                for (Rect rect : cutoutRects) {
                    String boundRectStr = "";
                    boundRectStr += toDp(rect.top) + "px ";
                    boundRectStr += toDp(rect.right) + "px ";
                    boundRectStr += toDp(rect.bottom) + "px ";
                    boundRectStr += toDp(rect.left) + "px";

                    jsonArr.put(boundRectStr);
                }
            }

            jsonObj.put("area", jsonArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String ret = jsonObj.toString();
        Log.d(TAG, "Cutout JsonString : " + ret);
        return ret;
    }

    private int toDp(int px) {
        // Divides by the system display density and truncates toward zero, so 100px at density
        // 2.75 gives 36.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
}
