/*
 * Reports an IAPResult with a separate response code and info string.
 */
package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPayCallback {
    void onPay(IAPResult result, int responseCode, String info);
}
