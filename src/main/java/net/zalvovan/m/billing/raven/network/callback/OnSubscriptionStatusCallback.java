/*
 * Hands onSubscriptionStatus a response code, its message and result data.
 */
package net.zalvovan.m.billing.raven.network.callback;

public interface OnSubscriptionStatusCallback {
    void onSubscriptionStatus(int respCode, String respMsg, String resultData);
}
