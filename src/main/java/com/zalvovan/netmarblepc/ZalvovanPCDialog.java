/*
 * Drives a web sign-in and turns its cookies into a callback. onCreate builds a WebView with no
 * cache and no saved form data, sizes the window to the screen and loads the member login URL with
 * game code, site and return URL as query parameters. The WebViewClient watches each page start; a
 * URL that begins with the common auth URL skips the normal handling and goes to onSignedIn, which
 * parses the cookies, dismisses the dialog and reports. The host forwards onResume and
 * onConfigurationChanged.
 */
package com.zalvovan.netmarblepc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;

/**
 * The ZalvovanPC sign-in page in a full-screen dialog. It opens the PC member login page, which
 * sends the browser on to the common auth page once the member has signed in; when that page
 * starts, the public and persistent tokens are read from the cookies the login left and handed to
 * the sign-in listener. Cancelling the dialog (back) reaches its cancel listener.
 */
public class ZalvovanPCDialog extends Dialog {

    private static final String TAG = ZalvovanPCDialog.class.getName();

    /**
     * Called after the dialog is dismissed; both tokens are null when the result is a failure.
     */
    public interface SignInListener {
        void onSignIn(Result result, String publicToken, String persistentToken);
    }

    private final String zalvovanPCUrl;
    private final String pcMemberUrl;
    private final String pcCommonAuthUrl;
    private SignInListener signInListener;
    private WebView webView;

    public ZalvovanPCDialog(Context context, int theme, String zalvovanPCUrl, String pcMemberUrl, String pcCommonAuthUrl) {
        super(context, theme);
        this.zalvovanPCUrl = zalvovanPCUrl;
        this.pcMemberUrl = pcMemberUrl;
        this.pcCommonAuthUrl = pcCommonAuthUrl;
    }

    public void setSignInListener(SignInListener signInListener) {
        this.signInListener = signInListener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because the window rejects feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webView = new WebView(getContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                // startsWith matches the auth URL with any path or query after it, and the default
                // handling is skipped for it.
                if (url.startsWith(pcCommonAuthUrl)) {
                    onSignedIn(url);
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Run after the content is set, and again from onConfigurationChanged, so the window stays
        // full size after a rotation.
        fillScreen();

        // Example: member URL m gives m/login?gameCode=…&site=…&returnUrl=…, each value encoded by
        // appendQueryParameter.
        String loginUrl = Uri.parse(pcMemberUrl + "/login").buildUpon()
                .appendQueryParameter("gameCode", Configuration.getGameCode())
                .appendQueryParameter("site", zalvovanPCUrl)
                .appendQueryParameter("returnUrl", pcCommonAuthUrl)
                .build().toString();
        webView.loadUrl(loginUrl);
    }

    /** Reads the tokens the member login set as cookies; a sign-in without a public token fails. */
    private void onSignedIn(String url) {
        String publicToken = null;
        String persistentToken = null;
        // The cookies for the URL come as one "name=value; name=value" string, or null when there
        // are none.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // Split at the first '=' only, so a value holding '=' (such as Base64 padding)
                // stays whole.
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length < 2) {
                    continue;
                }
                if (pair[0].equals("NM_PublicToken")) {
                    publicToken = pair[1];
                } else if (pair[0].equals("NM_persistentSignToken")) {
                    persistentToken = pair[1];
                }
            }
        }

        // The listener is read before dismiss, so it is reported to after the dialog is gone.
        SignInListener listener = signInListener;
        dismiss();
        if (listener == null) {
            return;
        }
        if (publicToken == null) {
            // A missing public token fails even when a persistent token was found.
            listener.onSignIn(new Result(65538, "public token not found"), null, null);
        } else {
            // The persistent token may still be null here.
            listener.onSignIn(new Result(0, "Success"), publicToken, persistentToken);
        }
    }

    private void fillScreen() {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Forwarded by the host; does nothing before onCreate has built the WebView.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onConfigurationChanged() {
        fillScreen();
    }
}
