/*
 * Handles the JSON-encoded result of a script run in the dialog's personal web view. Only a string
 * result equal to "function" (quotes included) triggers a call to setCutout in that same view,
 * passing the dialog's orientation field.
 */
package com.zalvovan.uiview.tos;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.zalvovan.Log;

class PersonalCutoutCallback implements ValueCallback<String> {

    final TermsOfServiceDialog dialog;

    PersonalCutoutCallback(TermsOfServiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.P)
    public void onReceiveValue(String value) {
        // A JavaScript string comes back wrapped in double quotes, so the match is against the
        // quoted form. Null, empty or any other result just logs and stops.
        if (TextUtils.isEmpty(value) || !value.equalsIgnoreCase("\"function\"")) {
            Log.d(TermsOfServiceDialog.TAG, "not defined Cutout function");
            return;
        }

        if (dialog.personalWebView != null) {
            dialog.personalWebView.evaluateJavascript("setCutout("+dialog.orientation+")", null);
        }
    }
}
