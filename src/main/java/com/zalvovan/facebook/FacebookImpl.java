/*
 * Connects the app's session layer to Facebook login as one channel plug-in, reached through a
 * single lazily created instance. signIn either refreshes a cached access token or starts an
 * interactive login. In the login path it parks the caller in pendingListener, and loginCallback,
 * fed through callbackManager by onActivityResult, continues into requestIDsForBusiness. That
 * method resolves the channel ID, stores it with the token in ChannelDataManager, and hands the
 * listener to ChannelManager; every exit of that path clears pendingListener and unregisters the
 * login callback. setChannel links the stored token to an account on the gateway, requestProfiles
 * maps app-scoped IDs to player IDs, fetchDeferredAppLinkData reports deferred deep-link campaign
 * data, and several social calls only answer their listener with a fixed "deprecated at 1.1.0"
 * result.
 */
package com.zalvovan.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalvovan.Configuration;
import com.zalvovan.Facebook;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.UtilsDataManager;
import com.zalvovan.util.Utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IChannel implementation for the Facebook channel; the private constructor means the only
 * instance is the one built by SingletonHolder.
 */
public class FacebookImpl implements IChannel
{
	private static final String TAG = FacebookImpl.class.getName();

    /**
     * Caller waiting for an interactive login to finish. It is set just before
     * logInWithPermissions, and each reporting branch of loginCallback and requestIDsForBusiness
     * nulls it after use, so a finished login cannot report to it again.
     */
    private Session.ConnectToChannelListener pendingListener;
    /**
     * Created once in the constructor and kept for the plug-in's lifetime; activity results
     * forwarded to it reach loginCallback while that callback is registered.
     */
    private CallbackManager callbackManager;
    /**
     * These deep-link fields are written by the fetchDeferredAppLinkData handler and read by
     * sendDeepLinkCampaign. They are static because that sender is static, and each new fetch
     * overwrites them.
     */
    private static String campaignName;
    private static String adSetName;
    private static String adName;
    private static String deepLinkUrl;

	/**
	 * Holder-class idiom: the instance is created when SingletonHolder is first loaded, which
	 * happens on the first call here, under the JVM's class-initialization locking.
	 */
	public static FacebookImpl getInstance()
	{
        return SingletonHolder.instance;
	}

    @Override
    public void print()
    {
        // Probes for an SDK class by name so the plug-in can run in builds without the SDK; the
        // same probe guards autoSignIn, signIn, signOut and onActivityResult.
        if(!Utils.containsClass("com.facebook.AccessToken"))
        {
            Log.i(TAG, "Not found Facebook SDK");
            return;
        }
        android.util.Log.i(TAG, "Facebook SDK version " + FacebookSdk.getSdkVersion());
    }

	private FacebookImpl()
	{
        android.util.Log.i(TAG, "[Plug-in Version] Facebook : 4.8.0.1.2");
        // The manager must exist before signIn registers loginCallback with it and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
    }

	/**
	 * Silent sign-in that never opens a login screen. It fails with 196611 when the SDK is absent
	 * and 196609 when no token is cached. Otherwise it refreshes the token and reports either the
	 * refresh error or success, always with getName() as the channel.
	 */
	@Override
	public void autoSignIn(final Session.ChannelSignInListener listener)
	{
		Result nmResult = null;

        if (!Utils.containsClass("com.facebook.AccessToken")) {
            nmResult = new Result(196611, "Facebook SDK not found");
            Log.e(TAG, "Facebook SDK not found");
            if (listener != null) {
                listener.onChannelSignIn(nmResult, getName());
            }
            return;
        }

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			nmResult = new Result(196609, "AccessToken is null");

			if (listener != null) {
				listener.onChannelSignIn(nmResult, getName());
			}

			return;
		}

