/*
 * Click handler that offers the URL now shown in the dialog's WebView to other apps as plain text
 * through an ACTION_SEND intent.
 */
package com.zalvovan.uiview.tos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zalvovan.Log;

class ShareButtonClickListener implements View.OnClickListener{

    final BuyLimitDialog outer;

    ShareButtonClickListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        Log.d(outer.getLogTag(), "User Click : shareButton");

        if(outer.getWebView() != null) {
            String url = outer.getWebView().getUrl();

            // A null or empty URL, as before any page has loaded, sends nothing.
            if (!TextUtils.isEmpty(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    // The text/plain type together with EXTRA_TEXT is what lets text-sharing apps
                    // match this intent.
                    intent.setType("text/plain");
                    outer.getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
