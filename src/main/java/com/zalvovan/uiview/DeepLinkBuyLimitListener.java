/*
 * Listens to a buy-limit screen opened by a deep link and, when a showResult target is given,
 * answers it with a second deep link. On close it reports result "1" with the player's stored
 * buy-limit level; on failure it reports "2" with no level. Open and reward events are only
 * logged.
 */
package com.zalvovan.uiview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosDeepLinkManager;

import java.util.Map;

class DeepLinkBuyLimitListener implements UIView.UIViewListener {
    /**
     * Names the callback deep link; when it is null or empty, close and fail just log.
     */
    final String showResult;
    final Map params;

    DeepLinkBuyLimitListener(final String showResult, final Map params) {
        this.showResult = showResult;
        this.params = params;
    }

    @Override
    public void onOpened() {
        Log.d(TermsOfService.TAG, "onDeepLink BuyLimit Opened");
    }

    @Override
    public void onClosed() {
        Log.d(TermsOfService.TAG, "onDeepLink BuyLimit Closed");

        if (!TextUtils.isEmpty(showResult)) {
            Log.d(TermsOfService.TAG, "start showResult deepLink.");

            // The level is not passed in; it is read from TosDataManager for the session's current
            // player at the moment of closing.
            Context context = ActivityManager.getInstance().getApplicationContext();
            String playerId = SessionImpl.getInstance().getPlayerID();
            int buyLimitLevel = TosDataManager.getBuyLimitLevel(context, playerId);

            Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "1", String.valueOf(buyLimitLevel), params);
            TosDeepLinkManager.startDeepLink(showResultUri);
        }
    }

    @Override
    public void onFailed() {
        Log.d(TermsOfService.TAG, "onDeepLink BuyLimit Failed");

        if (!TextUtils.isEmpty(showResult)) {
            Log.d(TermsOfService.TAG, "start showResult deepLink.");

            // No level is sent on failure, and the same params are passed back in both the success
            // and the failure link.
            Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
            TosDeepLinkManager.startDeepLink(showResultUri);
        }
    }

    @Override
    public void onRewarded() {
        Log.d(TermsOfService.TAG, "onDeepLink BuyLimit Rewarded");
    }
}
