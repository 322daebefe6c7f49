/*
 * Shows a review page in a WebView inside a dialog, with a progress bar, page title, back and
 * close buttons, and an error layout that replaces the WebView after a failed load. The
 * WebViewClient drives the UI. Page start shows the progress bar, and page finish sets the title
 * and chooses between the page and the error layout. Any navigation whose URL contains url +
 * "/result" marks the review as sent and dismisses the dialog, so a caller can check
 * getIsSendReview afterwards. The isError flag links the callbacks: onReceivedError sets it,
 * onPageFinished acts on it, and a new navigation or going back clears it.
 */
package com.zalvovan.uiview.gamereview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

public class ReviewDialog extends ZalvovanDialog {

    private final static String TAG = ReviewDialog.class.getName();

    private Activity activity = null;
    private String url = null;
    /**
     * Built once in the constructor: for url "X" this is "X/result", and matching is by substring,
     * so "X/result?ok=1" also counts as completion.
     */
    private String resultUrl = null;
    /**
     * Set by onReceivedError and read in onPageFinished for the same load. It is cleared before
     * each overridden navigation and before going back, so a later page is not shown as failed.
     */
    private boolean isError = false;
    private boolean isLogging = false;
    /**
     * Only ever set to true, when the result URL is reached, and it is not cleared by dismiss, so
     * it can still be read after the dialog closes.
     */
    private boolean isSendReview = false;

    private View strokeView = null;

    public ReviewDialog(Activity activity, int theme, String url) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        resultUrl = this.url + "/result";
    }

    public void setIsLogging(boolean isLogging) {
        this.isLogging = isLogging;
    }

    public boolean getIsSendReview() {
        return isSendReview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and every view below are looked up by resource name through
        // Utils.getResourceId rather than by generated R constants.
        setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_customersupport_review"));

        final ProgressBar progressBar = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_review_view_progressbar"));
        final View errorLayout = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_review_view_error_layout"));
        final WebView webView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_review_view_webview"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pins page text to 100 percent so the system font scale does not resize the review page;
        // the call is skipped at SDK level 14 and below.
        if (Build.VERSION.SDK_INT > 14) {
            webSettings.setTextZoom(100);
        }

        final Button backpressedButton = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_review_view_backpressed"));
        backpressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isError is cleared before going back so that the previous page's onPageFinished
                // shows the WebView instead of the error layout again.
                if (webView.canGoBack()) {
                    isError = false;
                    webView.goBack();
                }
            }
        });

        Button closeButton = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_review_view_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing by this button leaves isSendReview false, so the caller can tell a
                // closed dialog from a completed review.
                cancel();
                dismiss();
            }
        });

        final TextView titleTextView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_review_view_title"));

        // Must run after setContentView, because it searches the inflated layout.
        initStrokeView();

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                if (isLogging) {
                    Log.i(TAG, "url " + url);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isLogging) {
                    Log.i(TAG, "shouldOverrideUrlLoading url " + url);
                }
                // Returning true stops the WebView from loading the result page, since the dialog
                // is closing. Other URLs fall through to the default handling, which lets the
                // WebView load them itself.
                boolean result = true;
                isError = false;
                if (url.contains(resultUrl)) {
                    isSendReview = true;
                    dismiss();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            private void setTitle(WebView webView) {
                if (webView == null) {
                    Log.e(TAG, "webView is null");
                    return;
                }

                if (titleTextView == null) {
                    Log.e(TAG, "titleTextView is null");
                    return;
                }

                String title = getWebViewTitle(webView);
                titleTextView.setText(title);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The title is set first and then cleared again in the error branch, so a failed
                // page never leaves its title behind.
                setTitle(view);

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // onReceivedError runs before onPageFinished for the failing load, so the flag is
                // already set when the view swap is decided here.
                if (isError) {
                    webView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    titleTextView.setText("");
                } else {
                    // The back button is shown only when there is history to return to.
                    if (webView.canGoBack()) {
                        backpressedButton.setVisibility(View.VISIBLE);
                    } else {
                        backpressedButton.setVisibility(View.GONE);
                    }

                    webView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only records the failure and updates the back button; the WebView is swapped for
                // the error layout later, in onPageFinished.
                isError = true;
                if (webView.canGoBack()) {
                    backpressedButton.setVisibility(View.VISIBLE);
                } else {
                    backpressedButton.setVisibility(View.GONE);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };

        webView.setWebViewClient(webViewClient);

        WebChromeClient webChromeClient = new WebChromeClient();

        webView.setWebChromeClient(webChromeClient);
        // Loading starts only after both clients are set, so the first page's start, finish and
        // error callbacks are all seen.
        webView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        // Drops the activity and url references before the base dismiss. resultUrl and
        // isSendReview are kept, so getIsSendReview still answers after the dialog is gone.
        activity = null;
        url = null;
        super.dismiss();
    }

    /**
     * 위쪽 stroke 뷰를 찾는다. 없으면 경고 로그를 남긴다.
     */
    private void initStrokeView() {
        strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_review_stroke_view"));
        if (strokeView == null) {
            Log.w(TAG, "nm_review_stroke_view is not found. nm_customersupport_review.xml is modified?");
        }
    }

    /**
     * WebView로 부터 현재 페이지의 title을 얻는다. 얻은 title 문자열이 50글자보다 크거나 "://"을 포함하고 있으면 빈 문자열을
     * 반환한다.
     *
     * @param webView webView
     * @return null이 아님. 빈 문자열을 반환할 수 있다.
     */
    private String getWebViewTitle(WebView webView) {
        String title = webView.getTitle();
        if (TextUtils.isEmpty(title)) {
            // nm: empty string
            title = "";
        } else {
            // nm: url 형태("://" 포함)이거나 50글자보다 긴 title은 빈 문자열로 처리한다.
            if (title.contains("://")) {
                // nm: 빈 문자열
                title = "";
            } else if (title.length() > 50) {
                // nm: 빈 문자열
                title = "";
            }
        }
        return title;
    }
}
