/*
 * Error code and raw result; SkuManager treats nonzero or null as failure.
 */
package net.zalvovan.m.billing.raven.network.callback;

public interface OnSkuListCallback {
    void onSkuList(int errorCode, String result);
}
