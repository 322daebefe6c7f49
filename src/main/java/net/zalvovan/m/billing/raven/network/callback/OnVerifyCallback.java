/*
 * Hands onVerify a result code and a data string, nothing more.
 */
package net.zalvovan.m.billing.raven.network.callback;

public interface OnVerifyCallback {
    void onVerify(int resultCode, String data);
}
