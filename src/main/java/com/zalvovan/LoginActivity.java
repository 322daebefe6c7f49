/*
 * Runs a web login inside a WebView and reports success back to the caller. onCreate fits the
 * window first, then builds the views and loads loginUrl + "/login" with session and device query
 * values. Every page start is checked against the completion path. When that path starts loading,
 * the cookies for it are read and stored through the channel and persistent-token managers, then
 * RESULT_OK is set and the activity finishes. The WebViewClient callbacks share the isError flag
 * to choose between the page and the error view. A global layout listener switches fullscreen off
 * while the soft keyboard is open and back on when it closes.
 */
package com.zalvovan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.everynetmarble.EveryZalvovanDataManager;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.Locale;

public class LoginActivity extends Activity {

    private final String TAG = LoginActivity.class.getName();

    private WebView webView;
    private View errorView;
    private View progress;
    private TextView title;
    private String loginUrl;
    /**
     * Appended to loginUrl to form the address whose start marks a finished login; onPageStarted
     * compares it with the scheme removed.
     */
    private final String completeUrl = "/catchLogin";
    /**
     * Shared by the WebViewClient callbacks: cleared when a page starts, set by onReceivedError,
     * and read in onPageFinished.
     */
    private boolean isError = false;

    /**
     * Reads the cookies set for the given URL and stores the recognised values. Each pair is split
     * on the first "=", so a value that itself holds "=" is kept whole. Keys are matched with
     * contains, so any cookie name holding the word matches.
     */
    private void getChannelInfo(final String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie acceptance is switched on before reading, so the shared manager keeps what the
        // login pages set.
        cookieManager.setAcceptCookie(true);
        String cookies = cookieManager.getCookie(url);
        Log.v(TAG, "cookies : " + (cookies != null ? "received" : "none"));
        if (cookies == null) {
            return;
        }
        // A header such as "a=1; b=2" leaves a leading space on each later key; the contains
        // checks below still match, e.g. " UserNumber".
        String[] cookie = cookies.split(";");
        for (String e : cookie) {
            String[] cookieData = e.split("=", 2);
            // A piece with no "=" has nothing to store and is skipped.
            if (cookieData.length < 2) {
                continue;
            }

            String key = cookieData[0];
            // Branches are tried in order, so a key holding more than one of these words is stored
            // only under the first match.
            if (key.contains("UserNumber")) {
                String channelID = cookieData[1];
                Log.v(TAG, "channelID : " + channelID);
                ChannelDataManager.setConnectedChannelID(getApplicationContext(), "EveryZalvovan", channelID);
            } else if (key.contains("PublicToken")) {
                Log.v(TAG, "channelToken received");
                ChannelDataManager.setChannelToken(getApplicationContext(), "EveryZalvovan", cookieData[1]);
            } else if (key.contains("PersistentToken")) {
                String PersistentToken = cookieData[1];
                Log.v(TAG, "PersistentToken received");
                EveryZalvovanDataManager.setPersistentToken(getApplicationContext(), PersistentToken);
            }
        }
    }

