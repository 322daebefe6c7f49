/*
 * Routes incoming deep links by path: a successful purchase result goes to the reward listener,
 * every other link to the deep link listener. Both listeners sit in one lazily created singleton.
 * The setters write them under its monitor; onDeepLink copies the one it needs under the same
 * monitor and calls it after releasing the lock, so game code never runs while the lock is held.
 */
package com.zalvovan.core;

import android.net.Uri;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

/**
 * Handles the deep links to host "app.event.manager": "/purchase" with resultCode 0 rewards the
 * player (the reward listener), any other path goes to the game's deep link listener.
 */
public class AppEventManager implements IDeepLink {
    private static final String TAG = AppEventManager.class.getName();
    private static final String PURCHASE_PATH = "/purchase";

    private AppEvents.DeepLinkListener deepLinkListener;
    private AppEvents.RewardListener rewardListener;

    /**
     * The holder class is loaded, and the instance made, on the first getInstance call.
     */
    private static class AppEventManagerHolder {
        static final AppEventManager instance = new AppEventManager();
    }

    public static AppEventManager getInstance() {
        return AppEventManagerHolder.instance;
    }

    private AppEventManager() {
    }

    public synchronized void setDeepLinkListener(AppEvents.DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public synchronized void setRewardListener(AppEvents.RewardListener listener) {
        rewardListener = listener;
    }

    /**
     * A deep link that arrives while its listener is not set is logged and dropped.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink : " + uri);
        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        // The path is compared exactly, so a null path or "/purchase/" goes to the deep link
        // listener.
        if (PURCHASE_PATH.equals(uri.getPath())) {
            String resultCode = uri.getQueryParameter("resultCode");
            // Only resultCode=0 rewards; a missing parameter (null) or, say, resultCode=1 is
            // logged and dropped without reaching either listener.
            if (!"0".equals(resultCode)) {
                Log.w(TAG, "purchase failed. resultCode : " + resultCode);
                return;
            }

            AppEvents.RewardListener listener;
            synchronized (this) {
                listener = rewardListener;
            }
            if (listener == null) {
                Log.w(TAG, "rewardListener is null");
                return;
            }
            listener.onRewarded();
            return;
        }

        AppEvents.DeepLinkListener listener;
        synchronized (this) {
            listener = deepLinkListener;
        }
        if (listener == null) {
            Log.w(TAG, "deepLinkListener is null");
            return;
        }
        listener.onDeepLink(uri);
    }
}
