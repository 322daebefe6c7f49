/*
 * Hands onSubscriptionVerify a response code, its message and result data.
 */
package net.zalvovan.m.billing.raven.network.callback;

public interface OnSubscriptionVerifyCallback {
    void onSubscriptionVerify(int respCode, String respMsg, String resultData);
}
