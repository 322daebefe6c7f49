/*
 * Adapts the Twitter Android SDK to the app's IChannel plug-in contract through one lazily created
 * instance. Each public sign-in or sign-out entry point first checks that the SDK class is on the
 * classpath and reports result code 196611 if it is not. Otherwise it hands off to a private
 * helper that calls the SDK and answers through one of the small callback interfaces. A successful
 * interactive sign-in stores the Twitter user id and access token through ChannelDataManager, and
 * setChannel later reads those stored values back and posts them to the auth server. initialize
 * registers the Twitter kit with Fabric using keys read from manifest metadata, and
 * onActivityResult hands the login activity's result to the auth client that signIn created.
 */
package com.zalvovan.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterImpl implements IChannel {
    private static final String TAG = TwitterImpl.class.getName();

    public static final String IO_FACBRIC_APIKEY = "io.fabric.ApiKey"; // Fabric API 키를 읽는 메타데이터 이름입니다.
    public static final String TWITTER_CONSUMER_KEY = "twitter.consumer.key"; // Twitter의 consumer key를 읽는 메타데이터 이름입니다.
    public static final String TWITTER_CONSUMER_SECRET = "twitter.consumer.secret"; // Twitter의 consumer secret을 읽는 메타데이터 이름입니다.

    /**
     * Fully qualified class name probed with Utils.containsClass to decide whether the Twitter SDK
     * is present; checkConfiguration, print, signIn, autoSignIn and signOut test it first.
     */
    private static final String PACKAGE_NAME = "com.twitter.sdk.android.Twitter";
    /**
     * Plug-in version: the constructor logs it, and isNewVersion compares it with the stored value
     * so that the version log is sent once after each change.
     */
    private static final String VERSION = "1.0.0.4000";

    /**
     * Replaced by each interactive signIn and kept so onActivityResult can pass the login
     * activity's result to it; it stays null until the first signIn.
     */
    private TwitterAuthClient twitterAuthClient;
    /**
     * Set by onActivityResult when the login activity returns result code 0; the authorize failure
     * callback reads and resets it to report 131073 instead of 65538.
     */
    private boolean isUserCancel = false;

    /**
     * Private, so the only instance is the one built by TwitterImplHolder; the plug-in version is
     * logged once, when that instance is created.
     */
    private TwitterImpl() {
        Log.i(TAG, "[Plug-in Version] Twitter : " + VERSION);
    }

    @Override
    public String getName() {
        return "Twitter";
    }

    @Override
    public String getCode() {
        // Passed by setChannel to ChannelNetwork.setChannel together with the stored Twitter id
        // and token.
        return "12";
    }

    @Override
    public String getIdKey() {
        return "twitterKey";
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public boolean checkConfiguration() {
        // Returns false only when the Twitter SDK class cannot be found, and logs a warning in
        // that case.
        boolean isResult = true;
        if(!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.w(TAG, "twitter sdk not included");
            isResult = false;
        }
        return isResult;
    }

    @Override
    public void print() {
        if (Utils.containsClass(PACKAGE_NAME)) {
            try {
                // The SDK version that gets logged is a fixed string; it is not read from the
                // loaded class.
                Class.forName(PACKAGE_NAME);
                Log.i(TAG, "Twitter SDK version 1.3.10");
            }
            catch(ClassNotFoundException ex) {
                // Do nothing
            }
        }
    }

    @Override
    public void initialize() {
        Activity activity = ActivityManager.getInstance().getActivity();

        // Returns early without registering the Twitter kit when no activity is current.
        if (null == activity) {
            com.zalvovan.Log.e(TAG, "activity is null");
            return;
        }

        /* ApiKey, Consumer Key, Consumer Secret은 AndroidManifest.xml에서 추출합니다.
           - 따로 메모리에 저장을 하지 않으며 어플리케이션이 구동 될때마다 읽어오도록 합니다. */
        Context applicationContext = activity.getApplicationContext();
        // Each of these getters returns null for a null context; otherwise the value comes from
        // Utils.getMetaDataString under the matching metadata name.
        String fabricApiKey = getIoFabricApikey(applicationContext);
        String consumerKey = getConsumerKey(applicationContext);
        String consumerSecret = getConsumerSecret(applicationContext);
        // A missing value is only logged here; initialization still goes on to build the auth
        // config and register the kit.
        if (null == fabricApiKey || null == consumerKey || null == consumerSecret) {
            com.zalvovan.Log.e(TAG, IO_FACBRIC_APIKEY + " or " + TWITTER_CONSUMER_KEY + " or " + TWITTER_CONSUMER_SECRET + " is null");
        }

        TwitterAuthConfig twitterAuthConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
        // Registers the Twitter kit with Fabric for this activity; the static Twitter session
        // manager and API client used by the sign-in, sign-out and profile paths belong to this
        // kit.
        Fabric.with(activity, new Kit[]{new Twitter(twitterAuthConfig)});
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        // The probe runs before any Twitter SDK class is touched, so a build without the SDK gets
        // a 196611 result and an empty list.
        boolean isExistTwitterSDK = Utils.containsClass(PACKAGE_NAME);
        if (isExistTwitterSDK == false) {
            String resultMsg = "Twitter SDK not found";
            com.zalvovan.Log.e(TAG, resultMsg);

            if (connectToChannelListener != null) {
                Result result = new Result(196611, resultMsg);
                connectToChannelListener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        /* SDK 버전 체크용 */
        boolean isSend = isNewVersion(ActivityManager.getInstance().getApplicationContext());
        // isNewVersion also stores VERSION, so this log goes out only once after the stored
        // version changes; autoSignIn shares the same stored value, so whichever of the two runs
        // first sends it.
        if (isSend) {
            String kitName = this.getName();
            String version = VERSION;
            String gamecode = ConfigurationImpl.getInstance().getGameCode();
            TwitterLog.sendNewVersion(kitName, version, gamecode);
        }

        final Activity activity = ActivityManager.getInstance().getActivity();
        // The private signIn overload opens the Twitter login activity; its callback runs once
        // onActivityResult has forwarded the activity's result.
        signIn(activity, new SignInCallback() {
            @Override
            public void onSignIn(Result result, String id, String accToken) {
                /* 로그인에 성공하면 twitter에서 발급 받은 id와 token을 저장합니다. */
                if (true == result.isSuccess()) {
                    // The id and token are stored before the player lookup because setChannel
                    // later reads them back from ChannelDataManager.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), id);
                    ChannelDataManager.setChannelToken(activity, getName(), accToken);

                    /* game player를 조회 합니다. */
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), id, connectToChannelListener);
                }
                else {
                    // On failure the caller gets the sign-in result, for example 131073 after a
                    // user cancel, together with an empty player list.
                    connectToChannelListener.onConnect(result, new ArrayList<>());
                }
            }
        });
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        // Uses the same SDK probe as signIn and answers with 196611 and this channel's name.
        boolean isExistTwitterSDK = Utils.containsClass(PACKAGE_NAME);
        if (isExistTwitterSDK == false) {
            String resultMsg ="Twitter SDK not found";
            com.zalvovan.Log.e(TAG, resultMsg);

            if (channelSignInListener != null) {
                Result result = new Result(196611, resultMsg);
                channelSignInListener.onChannelSignIn(result, this.getName());
            }
            return;
        }

        /* SDK 버전 체크용 */
        boolean isSend = isNewVersion(ActivityManager.getInstance().getApplicationContext());
        if (isSend) {
            String kitName = this.getName();
            String version = VERSION;
            String gamecode = ConfigurationImpl.getInstance().getGameCode();
            TwitterLog.sendNewVersion(kitName, version, gamecode);
        }

        final Activity activity = ActivityManager.getInstance().getActivity();
        // Opens no UI; the private overload only verifies a session the SDK already holds.
        autoSignIn(activity, new AutoSignInCallback() {
            @Override
            public void onSignIn(Result result) {
                if (true == result.isSuccess()) {
                    com.zalvovan.Log.d(TAG, "Twitter, autoSignIn is succeed.");
                }
                else {
                    com.zalvovan.Log.d(TAG, "Twitter, auto signIn is failed.");
                }
                // Success and failure alike are reported together with the channel name.
                channelSignInListener.onChannelSignIn(result, getName());
            }
        });
    }

    @Override
    public void signOut(final Session.DisconnectFromChannelListener listener) {
        boolean isExistTwitterSDK = Utils.containsClass(PACKAGE_NAME);
        if(false == isExistTwitterSDK) {
            String resultMsg = "Twitter SDK not found";
            com.zalvovan.Log.e(TAG, resultMsg);

            if (null != listener) {
                Result result = new Result(196611, resultMsg);
                listener.onDisconnect(result);
            }
            return;
        }

        //clear data
        final Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        /* 트위터 로그아웃 */
        signOut(new SignOutListener() {
            @Override
            public void onSignOut(Result result) {
                if(null != listener){
                    listener.onDisconnect(result);
                }
            }
        });
    }

    @Override
    public void setChannel(String playerID, String targetPlayerID, String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // These are the values that signIn or signOut last stored for this channel name.
        String accToken = ChannelDataManager.getChannelToken(context, getName());
        String userId = ChannelDataManager.getConnectedChannelID(context, getName());


        // 2. Request
        Map<String, String> additionalParams = new HashMap<>();
        additionalParams.put("channelAccessToken", accToken);
        additionalParams.put("twitterUserId", userId);

        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                // 3. Response
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int resultCode = jsonObject.getInt("resultCode");
                        String message = jsonObject.getString("resultMessage");
                        int errorCode = jsonObject.getInt("errorCode");
                        if (200 == resultCode) {
                            result = new Result(0, "Success");
                        } else {
                            result = new Result(65538, "Zalvovan Auth Server errorCode : "+errorCode+", resultCode : "+resultCode+", resultMessage : "+message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }
                // The player list on this path is always empty.
                connectToChannelListener.onConnect(result, new ArrayList<>());
            }
        };

        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String nmDeviceKey = Utils.getAndroidID(context);

        // The listener above receives the server's reply.
        ChannelNetwork.setChannel(additionalParams, authUrl, getCode(), gameToken, gameCode, playerID, deviceKey, targetPlayerID, nmDeviceKey, listener);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 140: Twitter 로그인 요청 코드
        if (140 != requestCode) {
            // Ignores the results of other activities, so only the Twitter login result reaches
            // the auth client.
            return;
        }
        if(twitterAuthClient == null){
            com.zalvovan.Log.e(TAG, "twitterAuthClient is null");
            return;
        }

        // Result code 0 is Activity.RESULT_CANCELED; the flag is set before forwarding so the
        // authorize failure callback can tell a user cancel apart from other failures.
        if (resultCode == 0) {
            isUserCancel = true;
        }

        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the stored version differs from VERSION, this stores VERSION and returns true; a second
     * call with the same VERSION then finds a match and returns false.
     */
    boolean isNewVersion(Context context) {
        String oldVersion = TwitterDataManager.getVersion(context);
        if (!oldVersion.equals(VERSION)) {
            TwitterDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    private void autoSignIn(final Activity activity, final AutoSignInCallback autoSignInCallback){
        com.zalvovan.Log.v(TAG, "autoSignIn");
        if(activity == null) {
            int code = 196610;
            String message = "Check your parameter on 'activity'";

            com.zalvovan.Log.e(TAG, message);
            if (null != autoSignInCallback) {
                Result result = new Result(code, message);
                autoSignInCallback.onSignIn(result);
            }
            return;
        }

        // Depends on a session the SDK kept from an earlier sign-in; without one the result is
        // 65538 and no network call is made.
        final TwitterSession activeSession = (TwitterSession)Twitter.getSessionManager().getActiveSession();
        if (activeSession == null) {
            String message = "Twitter autoSignIn fail";
            Result nmResult = new Result(65538, message);
            autoSignInCallback.onSignIn(nmResult);
        }
        else {
            ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Verifies the session's credentials with both flags false; success maps to
                    // code 0, and any TwitterException maps to 65538 with its message.
                    Twitter.getApiClient(activeSession).getAccountService().verifyCredentials(false, false, new Callback<User>() {
                        @Override
                        public void failure(TwitterException e) {
                            Result nmResult = new Result(65538, e.getMessage());
                            autoSignInCallback.onSignIn(nmResult);
                        }

                        @Override
                        public void success(com.twitter.sdk.android.core.Result<User> result) {
                            Result nmResult = new Result(0, "Success");
                            autoSignInCallback.onSignIn(nmResult);
                        }
                    });

                }
            });
        }
    }

    /* Twitter 로그인 */
    private void signIn(final Activity activity, final SignInCallback signinCallback) {

        if(activity == null) {
            int code = 196610;
            String message = "Check your parameter on 'activity'";

            com.zalvovan.Log.e(TAG, message);
            if (null != signinCallback) {
                Result result = new Result(code, message);
                signinCallback.onSignIn(result, null, null);
            }
            return;
        }

        // A new client replaces any earlier one, so onActivityResult forwards to the client of the
        // most recent authorize call.
        twitterAuthClient = new TwitterAuthClient();
        twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                com.zalvovan.Log.v(TAG, "authorize.success " + result);
                if (null != signinCallback) {
                    // The SDK's long user id is passed on as its decimal string, and only the
                    // token part of the auth token is kept, not the secret.
                    String accessToken = ((TwitterAuthToken) result.data.getAuthToken()).token;
                    long userId = result.data.getUserId();
                    Result nmResult = new Result(0, "Success");
                    signinCallback.onSignIn(nmResult, String.valueOf(userId), accessToken);
                }
            }

            @Override
            public void failure(TwitterException e) {
                com.zalvovan.Log.v(TAG, "authorize.failure " + e);
                if (null != signinCallback) {
                    Result result;
                    String message = e.getMessage();
                    // The flag is cleared once it has been used, so a later unrelated failure
                    // reports 65538 again.
                    if (isUserCancel) {
                        result = new Result(131073, message);
                        isUserCancel = false;
                    } else {
                        result = new Result(65538, message);
                    }
                    signinCallback.onSignIn(result, null, null);
                }
            }
        });
    }

    /* Callback */
    public interface SignInCallback {
        /**
         * On success this receives the Twitter user id and access token; on every failure path in
         * this class both are null.
         */
        public void onSignIn(Result result, String id, String accToken);
    }
    public interface SignOutListener {
        /**
         * Receives 0 after a sign-out, or 196609 when there was no active session.
         */
        public void onSignOut(Result result);
    }
    public interface AutoSignInCallback{
        /**
         * Receives 0 when the stored session verifies, 65538 when there is none or verification
         * fails, and 196610 when there is no activity.
         */
        public void onSignIn(Result result);
    }

    /**
     * With no active session this reports 196609 and calls nothing else; otherwise it clears the
     * active session, calls Twitter.logOut and reports 0.
     */
    private void signOut(SignOutListener signOutListener) {
        TwitterSession activeSession = (TwitterSession)Twitter.getSessionManager().getActiveSession();
        if (activeSession == null) {
            String message = "Twitter ActiveSession is null.";
            Result result = new Result(196609, message);
            signOutListener.onSignOut(result);
        }
        else {
            Twitter.getSessionManager().clearActiveSession();
            Twitter.logOut();

            Result result = new Result(0, "Success");
            signOutListener.onSignOut(result);
        }
    }

    /* Twitter에서 제공하는 자신의 프로필 정보를 요청 합니다. */
    public void requestMyProfile(final com.zalvovan.Twitter.RequestMyProfileListener listener) {

        // Fails with 196609 when there is no session; otherwise it verifies credentials with both
        // flags true and wraps the returned User together with the current player id in a
        // TwitterProfile.
        final TwitterSession activeSession = (TwitterSession)Twitter.getSessionManager().getActiveSession();
        if (activeSession == null) {
            String message = "Twitter ActiveSession is null.";
            Result result = new Result(196609, message);
            responseRequestMyProfile(listener, result, null);
        }
        else {
            ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Twitter.getApiClient(activeSession).getAccountService().verifyCredentials(true, true, new Callback<User>() {
                        @Override
                        public void failure(TwitterException e) {
                            Result result = new Result(65538, e.getMessage());
                            responseRequestMyProfile(listener, result, null);
                        }

                        @Override
                        public void success(com.twitter.sdk.android.core.Result<User> result) {
                            User user = result.data;
                            com.zalvovan.Twitter.TwitterProfile twitterProfile = new com.zalvovan.Twitter.TwitterProfile(user, Session.getInstance().getPlayerID());

                            Result nmResult = new Result(0, "Success");
                            responseRequestMyProfile(listener, nmResult, twitterProfile);
                        }
                    });
                }
            });
        }
    }

    /**
     * When an activity is current, the result is delivered on the UI thread through that activity;
     * with no activity the listener is called directly on the calling thread.
     */
    private void responseRequestMyProfile(final com.zalvovan.Twitter.RequestMyProfileListener listener, final Result result, final com.zalvovan.Twitter.TwitterProfile twitterProfile) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if(null == activity){
            listener.onReceived(result, twitterProfile);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, twitterProfile);
                }
            });
        }
    }

    private String getIoFabricApikey(Context context)
    {
        if(context == null){
            com.zalvovan.Log.e(TAG, "context is null");
            return null;
        }

        return Utils.getMetaDataString(context, IO_FACBRIC_APIKEY);
    }
    private String getConsumerKey(Context context)
    {
        if(context == null){
            com.zalvovan.Log.e(TAG, "context is null");
            return null;
        }

        return Utils.getMetaDataString(context, TWITTER_CONSUMER_KEY);
    }
    private String getConsumerSecret(Context context)
    {
        if(context == null){
            com.zalvovan.Log.e(TAG, "context is null");
            return null;
        }

        return Utils.getMetaDataString(context, TWITTER_CONSUMER_SECRET);
    }

    /**
     * The JVM initializes the holder class only on the first getInstance call, so the single
     * instance and its version log are created lazily and only once.
     */
    public static TwitterImpl getInstance() {
        return TwitterImpl.TwitterImplHolder.instance;
    }

    private static class TwitterImplHolder {
        final static TwitterImpl instance = new TwitterImpl();
    }
}
