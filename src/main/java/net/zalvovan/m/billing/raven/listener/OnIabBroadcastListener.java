/*
 * A callback with no arguments that IabBroadcastReceiver calls for each broadcast it receives.
 */
package net.zalvovan.m.billing.raven.listener;

public interface OnIabBroadcastListener {
    void receivedBroadcast();
}
