/*
 * Requests the buy-limit level from the outer object and routes the answer through
 * BuyLimitCallback to the outer listener.
 */
package com.zalvovan.uiview;

class BuyLimitTask implements Runnable {
    final TermsOfService outer;

    BuyLimitTask(final TermsOfService outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.requestBuyLimitLevel(new BuyLimitCallback(this)::onReceived);
    }
}
