/*
 * Forwards every broadcast it is registered for to one listener and ignores the intent's contents,
 * so the listener learns only that a broadcast arrived.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;

/**
 * Receives Google Play's "purchases updated" broadcast (a promotion code redeemed outside the
 * game, for example) and tells the listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    private final OnIabBroadcastListener listener;

    public IabBroadcastReceiver(OnIabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver built with a null listener drops every broadcast.
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
