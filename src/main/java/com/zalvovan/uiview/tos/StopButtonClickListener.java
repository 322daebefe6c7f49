/*
 * Click handler that stops the WebView's current load and flips the status views the opposite way
 * to the refresh handler. The progress bar is hidden and the error view is shown, so tapping the
 * error view reloads the page.
 */
package com.zalvovan.uiview.tos;

import android.view.View;

import com.zalvovan.Log;

class StopButtonClickListener implements View.OnClickListener{

    final BuyLimitDialog outer;

    StopButtonClickListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        Log.d(outer.getLogTag(), "User Click : stopButton");

        if(outer.getWebView() != null) {
            outer.getWebView().stopLoading();
            if (outer.getProgressBar() != null) {
                outer.getProgressBar().setVisibility(View.GONE);
            }
            if (outer.getErrorView() != null) {
                outer.getErrorView().setVisibility(View.VISIBLE);
            }
        }
    }
}
