package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Static bridge between native code and the IronSource rewarded-video SDK. All state is
 * class-wide, so it serves one activity and one ad flow at a time.
 */
public class AD 
{
	private static String logTag = "IRONSOURCE-AD";
	private static boolean initialized = false;
	private static Activity activity;

	/**
	 * Holds a granted reward until it is reported. rewardFixed switches when that report happens,
	 * and videoPlaying is true between open and close.
	 */
	private static Placement pendingPlacement = null;
	private static boolean rewardFixed = false;
	private static boolean videoPlaying = false;

    public static native void OnVideoADResult(boolean isSuccess);
	public static native void OnVideoLog(String message, int errorCode, String errorMessage);

	// 광고 보상 확정
	public static void ADRewardFixed()
	{
		Log.e(logTag, "RV_ADRewardFixed");
		// Nothing in this class ever clears the flag. Every later ad therefore reports its reward
		// only once both the close and the reward callbacks have arrived.
		rewardFixed = true;
	}

	public static void Initialize(Context context, final String app_key, final String user_id)
	{
		// initialized becomes true only after the background init succeeds. A second call made
		// before then passes this check and starts another init.
		if (initialized) return;
		Log.e(logTag, "RV_Initialization's start.");
		if (context == null)
		{
			Log.e(logTag, "RV_AD Initialize falied. Context as param is null.");
			return;
		}
		// Throws ClassCastException if the context is not an Activity.
		activity = (Activity)context;
		// Listener setup and init run off the UI thread. Until they finish, the other entry points
		// return early or false.
		AsyncTask.execute(new Runnable()
		{
			public void run()
			{
				// Interactive Video Ads
				IronSource.setRewardedVideoListener(new RewardedVideoListener() {
					/**
					 * Invoked when the RewardedVideo ad view has opened.
					 */
					@Override
					public void onRewardedVideoAdOpened() {
						Log.e(logTag, "RV_onRewardedVideoAdOpened");
                        OnVideoLog("onRewardedVideoAdOpened", 0, "");
						videoPlaying = true;
					}

					/**
					 * Invoked when the RewardedVideo ad view is about to be closed.
					 */
					@Override
					public void onRewardedVideoAdClosed() {
						Log.e(logTag, "RV_onRewardedVideoAdClosed");
						OnVideoLog("onRewardedVideoAdClosed", 0, "");
						videoPlaying = false;
						// With rewardFixed, close reports only if a reward is already pending;
						// otherwise the reward callback reports it later. Without it, close always
						// reports, and the result is true only if a reward arrived first.
						if(rewardFixed)
						{
							if(pendingPlacement != null)
							{
								OnVideoADResult(true);
								pendingPlacement = null;
							}
						}
						else
						{
							OnVideoADResult(pendingPlacement != null);
							pendingPlacement = null;
						}
					}

					/**
					 * Invoked when there is a change in the ad availability status.
					 *
					 * @param available - whether rewarded videos are available.
					 */
					@Override
					public void onRewardedVideoAvailabilityChanged(boolean available) {
						Log.e(logTag, "RV_onRewardedVideoAvailabilityChanged");

					}

					/**
					 * Invoked when the video ad starts playing.
					 */
					@Override
					public void onRewardedVideoAdStarted() {
						Log.e(logTag, "RV_onRewardedVideoAdStarted");
					}

					/**
					 * Invoked when the video ad finishes playing.
					 */
					@Override
					public void onRewardedVideoAdEnded() {
						Log.e(logTag, "RV_onRewardedVideoAdEnded");
					}

					/**
					 * Invoked when the user completed the video and should be rewarded.
					 *
					 * @param placement - the Placement the ad was served from.
					 */
					@Override
					public void onRewardedVideoAdRewarded(Placement placement) {
						Log.e(logTag, "RV_onRewardedVideoAdRewarded " + placement );
                        OnVideoLog("onRewardedVideoAdRewarded", 0, "");
						pendingPlacement = placement;
						// The reward can arrive after close. In rewardFixed mode it is reported
						// here once playback is over; while still playing, the close handler
						// reports it.
						if(rewardFixed && !videoPlaying)
						{
							OnVideoADResult(true);
							pendingPlacement = null;
						}
					}

					/**
					 * Invoked when the RewardedVideo ad view failed to show for some reason.
					 */
					@Override
					public void onRewardedVideoAdShowFailed(IronSourceError e) {
						Log.e(logTag, "RV_onRewardedVideoAdShowFailed");
                        OnVideoLog("onRewardedVideoAdShowFailed", e.getErrorCode(), e.getErrorMessage());
					}

					/**
					 * Invoked when the user clicked on the RewardedVideo ad.
					 *
					 * @param placement - the Placement the ad was served from.
					 */
					@Override
					public void onRewardedVideoAdClicked(Placement placement) {
						Log.e(logTag, "RV_onRewardedVideoAdClicked");
                        OnVideoLog("onRewardedVideoAdClicked", 0, "");
					}


				});

				//<--- IS SDK Init Function -->
				try {
					// If init or validation throws, initialized stays false, so a later Initialize
					// call retries.
					IronSource.init(activity, app_key, IronSource.AD_UNIT.REWARDED_VIDEO);
					IntegrationHelper.validateIntegration(activity);
					Log.e(logTag, "RV_Initialization's done.");
					initialized = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static boolean IsRewardedVideoAvailable()
	{
		if(!initialized) return false;
		Log.e(logTag, "RV_isRewardedVideoAvailable");
		return IronSource.isRewardedVideoAvailable();
	}

	public static void OnPause()
	{
		if(!initialized) return;
		Log.e(logTag, "RV_OnPause");
		IronSource.onPause(activity);
	}

	public static void OnResume()
	{
		if(!initialized) return;
		Log.e(logTag, "RV_OnResume");
		IronSource.onResume(activity);
	}

	public static void PlayVideoAD(final String adUnitId)
	{
		if(!initialized) return;
		Log.e(logTag, "RV_PlayVideoAD");

		// Show runs on the UI thread. It is dropped silently if no activity was set.
		runOnMainThread(new Runnable() {
			public void run() {
				Log.e(logTag, "RV_showRewardedVideo" + adUnitId);
				IronSource.showRewardedVideo( adUnitId);
			}
		});
	}
	
	private static void runOnMainThread(Runnable runnable) {
		if (activity == null) return;
		activity.runOnUiThread(runnable);
	}

}
