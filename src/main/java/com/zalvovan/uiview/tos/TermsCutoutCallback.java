/*
 * Mirrors the personal-view handler for the terms web view. On a "function" result it calls
 * setCutout in termsWebView with the dialog's orientation, and otherwise it logs.
 */
package com.zalvovan.uiview.tos;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.zalvovan.Log;

class TermsCutoutCallback implements ValueCallback<String> {

    final TermsOfServiceDialog dialog;

    TermsCutoutCallback(TermsOfServiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceiveValue(String value) {
        if (TextUtils.isEmpty(value) || !value.equalsIgnoreCase("\"function\"")) {
            Log.d(TermsOfServiceDialog.TAG, "not defined Cutout function");
            return;
        }

        // The view may not exist yet, so the script is skipped instead of failing.
        if (dialog.termsWebView != null) {
            dialog.termsWebView.evaluateJavascript("setCutout("+dialog.orientation+")", null);
        }
    }
}
