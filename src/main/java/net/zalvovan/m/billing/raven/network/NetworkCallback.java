/*
 * Single-method callback through which NetworkThread hands back a request's code and body.
 */
package net.zalvovan.m.billing.raven.network;

public interface NetworkCallback {
    void onReceive(int errorCode, String result);
}
