/*
 * Provides one static authenticate call for the ZalvovanPC channel. It logs the call and checks
 * for a current Activity. If there is none, it fails at once. Otherwise it delegates to
 * ZalvovanPCImpl with a wrapper listener that logs the outcome and reposts it on that activity's
 * UI thread.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.netmarblepc.ZalvovanPCImpl;

/**
 * Public entry point for authenticating with the ZalvovanPC channel.
 */
public class ZalvovanPC {

    /**
     * Channel name offered to callers; nothing in this class reads it.
     */
    public static final String CHANNEL_NAME = "ZalvovanPC";
    public static final int DIFFERENT_CI = 0x9001;
    private static final String TAG = ZalvovanPC.class.getName();

    /**
     * Authenticates a player with zalvovan pc platform.
     *
     * @param listener Callback
     * @see com.zalvovan.ZalvovanPC.AuthenticateListener
     */
    public static void authenticate(final AuthenticateListener listener) {
        String param = "Parameters" + "\n" +
                "listener : " + listener;

        Log.APICalled("void ZalvovanPC.authenticate()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String callback = result.toString();

            Log.d(TAG, "authenticate_callback " + callback);
            Log.APICallback("void ZalvovanPC.authenticate()", callback);

            if (null != listener) {
                // With no activity the caller gets result 196610 with a null player ID and a null
                // token, delivered synchronously on the calling thread.
                listener.onAuthenticated(result, null, null);
            }

            return;
        }

        // Logs the result together with the player ID and public token, then hands all three to
        // the caller's listener on the UI thread of the activity captured above.
        AuthenticateListener authenticateListener = new AuthenticateListener() {
            @Override
            public void onAuthenticated(final Result result, final String playerID, final String publicToken) {
                String callback = result + "\n" + "playerID : " + playerID + "\n" +
                        "publicToken : " + publicToken;

                Log.d(TAG, "authenticate_callback " + callback);
                Log.APICallback("void ZalvovanPC.authenticate()", callback);

                if(null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthenticated(result, playerID, publicToken);
                        }
                    });
                }
            }
        };

        // The wrapper is passed even when listener is null, so the outcome is still logged.
        ZalvovanPCImpl.getInstance().authenticate(authenticateListener);
    }

    public interface AuthenticateListener {
        void onAuthenticated(Result result, String playerID, String publicToken);
    }

}
