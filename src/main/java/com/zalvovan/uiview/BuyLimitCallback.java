/*
 * Forwards a received buy-limit level to the outer listener as action 1, with the level stored
 * under the key "buyLimitLevel".
 */
package com.zalvovan.uiview;

import java.util.HashMap;
import java.util.Map;

class BuyLimitCallback implements TermsOfService.RequestBuyLimitLevelListener {
    final BuyLimitTask task;

    BuyLimitCallback(final BuyLimitTask task) {
        this.task = task;
    }

    @Override
    public void onReceived(int buyLimitLevel) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("buyLimitLevel", buyLimitLevel);
        task.outer.notifyListener(1, info);
    }
}
