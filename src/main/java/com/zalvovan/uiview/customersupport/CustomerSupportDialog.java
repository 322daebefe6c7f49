/*
 * Shows one customer support URL in a WebView inside a dialog laid over the activity, with an
 * optional title bar, progress bar, dim and "not show today" box. The web view is created once in
 * setupViews and re-attached to each new layout, so onConfigurationChanged keeps the loaded page,
 * the box's check and the load error state. The two clients drive the progress bar, error view and
 * title from page events. The chrome client holds the page's file request in filePathCallback
 * until the host activity forwards the picker's result to onActivityResult. On dismiss, a checked
 * box stores the URL with today's date through CustomerSupportDataManager.
 */
package com.zalvovan.uiview.customersupport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CustomerSupportViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer support pages (home, FAQ, inquiry, guide, history) in a web view over the game, as
 * the configuration asks: title bar with the page title, progress bar, dim, and "not show today",
 * which keeps the page's URL from showing again today. A file the inquiry page asks for is picked
 * with the system picker, whose result comes back through onActivityResult.
 */
public class CustomerSupportDialog extends Dialog {
    static final String TAG = CustomerSupportDialog.class.getName();
    /**
     * Passed to startActivityForResult by the file chooser; the host activity must forward results
     * with this code to onActivityResult, which ignores every other code.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 40408;

    private final Activity activity;
    private final String url;
    private final CustomerSupportViewConfiguration configuration;
    /**
     * The activity's system UI flags at construction, copied onto the dialog's window so a
     * full-screen game stays full screen while the dialog shows.
     */
    private final int systemUiVisibility;

    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;
    private TextView titleView;
    private CheckBox notShowToday;
    /**
     * Set by onReceivedError during a load and kept across setupViews, so a rebuilt layout still
     * shows the error view.
     */
    private boolean loadError = false;
    /**
     * The page's pending file request: non-null only between onShowFileChooser and the matching
     * result or a failed picker launch.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public CustomerSupportDialog(Activity activity, int theme, String url, CustomerSupportViewConfiguration configuration) {
        super(activity, theme);
        Window window = getWindow();
        if (window != null) {
            // The feature request and window settings come before any content, since
            // requestFeature must run before setContentView is called in onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(configuration.isUseDim() ? Color.parseColor("#b3000000") : Color.TRANSPARENT));
            // Lets the window shrink above the keyboard so focused fields in the page stay
            // visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    public String getUrl() {
        return url;
    }

    /** Rebuilds the layout for the new configuration; the page stays loaded. */
    public void onConfigurationChanged() {
        setupViews();
    }

    /**
     * Forwards the host's resume to the web view; the host must call it, since a Dialog has no
     * onResume of its own.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /** Hands a picked file to the page that asked for it; a cancelled pick gives it nothing. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        // parseResult gives null for a cancelled pick, which tells the page no file was chosen;
        // the callback is then dropped so it is answered only once.
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the dialog only from the first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // Only a checked box writes a record; an unchecked one leaves earlier records untouched.
        if (notShowToday != null && notShowToday.isChecked()) {
            JSONObject transaction = new JSONObject();
            try {
                transaction.put("url", url);
                // The stored date is eight digits, year then month then day, taken in the device's
                // time zone.
                transaction.put("date", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CustomerSupportDataManager.saveTransaction(activity.getApplicationContext(), transaction);
        }
        super.dismiss();
    }

    private int id(String name) {
        return Utils.getViewId(activity.getApplicationContext(), name);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        // The check is read from the old layout before setContentView replaces it, then put on the
        // new box below.
        boolean checked = notShowToday != null && notShowToday.isChecked();
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_customersupport"));

        findViewById(id("nm_customersupport_title_bar")).setVisibility(configuration.isUseTitleBar() ? View.VISIBLE : View.GONE);
        titleView = findViewById(id("nm_customersupport_title"));
        findViewById(id("nm_customersupport_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        progressBar = findViewById(id("nm_customersupport_progressbar"));
        errorView = findViewById(id("nm_customersupport_error"));
        errorView.setVisibility(loadError ? View.VISIBLE : View.GONE);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        notShowToday = findViewById(id("nm_customersupport_not_show_today"));
        notShowToday.setVisibility(configuration.isUseNotShowToday() ? View.VISIBLE : View.GONE);
        notShowToday.setChecked(checked);

        // The web view is created and loaded only once; later calls detach it from the old
        // layout's frame and add it to the new one at index 0, so the frame's other children draw
        // over it and the page is kept.
        if (webView == null) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(chromeClient);
            webView.loadUrl(url);
        } else if (webView.getParent() != null) {
            ((FrameLayout) webView.getParent()).removeView(webView);
        }
        ((FrameLayout) findViewById(id("nm_customersupport_webview_layout"))).addView(webView, 0,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new load clears the error flag; onReceivedError may set it again before
            // onPageFinished, which then shows or hides the error view.
            loadError = false;
            progressBar.setVisibility(configuration.isUseProgressBar() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The title is taken from the page once it has finished, so the title bar follows
            // navigation inside the dialog.
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(loadError ? View.VISIBLE : View.GONE);
            titleView.setText(view.getTitle());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.w(TAG, "onReceivedError " + errorCode + " : " + failingUrl);
            loadError = true;
        }
    };

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A request still open is answered with null first, so the earlier page call is not
            // left waiting once the new one replaces it.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            try {
                activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
            } catch (android.content.ActivityNotFoundException e) {
                // Without an app to pick files the request is dropped, and false tells the web
                // view the callback will not be called.
                filePathCallback = null;
                return false;
            }
            return true;
        }
    };
}
