/*
 * Answers a deep-link request for the buy-limit level: when the level arrives, it builds a URI
 * from the stored host, that level and the original params, and starts that deep link.
 */
package com.zalvovan.uiview;

import android.net.Uri;

import com.zalvovan.uiview.tos.TosDeepLinkManager;

import java.util.Map;

class BuyLimitDeepLinkCallback implements TermsOfService.RequestBuyLimitLevelListener {
    final TermsOfService outer;
    final String host;
    final Map params;

    BuyLimitDeepLinkCallback(final TermsOfService outer, final String host, final Map params) {
        this.outer = outer;
        this.host = host;
        this.params = params;
    }

    @Override
    public void onReceived(int buyLimitLevel) {
        Uri uri = TosDeepLinkManager.getLimitLevelUri(host, buyLimitLevel, params);
        TosDeepLinkManager.startDeepLink(uri);
    }
}
