/*
 * Click handler that reloads the dialog's WebView and resets the status views, hiding the error
 * view and showing the progress bar.
 */
package com.zalvovan.uiview.tos;

import android.view.View;

import com.zalvovan.Log;

class RefreshButtonClickListener implements View.OnClickListener{

    final BuyLimitDialog outer;

    RefreshButtonClickListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        Log.d(outer.getLogTag(), "User Click : refreshButton");

        // Without a WebView nothing is reloaded, so the status views are left as they are.
        if(outer.getWebView() != null) {
            outer.getWebView().reload();
            if (outer.getErrorView() != null) {
                outer.getErrorView().setVisibility(View.GONE);
            }
            if(outer.getProgressBar() != null){
                outer.getProgressBar().setVisibility(View.VISIBLE);
            }
        }
    }
}