    /**
     * Inflates a layout looked up by name at runtime and wires the WebView with its two clients,
     * the title and the back and refresh buttons. JavaScript is on for the login pages, while
     * caching and form saving are off, so each visit fetches fresh pages.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUi() {
        // view
        int loginActivity = Utils.getLayoutId(getApplicationContext(), "nm_login_activity");
        setContentView(loginActivity);

        // error view
        int errorViewId = Utils.getViewId(getApplicationContext(), "nm_sign_activity_error");
        errorView = findViewById(errorViewId);

        // progress
        int progressid = Utils.getViewId(getApplicationContext(), "nm_sign_activity_progress_bar");
        progress = findViewById(progressid);

        // webview
        int webViewId = Utils.getViewId(getApplicationContext(), "nm_sign_activity_webview");
        webView = (WebView) findViewById(webViewId);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                // Each navigation starts clean, so an error from an earlier page does not hide
                // this one.
                isError = false;

                if (url.contains(getUrlWithoutProtocol(loginUrl + completeUrl))) {
                    getChannelInfo(url);

                    setResult(RESULT_OK);

                    finish();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                String title_ = view.getTitle();
                // title is assigned in setUi after this client is set, but this callback only runs
                // after loadUrl in onCreate, by which time title is set.
                title.setText(title_);
                // onReceivedError for this load runs before this callback, so isError describes
                // the page that just finished.
                if (isError) {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }


                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError " + failingUrl);
                isError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Replaces the page's alert with an AlertDialog. Returning true means this client owns
            // the JsResult, so it must be confirmed or cancelled on every path or the page script
            // stays blocked. OK confirms; dismissing cancels.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.v(TAG, "onJsAlert " + message);
                // A finishing activity gets no dialog, and the result is cancelled at once so the
                // script still resumes.
                if (isFinishing()) {
                    Log.w(TAG, "onJsAlert. activity is finishing");
                    result.cancel();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).
                            setMessage(message).
                            setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            }).
                            create();
                    dialog.show();
                }
                return true;
            }

            // Same pattern as onJsAlert with a Cancel button added. The page's confirm() returns
            // true only for OK; Cancel and dismissal both give false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Log.v(TAG, "onJsConfirm " + message);
                if (isFinishing()) {
                    Log.w(TAG, "onJsConfirm. activity is finishing");
                    result.cancel();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).
                            setMessage(message).
                            setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    }).
                            setNegativeButton(android.R.string.cancel,
                                    new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            }).
                            create();
                    dialog.show();
                }

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100. The bar shows while a page loads and hides once it
                // reaches 100.
                if (100 <= newProgress) {
                    progress.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // title
        int titleId = Utils.getViewId(getApplicationContext(), "nm_base_header_title");
        title = (TextView) findViewById(titleId);

        // back button
        int backButtonId = Utils.getViewId(getApplicationContext(), "nm_base_header_backpress_button");
        Button backButton = (Button) findViewById(backButtonId);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back through page history first and closes the login screen only when
                // there is no history left; onBackPressed does the same for the device back key.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // refresh button
        int refeshButtonId = Utils.getViewId(getApplicationContext(), "nm_base_header_refresh_button");
        Button refreshButton = (Button) findViewById(refeshButtonId);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
    }

    /**
     * Used when the keyboard is judged open: leaves fullscreen and sets the window to resize, so
     * the page's input fields stay above the keyboard.
     */
    private void keyboradOn() {
        Window window = getWindow();

        if (window == null) {
            Log.e(TAG, "window is null");
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Used when the keyboard is judged closed: puts the window back into fullscreen.
     */
    private void keyboardOff() {
        Window window = getWindow();

        if (window == null) {
            Log.e(TAG, "window is null");
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Does nothing unless Configuration.IS_CLEAR_FULLSCREEN is true. Otherwise it makes the window
     * fullscreen and registers a layout listener on the decor view that calls keyboradOn or
     * keyboardOff after each layout pass.
     */
    private void calculateSize() {
        if (!Configuration.IS_CLEAR_FULLSCREEN) {
            Log.e(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : false");
            return;
        }

        Window window = getWindow();

        if (window == null) {
            Log.e(TAG, "window is null");
            return;
        }

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decordView = window.getDecorView();

        if (decordView == null) {
            Log.e(TAG, "decordView is null");
            return;
        }

        ViewTreeObserver viewTreeObserver = decordView.getViewTreeObserver();

        if (viewTreeObserver == null) {
            Log.e(TAG, "decordView is null");
            return;
        }

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decordView.getWindowVisibleDisplayFrame(r);
                int screenHeight = decordView.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Anything over 15% of the root height counts as the keyboard rather than a
                // navigation bar. With height 2000 and r.bottom 1300, 700 exceeds 300 and
                // keyboradOn runs; with r.bottom 1900, 100 does not, and keyboardOff runs.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    keyboradOn();
                } else {
                    // keyboard is closed
                    keyboardOff();
                }
            }
        };

        // Registration throws IllegalStateException if the observer is no longer alive; the trace
        // is printed and the window keeps its current mode.
        try {
            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fully qualified because the unqualified Configuration in this class resolves to a different
     * class, the one holding IS_CLEAR_FULLSCREEN. Re-runs calculateSize when a configuration
     * change reaches the running activity.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        calculateSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before any content is set, so it precedes the
        // setContentView inside setUi.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        calculateSize();

        setUi();

        SessionImpl sessionImpl = SessionImpl.getInstance();

        // loginUrl is read after setUi, but the client callbacks that use it only fire once the
        // load below begins.
        loginUrl = sessionImpl.getUrl("loginUrl");

        CookieManager cookieManager = CookieManager.getInstance();
        Log.v(TAG, "cookie : " + (cookieManager.getCookie(loginUrl) != null ? "received" : "none"));

        // Produces loginUrl +
        // "/login?locale=en_US&gameCode=...&trackingId=...&encryptedDeviceKey=...&nmDeviceKey=...",
        // taking the locale from the default Locale, the keys from the session, and the last value
        // from the device; each value is appended as given.
        StringBuffer startUrlStringBuffer = new StringBuffer();
        startUrlStringBuffer.append(loginUrl);
        startUrlStringBuffer.append("/login?locale=");
        startUrlStringBuffer.append(Locale.getDefault().toString());
        startUrlStringBuffer.append("&gameCode=");
        startUrlStringBuffer.append(Configuration.getGameCode());
        startUrlStringBuffer.append("&trackingId=");
        startUrlStringBuffer.append(sessionImpl.getTrackingID());
        startUrlStringBuffer.append("&encryptedDeviceKey=");
        startUrlStringBuffer.append(sessionImpl.getDeviceKey());
        startUrlStringBuffer.append("&nmDeviceKey=");
        startUrlStringBuffer.append(Utils.getAndroidID(getApplicationContext()));

        webView.loadUrl(startUrlStringBuffer.toString());
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private String getUrlWithoutProtocol(String url) {
        if(url == null) {
            return null;
        }
        String retVal = url;
        int index = url.indexOf((int)':');
        if(-1 != index) {
            retVal = url.substring(index);
        }

        return retVal;
    }

}
