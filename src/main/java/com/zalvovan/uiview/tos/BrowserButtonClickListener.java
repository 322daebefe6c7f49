/*
 * Click handler that sends the page now shown in the dialog's WebView to another app as an
 * ACTION_VIEW intent.
 */
package com.zalvovan.uiview.tos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.zalvovan.Log;

class BrowserButtonClickListener implements View.OnClickListener{

    final BuyLimitDialog outer;

    BrowserButtonClickListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        Log.d(outer.getLogTag(), "User Click : browserButton");

        if(outer.getWebView() != null) {
            String url = outer.getWebView().getUrl();
            // getUrl can be null or empty before any page has loaded, and then no intent is sent.
            if (!TextUtils.isEmpty(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    outer.getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
