/*
 * Hosts the forum page in a dialog over the game's activity. The constructor fixes the window's
 * look and copies the activity's system-UI flags. onCreate builds the WebView and a hidden
 * full-screen layer, then wires ForumWebViewLayout, ForumWebViewClient and ForumWebChromeClient to
 * them and to this dialog. The host must forward onResume, onPause, onConfigurationChanged and
 * onActivityResult, the last of which answers the callback that onShowFileChooser or
 * openFileChooser stored.
 */
package com.zalvovan.forum.view.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The dialog that shows a forum page (official forum or guild forum) in a WebView laid out by
 * ForumWebViewLayout. ForumWebView creates it and forwards the activity's lifecycle to it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ForumWebViewDialog extends Dialog {
    private static final String TAG = ForumWebViewDialog.class.getName();

    /** The request code of the file chooser the page opens; its result comes to onActivityResult. */
    private static final int FILE_CHOOSER_REQUEST_CODE = 40829;

    private final Activity activity;
    private final String url;
    private final ForumViewConfiguration configuration;
    private final int type;
    private final UIView.UIViewListener listener;
    private final String trackingId;
    /**
     * The game's system-UI flags when the dialog was built; onWindowFocusChanged puts them back
     * when immersive mode is NONE or there is no configuration.
     */
    private final int originalSystemUiVisibility;
    /**
     * Set on each onStart, so after the dialog is hidden and shown again the close log measures
     * from the latest show.
     */
    private long startTime;

    private ForumWebViewLayout layout;
    private ForumWebViewClient webViewClient;
    private ForumWebChromeClient chromeClient;
    private WebView webView;
    private FrameLayout fullScreenView;

    /**
     * Only one of these is set per pick, the single-Uri form by openFileChooser and the array form
     * by onShowFileChooser; onActivityResult answers and clears whichever is set.
     */
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> filePathCallback;

    public ForumWebViewDialog(Activity activity, int theme, String url, ForumViewConfiguration configuration, int type, UIView.UIViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.type = type;
        this.listener = listener;
        // A random UUID without dashes, upper-cased with a fixed locale so the result does not
        // vary with the device language: 32 hex characters, handed to both clients and the close
        // log.
        this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before any content is set, so it is done here, ahead of
            // setContentView in onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // The dialog keeps the game's system bars as they are.
        originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        }
        Log.d(TAG, "ForumWebViewDialog url : " + url + ", type : " + type + ", listener : " + listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview"));

        // The WebView is built here, outside the layout, so onConfigurationChanged can put the
        // same instance, with its page and history, into a new layout.
        webView = new WebView(activity);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Scripts may open windows, but with multiple windows off such a request loads in this
        // same WebView instead of a new one.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(true);
        // Fixed at 100 percent so the system font size does not rescale the page.
        settings.setTextZoom(100);
        // The forum version is added after the stock user agent, so pages can tell they are shown
        // in this view.
        settings.setUserAgentString(settings.getUserAgentString() + " ForumWebView/" + ForumWebView.VERSION);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // The layer a page's full-screen video is shown in.
        fullScreenView = new FrameLayout(activity);
        fullScreenView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenView.setBackgroundColor(Color.BLACK);
        // Hidden until a page goes full screen; onBackPressed checks this visibility to decide
        // whether back leaves full screen.
        fullScreenView.setVisibility(View.GONE);

        layout = new ForumWebViewLayout(activity, activity, this, webView, fullScreenView, configuration);
        webViewClient = new ForumWebViewClient(activity, layout, configuration, trackingId, this, listener);
        chromeClient = new ForumWebChromeClient(activity, layout, trackingId, this, listener);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        // A configuration that uses local data leaves the WebView empty here; a null configuration
        // counts as not using it.
        if (configuration == null || !configuration.isUseLocalData()) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    /** The page the dialog was opened with. */
    public String getUrl() {
        return url;
    }

    /** Tells the listener that the forum closed, then dismisses the dialog. */
    public void close() {
        if (listener != null) {
            listener.onClosed();
        }
        dismiss();
    }

    /**
     * Keeps the page the user is on for the next show of the same forum type, then stops the page
     * (a blank page ends its sound and scripts).
     */
    @Override
    public void dismiss() {
        if (webView != null) {
            // Read before the blank page is loaded below, so the stored URL is the forum page the
            // user left.
            String lastUrl = webView.getUrl();
            if (type == ForumWebView.TYPE_OFFICIAL) {
                ForumWebView.getInstance().setLastOfficialUrlUrl(lastUrl);
            } else if (type == ForumWebView.TYPE_GUILD) {
                ForumWebView.getInstance().setLastGuildUrl(lastUrl);
            }
            webView.loadUrl("about:blank");
        }
        // Cleared even when already null, so a second dismiss stores no URL and the onResume and
        // onPause calls forwarded later do nothing.
        webView = null;
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen video, then steps back in page history, and only on the
        // first page sends the close log and closes.
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            chromeClient.onHideCustomView();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // The close log is sent only on this path; close() by itself sends none.
            sendCloseLog();
            close();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Window window = getWindow();
        if (!hasFocus || window == null) {
            return;
        }
        // The system clears immersive flags while the dialog has no focus, so they are set again.
        ForumViewConfiguration.ImmersiveMode mode = configuration == null ? ForumViewConfiguration.ImmersiveMode.NONE : configuration.getUseImmersiveSticky();
        // USE hides the status and navigation bars with sticky immersion; NONE restores the game's
        // flags; any other mode leaves the flags as they are.
        if (mode == ForumViewConfiguration.ImmersiveMode.USE) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (mode == ForumViewConfiguration.ImmersiveMode.NONE) {
            window.getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        }
    }

    /**
     * Forwarded by the host activity; after dismiss there is no WebView and the call does nothing.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /** Lays the views out again (after a rotation) around the same WebView, so the page stays. */
    public void onConfigurationChanged() {
        // setContentView drops the old views; the new layout must reach both clients, or they
        // would keep working on the discarded one.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview"));
        layout = new ForumWebViewLayout(activity, activity, this, webView, fullScreenView, configuration);
        if (webViewClient != null) {
            webViewClient.setLayout(layout);
        }
        if (chromeClient != null) {
            chromeClient.setLayout(layout);
        }
    }

    /** The file the page asked for: given to the page's callback; a cancelled pick gives none. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests are ignored, so the host may forward all of its results here.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return;
        }
        // Example: RESULT_OK with data gives its Uri; a cancel or null data gives null, sent as
        // null to the single-Uri callback and as an empty array to the array one.
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(uri);
            // Cleared after one answer, so a later result finds nothing to answer.
            uploadCallback = null;
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uri == null ? new Uri[0] : new Uri[]{uri});
            filePathCallback = null;
        }
    }

    public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        Intent intent = fileChooserParams == null ? null : fileChooserParams.createIntent();
        startFileChooser(intent);
    }

    public void openFileChooser(ValueCallback<Uri> uploadCallback) {
        this.uploadCallback = uploadCallback;
        startFileChooser(null);
    }

    private void startFileChooser(Intent intent) {
        // Default picker of openable content of any image type, used by openFileChooser and
        // whenever the page gave no params.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        try {
            activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            onActivityResult(FILE_CHOOSER_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * The forum's close log (600, 7), with the same values as the web view kit's forum contents
     * send: the forum type, the player, the time since the dialog opened (now minus start) and
     * this dialog's tracking id.
     */
    public void sendCloseLog() {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logDesc.put("forumType", type);
        logDesc.put("pid", SessionImpl.getInstance().getPlayerID());
        logDesc.put("callType", 0);
        // Milliseconds since the latest onStart.
        logDesc.put("remainTime", System.currentTimeMillis() - startTime);
        logDesc.put("trackingId", trackingId);
        ForumWebViewLog.sendLog(600, 7, logDesc);
    }

    /** A deep link of the page that could not run: logged with its kind, code and reason. */
    public void reportResult(String kind, int code, String message) {
        Log.w(TAG, kind + " [" + code + "] " + message + " (" + url + ")");
    }
}
