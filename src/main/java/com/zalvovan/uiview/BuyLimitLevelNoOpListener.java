/*
 * A buy-limit level listener whose onReceived ignores the level it is given.
 */
package com.zalvovan.uiview;

class BuyLimitLevelNoOpListener implements TermsOfService.RequestBuyLimitLevelListener {
    final TermsOfService outer;

    BuyLimitLevelNoOpListener(final TermsOfService outer) {
        this.outer = outer;
    }

    @Override
    public void onReceived(int buyLimitLevel) {

    }
}