        // The refresh result arrives asynchronously, so the listener is called from this callback
        // after autoSignIn has returned.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Log.w(TAG, "OnTokenRefreshFailed : "+exception);
                FacebookLogger.w("[autoSignIn-refreshCurrentAccessTokenAsync] - " + exception.getMessage(), "FACEBOOK_TOKEN_REFRESH_WARNING", null);
                if (listener != null) { // fail...
                    // The error result carries the exception message under the "FACEBOOK_DOMAIN"
                    // domain, or an empty message when the exception is null.
                    Result nmResult = new Result("FACEBOOK_DOMAIN", 65537, (exception == null) ? "" : exception.getMessage());
                    listener.onChannelSignIn(nmResult, getName());
                }
            }

            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                String facebookChannelID = accessToken.getUserId();
                String facebookAccessToken = accessToken.getToken();
                Log.v(TAG, "facebookChannelID : " + facebookChannelID);
                Log.v(TAG, "accessToken : (hidden)");
                // Storing the user ID and token here is what later lets setChannel read the token
                // back through getChannelToken.
                Context context = ActivityManager.getInstance().getApplicationContext();
                ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                ChannelDataManager.setChannelToken(context, getName(), facebookAccessToken);
                if (listener != null) { // success
                    Result nmResult = new Result(0, "Success");
                    listener.onChannelSignIn(nmResult, getName());
                }
            }
        });
	}

	/**
	 * Interactive sign-in. With the SDK present and fully initialized, a cached token is refreshed
	 * and the flow goes straight to player lookup. Without a token, or if the refresh fails, a
	 * login screen is opened and its outcome reaches the listener through loginCallback.
	 */
	@Override
	@SuppressLint("RestrictedApi")
	public void signIn(final Session.ConnectToChannelListener listener) {
        // The && short-circuits, so the stored version is only compared and rewritten when an
        // activity exists. Because updateVersionIfChanged writes the new value, the report goes
        // out only on the first signIn after the stored version differs.
        if(ActivityManager.getInstance().getActivity() != null && updateVersionIfChanged(ActivityManager.getInstance().getApplicationContext())) {
            ZalvovanLog.sendNewVersion("Facebook", "4.8.0.1.2", ConfigurationImpl.getInstance().getGameCode());
        }

        Result result;

        if (!Utils.containsClass("com.facebook.AccessToken")) {
            result = new Result(196611, "Facebook SDK not found");
            Log.e(TAG, "Facebook SDK not found");

            listener.onConnect(result, new ArrayList<>());
            return;
        }

        // Unlike the other entry points, signIn also requires full SDK initialization and fails
        // with 196610 when it is not complete.
        if (FacebookSdk.isFullyInitialized() == false) {
            result = new Result(196610, "Facebook SDK is NOT initialized");
            Log.e(TAG, "Facebook SDK is NOT initialized");

            listener.onConnect(result, new ArrayList<>());
            return;
        }

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) { // no AccessToken --> login...
			// The callback is registered before login starts so the result delivered through
			// onActivityResult has a receiver. Every terminal branch of the login path unregisters
			// it again.
			LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

            // The listener goes into a field because loginCallback is one shared object and cannot
            // capture this call's listener.
            pendingListener = listener;

            // Facebook Plug-in 동작
            logInWithPermissions();

		} else { // exists AccessToken --> refresh
            // The refresh-failure branch repeats the no-token branch exactly: it logs a warning
            // and then falls back to an interactive login.
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    FacebookLogger.w("[signIn-refreshCurrentAccessTokenAsync] - " + exception.getMessage(), "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                    LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

                    pendingListener = listener;

                    // Facebook Plug-in 동작
                    logInWithPermissions();
                }

                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    String facebookChannelID = accessToken.getUserId();
                    String facebookAccessToken = accessToken.getToken();
                    Log.v(TAG, "facebookChannelID : " + facebookChannelID);
                    Log.v(TAG, "accessToken : (hidden)");
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                    ChannelDataManager.setChannelToken(context, getName(), facebookAccessToken);

                    // On a successful refresh no login screen is shown, and the listener is handed
                    // to ChannelManager's player lookup instead of being called here.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), facebookChannelID, listener);
                }
            });
		}
	}

	/**
	 * Clears the stored channel ID and token, logs out of the SDK, then reports success. When the
	 * SDK is absent it only reports 196611 and clears nothing.
	 */
	@Override
	public void signOut(Session.DisconnectFromChannelListener listener)
	{
        Result result;

        if (!Utils.containsClass("com.facebook.AccessToken")) {
            result = new Result(196611, "Facebook SDK not found");

            if (listener != null) {
                listener.onDisconnect(result);
            }
            return;
        }

		Context context = ActivityManager.getInstance().getApplicationContext();

		ChannelDataManager.setConnectedChannelID(context, getName(), null);
		ChannelDataManager.setChannelToken(context, getName(), null);
		LoginManager.getInstance().logOut();

		if(listener != null) {
			result = new Result(0, "Success");
			listener.onDisconnect(result);
		}
	}

	/**
	 * Links this channel to an account through the gateway. The accessToken argument is sent as
	 * the account token, while the Facebook token saved by sign-in is read from storage and sent
	 * in properties as channelAccessToken.
	 */
	@Override
	public void setChannel(String accessToken, String channelID, String channelKey, final Session.ConnectToChannelListener listener)
    {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String channelToken = ChannelDataManager.getChannelToken(context, getName());
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("channelAccessToken", channelToken);

        Function2<Result, JSONObject, Unit> resultCallback = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject responseData) {
                // Normalizes the network result before reporting. Any code other than 0 or 65538
                // passes through unchanged.
                switch(result.getCode())
                {
                    case 0:
                        try {
                            // With transport code 0 the body must contain errorCode; getInt throws
                            // when it is missing, which turns the result into 196613. For example,
                            // {"errorCode":5,"errorMessage":"x"} becomes 65538 with the message
                            // "...errorCode : 5, resultCode : 0, resultMessage : x".
                            int errorCode = responseData.getInt("errorCode");
                            if (errorCode != 0) {
                                String errMsg = responseData.getString("errorMessage");

                                String resultMessage = "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + result.getCode() + ", resultMessage : " + errMsg;
                                result = new Result(65538, resultMessage);
                            } else {
                                result = new Result(0, "Success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            result = new Result(196613, e.getMessage());
                            FacebookLogger.w("[setChannel] - " + result.toString(), "FACEBOOK_JSON_PARSING_WARNING", null);
                        }
                        break;
                    case 65538:
                        // optInt yields 0 when errorCode is absent, and in that case the original
                        // 65538 result is kept without server details.
                        int serverErrorCode = responseData.optInt("errorCode");
                        if (serverErrorCode != 0) {
                            String errMsg = responseData.optString("errorMessage");

                            String resultMessage = "Zalvovan Auth Server errorCode : " + serverErrorCode + ", resultCode : " + result.getCode() + ", resultMessage : " + errMsg;
                            result = new Result(65538, resultMessage);
                        }
                        break;
                }
                // Each invocation of the callback reports exactly once, always with an empty
                // channel list.
                listener.onConnect(result, new ArrayList<>());
                return null;
            }
        };

        // getCode returns "1", so 1 is the channel code sent.
        int channelCode = Integer.parseInt(getCode());
        String gamecode = Configuration.getGameCode();
        String devicekey = SessionImpl.getInstance().getDeviceKey();
        String deviceID = Utils.getAndroidID(context);
        com.zalvovan.auth.ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGateWayUrl(), gamecode, accessToken, devicekey
            , channelKey, channelCode, channelID, deviceID, properties, resultCallback);
	}


	/*
	 * Facebook Plug-in Methods
	 */
    private void logInWithPermissions()
    {
        // The current activity hosts the SDK login screen.
        Activity activity = ActivityManager.getInstance().getActivity();
        // A null configured list gives the defaults email and public_profile. Otherwise
        // public_profile is appended to the configured list object itself, so
        // Facebook.facebookPermissions keeps the addition. For example, ["user_friends"] becomes
        // ["user_friends","public_profile"].
        List<String> readPermissions = Facebook.facebookPermissions;

        if (readPermissions == null) {
            Log.v(TAG, "facebookPermissions is null");
            readPermissions = new ArrayList<String>();
            readPermissions.add("email");
            readPermissions.add("public_profile");
        } else {
            if (readPermissions.contains("public_profile") == false) {
                readPermissions.add("public_profile");
            }
            else {
                Log.v(TAG, "public_profile already included");
            }
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
    }

    /**
     * Detaches loginCallback from callbackManager. It is called at the end of every outcome of the
     * login path so the next signIn registers afresh.
     */
    private void unregisterLoginCallback()
    {
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    /**
     * Runs after a successful login. It asks the Graph API for /me/ids_for_business and uses the
     * entry whose app id matches the token's application ID as the channel ID, falling back to the
     * token's user ID. It stores the ID and token and passes pendingListener to player lookup. A
     * missing token, a null response, a missing "data" key or malformed JSON report a failure
     * instead.
     */
    private void requestIDsForBusiness()
    {
        GraphRequestBatch batch = new GraphRequestBatch();
        // The configured timeout is in seconds and the batch takes milliseconds, so for example 10
        // becomes 10000.
        batch.setTimeout(Configuration.getHttpTimeOutSec()*1000);

        // Declared final because the Graph callback reads it for the application ID, user ID and
        // token.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            Result nmResult = null;

            if (pendingListener != null) { // fail...
                nmResult = new Result(196609, "AccessToken is null");
                pendingListener.onConnect(nmResult, new ArrayList<>());
                pendingListener = null;
            }

            unregisterLoginCallback();
            return;
        }

        batch.add(new GraphRequest(accessToken, "/me/ids_for_business", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Log.d(TAG, "/me/ids_for_business callback " + response);
                // A null response or a response without a JSON body fails with 65538.
                if (response == null || response.getJSONObject() == null) {
                    Result nmResult = new Result(65538, "Facebook /me/ids_for_business's result is null");
                    FacebookLogger.e("[requestIDsForBusiness] - " + nmResult.toString(), "FACEBOOK_GRAPH_RESPONSE_ERROR", null);

                    if (pendingListener != null) { // fail...
                        pendingListener.onConnect(nmResult, new ArrayList<>());
                        pendingListener = null;
                    }

                    unregisterLoginCallback();
                    return;
                }

                JSONObject responseObject = response.getJSONObject();
                String applicationID = accessToken.getApplicationId();
                
                try {
                    if (responseObject.has("data")) {
                        JSONArray data = responseObject.getJSONArray("data");

                        JSONObject appScopedID = null;
                        // Entries are scanned in order and the first match wins. For example, with
                        // application ID "A" and data
                        // [{id:"x",app:{id:"B"}},{id:"y",app:{id:"A"}}], the channel ID becomes
                        // "y".
                        for (int i = 0; i < data.length(); ++i) {
                            appScopedID = data.getJSONObject(i);
                            // An entry without an app object or id makes getJSONObject or
                            // getString throw, and the whole lookup then ends in the catch with
                            // 196613.
                            if (applicationID.equals(appScopedID.getJSONObject("app").getString("id"))) {
                                /* Your application is set 'Business API'.
                                 * Get appScopedID.
                                 * Set and send login request.
                                 */
                                String facebookChannelID = appScopedID.getString("id");
                                String facebookAccessToken = accessToken.getToken();
                                Context context = ActivityManager.getInstance().getApplicationContext();

                                ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                                ChannelDataManager.setChannelToken(context, getName(), facebookAccessToken);

                                Log.d(TAG, "Facebook\nchannelID : " + facebookChannelID + "\nchannelToken : (hidden)");

                                if (pendingListener != null) { // success!!
                                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), facebookChannelID, pendingListener);
                                    pendingListener = null;
                                }

                                unregisterLoginCallback();
                                return;
                            }
                        }

                        // Reached when no entry matched, including an empty data array. It logs a
                        // setup error but still completes sign-in, using the token's user ID as
                        // the channel ID.
                        Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
                        Log.e(TAG, "//                                  ERROR                                   //");
                        Log.e(TAG, "// Your application is not set 'Business API'.                              //");
                        Log.e(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
                        Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");

                        String facebookChannelID = accessToken.getUserId();
                        String facebookAccessToken = accessToken.getToken();
                        Context context = ActivityManager.getInstance().getApplicationContext();

                        ChannelDataManager.setConnectedChannelID(context, getName(), facebookChannelID);
                        ChannelDataManager.setChannelToken(context, getName(), facebookAccessToken);

                        if (pendingListener != null) { // success...
                            ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), facebookChannelID, pendingListener);
                            pendingListener = null;
                        }

                        unregisterLoginCallback();
                    } else {
                        Result nmResult = new Result(65538, "Facebook error \"data\" is empty");
                        FacebookLogger.e("[requestIDsForBusiness] - " + nmResult.toString(), "FACEBOOK_GRAPH_RESPONSE_ERROR", null);

                        if (pendingListener != null) { // fail...
                            pendingListener.onConnect(nmResult, new ArrayList<>());
                            pendingListener = null;
                        }

                        unregisterLoginCallback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FacebookLogger.w("[requestIDsForBusiness] - " + e.getMessage(), "FACEBOOK_JSON_PARSING_WARNING", null);

                    if (pendingListener != null) { // fail...
                        Result nmResult = new Result(196613, "Fail to JSONException");
                        pendingListener.onConnect(nmResult, new ArrayList<>());
                        pendingListener = null;
                    }

                    unregisterLoginCallback();
                }
            }
        }));
        // Returns at once; every outcome above runs later in the Graph callback.
        batch.executeAsync();
    }

	/**
	 * Channel code as a string. setChannel parses it to an int and requestProfiles sends it
	 * unchanged.
	 */
	@Override
	public String getCode()
	{
		return "1";
	}

	@Override
	public String getName()
	{
		return "Facebook";
	}

	/**
	 * JSON field that requestProfiles reads each player's app-scoped ID from.
	 */
	@Override
	public String getIdKey()
	{
		return "facebookKey";
	}

    @Override
    public boolean checkConfiguration()
    {
        // Nothing is checked; this channel always reports its configuration as valid.
        return true;
    }

	@Override
	public boolean provideOption()
	{
		return true;
	}

	@Override
	public boolean provideCancelOption()
	{
		return true;
	}

	/**
	 * The host activity must forward its results here for loginCallback to fire. When the SDK is
	 * absent, callbackManager is not touched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (!Utils.containsClass("com.facebook.AccessToken")) {
            return;
        }

		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This and the other lifecycle hooks below, including initialize, take no action for this
	 * channel.
	 */
	@Override
	public void onPause()
	{

	}

	@Override
	public void initialize()
	{

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{

	}

	@Override
	public void onStop()
	{

	}

	@Override
	public void onDestroy()
	{

	}

    /**
     * Sends no request; the listener only receives 196611 "deprecated at 1.1.0". The other
     * postStatusUpdate overload and postPhoto behave the same way.
     */
    public void postStatusUpdate(String message, String title, String caption, String description, String link, String pictureURL, Facebook.PostStatusUpdateListener listener) {
        if(listener != null) {
            listener.onPost(new Result(196611, "deprecated at 1.1.0"));
        }
    }

    public void postStatusUpdate(String message, String title, String caption, String description, String link, Map<String, String> params, Facebook.PostStatusUpdateListener listener) {
        if(listener != null) {
            listener.onPost(new Result(196611, "deprecated at 1.1.0"));
        }
    }

	public void postPhoto(String message, Bitmap image, Facebook.PostPhotoListener listener)
	{
        if(listener != null) {
            listener.onPost(new Result(196611, "deprecated at 1.1.0"));
        }
    }

	/**
	 * Maps Facebook app-scoped IDs to player IDs through the auth server. The game token (196609),
	 * the ID list (196610) and authUrl (65538) are checked in that order before any network call,
	 * and each failure answers with an empty map.
	 */
	public void requestProfiles(List<String> channelIDList, final Facebook.RequestProfilesListener listener)
	{
        SessionImpl session = SessionImpl.getInstance();
        String gameToken = session.getGameToken();
        if(TextUtils.isEmpty(gameToken)) {
            if(listener != null) {
                Result nmResult = new Result(196609, "gameToken is null or empty");
                listener.onReceived(nmResult, new HashMap<String, String>());
            }
            return;
        }

		if(channelIDList == null || channelIDList.size() <= 0) {
            if (listener != null) {
                Result nmResult = new Result(196610, "channelIDList is null or empty");
                listener.onReceived(nmResult, new HashMap<String, String>());
            }
            return;
        }

        String authUrl = session.getUrl("authUrl");
        if(TextUtils.isEmpty(authUrl)) {
            if(listener != null) {
                Result nmResult = new Result(65538, "authUrl is null or empty");
                listener.onReceived(nmResult, new HashMap<String, String>());
            }
            return;
        }

        String playerID = session.getPlayerID();
        String channelCode = getCode(); // channelCode..
        String gameCode = Configuration.getGameCode();

        ChannelNetwork.profiles(authUrl, playerID, channelCode, gameCode, channelIDList, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if(result.isSuccess()) {
                    JSONArray data;

                    try {
                        JSONObject object = new JSONObject(response);
                        int resultCode = object.getInt("resultCode");
                        // Only a body resultCode of 200 counts as success; any other value, such
                        // as 404, is reported as 65538 with the text "Result code : 404".
                        if (200 != resultCode) {
                            if(listener != null) {
                                Result nmResult = new Result(65538, "Result code : " + resultCode);
                                listener.onReceived(nmResult, new HashMap<String, String>());
                            }
                            return;
                        }

                        // A missing resultData or players array, or an unparsable body, ends in
                        // the catch below with 196613 "No players data".
                        JSONObject resultData = object.getJSONObject("resultData");
                        data = resultData.getJSONArray("players");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FacebookLogger.w("[requestProfiles] - " + e.getMessage(), "FACEBOOK_JSON_PARSING_WARNING", null);

                        if(listener != null) {
                            Result nmResult = new Result(196613, "No players data");
                            listener.onReceived(nmResult, new HashMap<String, String>());
                        }
                        return;
                    }

                    Map<String, String> appScopedPlayerIDs = new HashMap<String, String>();
                    // Entries that are not objects or lack playerId or the facebookKey field are
                    // skipped. The map is keyed by app-scoped ID, so a duplicate keeps the last
                    // player. For example, [{playerId:"p1",facebookKey:"f1"},{playerId:"p2"}]
                    // gives {f1=p1}.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.optJSONObject(i);
                        if (object == null) {
                            continue;
                        }

                        // With a null fallback, optString returns null for a missing key, which
                        // TextUtils.isEmpty treats as empty.
                        String playerID = object.optString("playerId", null);
                        String channelAppScopedID = object.optString(getIdKey(), null);
                        if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(channelAppScopedID)) {
                            continue;
                        }

                        appScopedPlayerIDs.put(channelAppScopedID, playerID);
                    }

                    Result nmResult = new Result(0, "Success");
                    if(listener != null) {
                        listener.onReceived(nmResult, appScopedPlayerIDs);
                    }
                } else {
                    // A failed transport result is handed to the listener unchanged, with an empty
                    // map.
                    if(listener != null) {
                        listener.onReceived(result, new HashMap<String, String>());
                    }
                }
            }
        });
    }

	/**
	 * This method and the following profile and invite methods send no request. Each only answers
	 * 196611 "deprecated at 1.1.0", with an empty payload where the listener expects one.
	 */
	public void requestFBFriends(Facebook.RequestFriendsListener listener)
	{
        if(listener != null) {
            listener.onReceived(new Result(196611, "deprecated at 1.1.0"), new ArrayList<>());
        }
    }

	public void requestMyProfile(Facebook.RequestMyProfileListener listener)
	{
        if(listener != null) {
            listener.onReceived(new Result(196611, "deprecated at 1.1.0"), new Facebook.FacebookProfile());
        }
    }

    public void inviteFriends(String message, String filters, Facebook.InviteFriendsListener listener) {
        if(listener != null) {
            listener.onInvite(new Result(196611, "deprecated at 1.1.0"), new ArrayList<>());
        }
    }

    public void requestInviters(Facebook.RequestInvitersListener listener) {
        if(listener != null) {
            listener.onReceived(new Result(196611, "deprecated at 1.1.0"), new ArrayList<>());
        }
    }

    public void deleteInviters(List<String> channelIDList, Facebook.DeleteInvitersListener listener) {
        if(listener != null) {
            listener.onDelete(new Result(196611, "deprecated at 1.1.0"));
        }
    }

    /**
     * Asks the SDK for deferred app-link data for this install. When data with a target URI
     * arrives, it records the URL and campaign query parameters in the static fields and sends
     * them. It returns silently when there is no context, no data or no target URI.
     */
    public void fetchDeferredAppLinkData() {
        final Context applicationContext = ActivityManager.getInstance().getApplicationContext();

        if (applicationContext == null) {
            Log.e(TAG, "context is null");
            return;
        }

        AppLinkData.fetchDeferredAppLinkData(applicationContext,
        new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if (appLinkData == null) {
                    return;
                }

                Uri deepLink = appLinkData.getTargetUri();
                if(deepLink == null)
                {
                    return;
                }

                // The URL is stored before the parameters are parsed, so it is set even if parsing
                // fails.
                deepLinkUrl = deepLink.toString();

                try {
                    // Android's Uri.getQueryParameter throws on a non-hierarchical URI. The catch
                    // lets the log still be sent, with the campaign fields left at whatever they
                    // held before. A missing parameter yields null.
                    campaignName = deepLink.getQueryParameter("campaignName");
                    adSetName = deepLink.getQueryParameter("adSetName");
                    adName = deepLink.getQueryParameter("adName");
                } catch (UnsupportedOperationException e){
                    e.printStackTrace();
                }

                sendDeepLinkCampaign(applicationContext);
            }
        });
    }

    /**
     * Builds the deep-link log from the static fields and sends it. Null campaign values are put
     * into the map as they are.
     */
    private static void sendDeepLinkCampaign(Context applicationContext){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Campaign_Name", campaignName);
        params.put("ADSet_Name", adSetName);
        params.put("AD_Name", adName);
        params.put("match_type", "DeepLink");
        params.put("app_version", Utils.getAppVersion(applicationContext));
        params.put("app_name", applicationContext.getPackageName());
        params.put("DeepLink", deepLinkUrl);
        params.put("src_sdk", "Facebook");

        // The stored limit-ad-tracking setting is sent as 1 when enabled and 0 otherwise.
        if(UtilsDataManager.getIsLimitAdTrackingEnabled(applicationContext)){
            params.put("google_ad_tracking", 1);
        } else {
            params.put("google_ad_tracking", 0);
        }

        ZalvovanLog.sendFacebookDeepLinkLog(params);
    }

    /**
     * Shared handler for the interactive login, registered in signIn. Cancel reports 131073 and
     * error reports 65538 under "FACEBOOK_DOMAIN". Both clear pendingListener and unregister this
     * callback.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>()
    {
        @Override
        public void onSuccess(LoginResult loginResult)
        {
            Log.v(TAG, "onSuccess : "+loginResult);

            // Success is not reported here; pendingListener waits until the Graph lookup resolves
            // the channel ID.
            requestIDsForBusiness();
        }

        @Override
        public void onCancel()
        {
            Log.v(TAG, "onCancel");

            if (pendingListener != null) { // cancelled...
                Result nmResult = new Result(131073, "onCancel");
                pendingListener.onConnect(nmResult, new ArrayList<>());
                pendingListener = null;
            }

            unregisterLoginCallback();
        }

        @Override
        public void onError(FacebookException exception)
        {
            Log.w(TAG, "onError : "+exception);
            Result nmResult = new Result("FACEBOOK_DOMAIN", 65538, exception.getMessage());
            FacebookLogger.e("[signIn] - " + nmResult.toString(), "FACEBOOK_LOGIN_ERROR", null);

            if (pendingListener != null) { // fail...
                pendingListener.onConnect(nmResult, new ArrayList<>());
                pendingListener = null;
            }

            unregisterLoginCallback();
        }
    };

    /**
     * Package-private version check with a side effect. When the stored version differs from the
     * current plug-in version, it writes the current one and returns true, so consecutive calls
     * return true and then false.
     */
    boolean updateVersionIfChanged(Context context) {
        String currentVersion = FacebookDataManager.getVersion(context);
        if(!currentVersion.equals("4.8.0.1.2")) {
            FacebookDataManager.setVersion(context, "4.8.0.1.2");
            return true;
        }
        return false;
    }

	private static class SingletonHolder
	{
		static final FacebookImpl instance = new FacebookImpl();
	}
}
