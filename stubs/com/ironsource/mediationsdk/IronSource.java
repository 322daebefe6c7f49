// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk.IronSource), which Maven
// Central does not serve. A plain ad network: after init it has one rewarded video ready; showing
// it plays it through (opened, started, ended, rewarded, closed) and loads the next one on the
// main thread; showing while none is ready fails with "no ads to show".
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static RewardedVideoListener listener;
    private static volatile boolean available;

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    /**
     * The activity and appKey are ignored, and units other than rewarded video do nothing.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        for (AD_UNIT unit : adUnits) {
            if (unit == AD_UNIT.REWARDED_VIDEO) {
                loadRewardedVideo();
            }
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return available;
    }

    public static void showRewardedVideo(String placementName) {
        RewardedVideoListener rv = listener;
        if (rv == null) {
            return;
        }
        if (!available) {
            rv.onRewardedVideoAdShowFailed(new IronSourceError(509, "Show Fail - No ads to show"));
            return;
        }
        setAvailable(false);
        Placement placement = new Placement(placementName == null ? "DefaultRewardedVideo" : placementName, "Virtual Item", 1);
        // No ad is shown: every callback runs at once on the caller's thread, whereas the real SDK
        // calls them as the ad plays and closes.
        rv.onRewardedVideoAdOpened();
        rv.onRewardedVideoAdStarted();
        rv.onRewardedVideoAdEnded();
        rv.onRewardedVideoAdRewarded(placement);
        rv.onRewardedVideoAdClosed();
        loadRewardedVideo();
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    private static void loadRewardedVideo() {
        main.post(() -> setAvailable(true));
    }

    private static void setAvailable(boolean now) {
        available = now;
        if (listener != null) {
            listener.onRewardedVideoAvailabilityChanged(now);
        }
    }
}
