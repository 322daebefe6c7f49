/*
 * Exposes static registration for deep-link and reward callbacks. Each setter logs the call, wraps
 * the caller's listener in an inner listener of the same interface, and hands that wrapper to the
 * AppEventManager singleton. When the manager invokes the wrapper, the wrapper logs the event and
 * posts the real callback to the main looper. The caller's code therefore always runs on the main
 * thread, whatever thread the manager fires from. A null caller listener is still registered, and
 * the wrapper then skips the call.
 */
package com.zalvovan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.AppEventManager;

public class AppEvents {
    /**
     * Tag for Log.d, taken from the fully qualified class name.
     */
    private static final String TAG = AppEvents.class.getName();

    /**
     * Sets the listener to handle the deep link that the user selects.
     * The listener is called on the main thread.
     *
     * @param listener A {@link DeepLinkListener} object.
     *                 When the user selects a deep link, its data is sent to the game app.
     * @apiNote
     * <i>Signature: void AppEvents.setDeepLinkListener(DeepLinkListener listener)</i><br>
     * {@link DeepLinkListener}<br>
     * @sampleCode
     * <pre>
     * AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener() {
     *       &#64;Override
     *       public void onDeepLink(Uri uri) {
     *           // Does something...
     *           // If the sender sends a deep link with data,
     *           // the data is inserted from the URI.
     *           // Example: my-custom-url://some/deeplink/url
     *       }
     * });
     * </pre>
     */
    public static void setDeepLinkListener(final DeepLinkListener listener) {
        // The listener's toString goes into the log text, and a null listener logs as the text
        // null rather than failing.
        String parameters = "Parameters\n" + "listener : " + listener;
        Log.APICalled("void AppEvents.setDeepLinkListener()", parameters);
        Log.d(TAG, parameters);

        DeepLinkListener appEventListener = new DeepLinkListener() {
            @Override
            public void onDeepLink(final Uri uri) {
                Log.d(TAG, "setDeepLinkListener_callback onDeepLink");
                Log.APICallback("void AppEvents.setDeepLinkListener()", "onDeepLink: " + uri);

                // A fresh Handler on the main looper is made for each event, so the hop to the
                // main thread works even when the manager calls back from a background thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked inside the posted task, so registering null is allowed and only
                        // drops the callback.
                        if (listener != null) {
                            listener.onDeepLink(uri);
                        }
                    }
                });
            }
        };

        // The manager holds the wrapper, not the caller's listener.
        AppEventManager.getInstance().setDeepLinkListener(appEventListener);
    }

    /**
     * Sets a listener for rewards.
     * The listener is called on the main thread.
     *
     * @param listener A {@link RewardListener} object to handle the reward.
     * @apiNote <i>Signature : void AppEvents.setRewardListener(RewardListener listener)</i><br>
     * @sampleCode
     * <pre>
     * AppEvents.setRewardListener(new AppEvents.RewardListener() {
     *       &#64;Override
     *       public void onRewarded() {
     *           // Does something...
     *       }
     * });
     * </pre>
     */
    public static void setRewardListener(final RewardListener listener) {
        String parameters = "Parameters\n" + "listener : " + listener;
        Log.APICalled("void AppEvents.setRewardListener()", parameters);
        Log.d(TAG, parameters);

        RewardListener appEventListener = new RewardListener() {
            @Override
            public void onRewarded() {
                Log.d(TAG, "setRewardListener_callback onRewarded");
                Log.APICallback("void AppEvents.setRewardListener()", "onRewarded");

                // Same main-thread hop as the deep-link path. onRewarded carries no data, so the
                // task captures only the listener.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRewarded();
                        }
                    }
                });
            }
        };

        AppEventManager.getInstance().setRewardListener(appEventListener);
    }

    /**
     * A listener for when the user selects a deep link.
     *
     * @see AppEvents#setDeepLinkListener
     */
    public interface DeepLinkListener {
        /**
         * Receives the URI the manager reported, delivered on the main thread through
         * setDeepLinkListener.
         */
        void onDeepLink(Uri uri);
    }

    /**
     * A listener for when the user is rewarded.
     *
     * @see AppEvents#setRewardListener
     */
    public interface RewardListener {
        void onRewarded();
    }
}
