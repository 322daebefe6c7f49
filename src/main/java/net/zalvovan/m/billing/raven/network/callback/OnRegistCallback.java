/*
 * Single-method callback handing onRegist a result code and a data string.
 */
package net.zalvovan.m.billing.raven.network.callback;

public interface OnRegistCallback {
    void onRegist(int resultCode, String data);
}
