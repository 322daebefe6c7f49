/*
 * A WebView subclass for payment pages. init must run first: it enables scripts and storage,
 * installs the client that shows and dismisses the loading dialog, and reports to the listener.
 * After that, purchaseWithGetData loads a page and execJavaScript calls into it. The dialog field
 * is shared by the client's callbacks and dismissDialog, and it holds at most one dialog at a
 * time.
 */
package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * The web view of a payment page: loads the page with its parameters, shows a loading dialog
 * while it loads, tells the listener how loading went, and calls the page's JavaScript functions.
 */
public class WvHelper extends WebView {
    private static final String TAG = "WvHelper";

    /**
     * Set in init. The client callbacks read it through WvHelper.this, so they use whatever
     * listener init set last.
     */
    private WvHelperListener listener;
    /**
     * Non-null only while a dialog created in onPageStarted has not yet been dismissed.
     */
    private ProgressDialog loadingDialog;

    public WvHelper(Context context) {
        super(context);
    }

    /**
     * clearCache drops the pages cached by an earlier use; showLoading shows a dialog over the
     * activity while a page loads.
     */
    public void init(final Activity activity, WvHelperListener listener, boolean clearCache, final boolean showLoading) {
        this.listener = listener;

        WebSettings settings = getSettings();
        // Payment pages need JavaScript for execJavaScript and for any bridge, and DOM storage for
        // localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (clearCache) {
            // true also deletes the cache's disk files, not only the in-memory pages.
            clearCache(true);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A dialog is not shown over a finishing activity. A second page start, such as a
                // redirect, also does not stack a second dialog while one is showing.
                if (showLoading && !activity.isFinishing() && (loadingDialog == null || !loadingDialog.isShowing())) {
                    // Indeterminate and not cancelable, so the user cannot close it; only
                    // dismissDialog removes it.
                    loadingDialog = ProgressDialog.show(activity, null, "Loading...", true, false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissDialog();
                if (WvHelper.this.listener != null) {
                    // Called for every page that finishes, including each step of a redirect
                    // chain, always with code 0 and the page's URL.
                    WvHelper.this.listener.onPaymentFinish(new WvHelperListener.WvHelperResponse(0, "page loaded"), url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing counts; a missing image or script of it does not.
                if (request.isForMainFrame()) {
                    dismissDialog();
                    if (WvHelper.this.listener != null) {
                        WvHelper.this.listener.onPaymentError(new WvHelperListener.WvHelperResponse(error.getErrorCode(),
                                String.valueOf(error.getDescription())), request.getUrl().toString());
                    }
                }
            }
        });

        // Called directly with no null check, so init needs a non-null listener. The url is null
        // because no page has loaded yet.
        listener.onInitialize(new WvHelperListener.WvHelperResponse(0, "initialized"), null);
    }

    /** The object's @JavascriptInterface methods become the page's window.&lt;name&gt; functions. */
    public void enableJavascriptInterface(Object bridge, String name) {
        // An object added here only appears in JavaScript after the next page load, so call this
        // before purchaseWithGetData.
        addJavascriptInterface(bridge, name);
    }

    /** Loads the page with the parameters in its query. */
    public void purchaseWithGetData(String url, Map<String, String> parameters) {
        // Any query already in the URL is kept. Each pair is appended with its key and value
        // percent-encoded, so a value "c d" becomes c%20d.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        String pageUrl = builder.build().toString();
        Log.d(TAG, "load " + pageUrl);
        loadUrl(pageUrl);
    }

    /** Calls the page's function with the arguments as JavaScript strings, e.g. f("a","b"). */
    public void execJavaScript(String function, String... arguments) {
        // JSONObject.quote escapes quotes and backslashes, so an argument cannot end its string
        // literal early. execJavaScript("done", "ok", "a\"b") runs done("ok","a\"b"), and with no
        // arguments it runs done().
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            script.append(JSONObject.quote(arguments[i]));
        }
        script.append(')');
        Log.d(TAG, "javascript " + script);
        // WebView methods must be called on the thread that created the view, usually the UI
        // thread. The null callback discards the script's result.
        evaluateJavascript(script.toString(), null);
    }

    public void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even if the dialog was not showing, so the next onPageStarted always creates a
        // new one.
        loadingDialog = null;
    }
}
