/*
 * Registers a receiver for the Google Play purchases-updated broadcast, wrapping the caller's
 * listener in an IabBroadcastReceiver. Registering again while a listener is held first
 * unregisters the earlier receiver. Unregistering clears both fields.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.content.Context;
import android.content.IntentFilter;

import com.zalvovan.Log;

import net.zalvovan.m.billing.raven.internal.IabBroadcastReceiver;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;

/**
 * 구글 프로모션 아이템 관련 받기 위해 설계되었다.
 */
public class IabBroadcast {
    public static final String TAG = "IabBroadcast";
    // 구글 플레이의 BroadReceiver 를 정의
    private static final String BROADCAST_MESSAGE = "com.android.vending.billing.PURCHASES_UPDATED";
    // 구글 프로모션에 대한 리스너 및 브로드 캐스트 리시버
    private OnIabBroadcastListener mGooglePromoListener;
    /**
     * Kept so this exact instance can later be passed to unregisterReceiver; a new one is built on
     * every registration.
     */
    private IabBroadcastReceiver mGooglePromoReceiver;

    /**
     * 구글 플레이 브로드 캐스트 리시버 등록
     *
     * @param context
     */
    public boolean registerGooglePromoListener(Context context, OnIabBroadcastListener broadcastListener) {
        // A held listener means a receiver from an earlier call is still registered, so it is
        // removed before the replacement is registered and the old listener stops getting updates.
        if (mGooglePromoListener != null) {
            context.unregisterReceiver(mGooglePromoReceiver);
            Log.d(TAG, "unregist older receiver");
            mGooglePromoListener = broadcastListener;
            mGooglePromoReceiver = new IabBroadcastReceiver(mGooglePromoListener);
            IntentFilter intentFilter = new IntentFilter(BROADCAST_MESSAGE);
            context.registerReceiver(mGooglePromoReceiver, intentFilter);
            Log.d(TAG, "regist new receiver");
        } else {
            mGooglePromoListener = broadcastListener;
            mGooglePromoReceiver = new IabBroadcastReceiver(mGooglePromoListener);
            IntentFilter intentFilter = new IntentFilter(BROADCAST_MESSAGE);
            context.registerReceiver(mGooglePromoReceiver, intentFilter);
            Log.d(TAG, "regist new receiver");
        }

        // The result is always true, so it cannot tell a caller whether an earlier receiver was
        // replaced.
        return true;
    }

    public boolean unregisterGooglePromoListener(Context context){
        // With no receiver or no context this does nothing but still returns true; clearing both
        // fields sends the next registration down the plain branch.
        if(mGooglePromoReceiver != null && context != null){
            Log.d(TAG, "unregist old receiver");
            context.unregisterReceiver(mGooglePromoReceiver);
            mGooglePromoReceiver = null;
            mGooglePromoListener = null;
        }
        return true;
    }
}
