/*
 * Implements one sign-in channel as a lazily created singleton. A user is signed in either by
 * exchanging a stored persistent token with the sign-in server or by opening LoginActivity and
 * waiting for onActivityResult. In both cases an access call to the profile URL confirms the
 * session before the channel ID and public token are reported. Signing in stores the channel ID
 * and token through ChannelDataManager, and setChannel, the request cookie and the profile and
 * friend requests read them back from there. Profile and friend requests first fetch an AES key
 * and IV into the shared option field, then decrypt server responses with it. Friend lists are
 * checked against the auth server to split buddies who play the game from those who don't.
 */
package com.zalvovan.everynetmarble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.EveryZalvovan;
import com.zalvovan.LoginActivity;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.CipherOption;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.SimpleCrypto;
import com.zalvovan.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EveryZalvovanImpl implements IChannel {

	private static final String TAG = EveryZalvovanImpl.class.getName();
	private static final String PACKAGE_NAME = "com.zalvovan.EveryZalvovan";
	/**
	 * Logged by the constructor and compared by isNewVersion against the stored version. A changed
	 * value triggers one new-version log on the next sign-in.
	 */
	private static final String VERSION = "1.1.0.4000";
	/**
	 * Transformation passed to CipherOption together with the key and IV that getCipherOption
	 * fetches.
	 */
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

	/**
	 * Links startActivityForResult in signIn to onActivityResult, which ignores any other request
	 * code.
	 */
	private final int REQUEST_CODE_EVERYNETMARBLE_LOGIN = 40724;
	/**
	 * Null until getCipherOption gets a non-empty key and IV. Once set, every later profile and
	 * friend request reuses it, and nothing in this class clears it.
	 */
	private CipherOption option;
	/**
	 * Holds the caller's callback while LoginActivity is open. onActivityResult answers it and
	 * sets it back to null on cancel or on an unexpected result code.
	 */
	private SignInCallback signInCallback;

	/**
	 * Reports only whether a non-empty key and IV were stored into option.
	 */
	private interface GetCipherOptionListener {
		void onGetCipherOption(boolean success);
	}

	private EveryZalvovanImpl() {
		Log.i(TAG, "[Plug-in Version] EveryZalvovan : " + VERSION);
	}

	/**
	 * Holder idiom: the JVM initializes this nested class on the first getInstance call, so the
	 * single instance is built lazily, and class initialization keeps that creation thread-safe.
	 */
	private static class EveryZalvovanImplHolder {
		static final EveryZalvovanImpl instance = new EveryZalvovanImpl();
	}

	public static EveryZalvovanImpl getInstance() {
		return EveryZalvovanImplHolder.instance;
	}

	@Override
	public String getName() {
		return "EveryZalvovan";
	}

	@Override
	public String getCode() {
		// Sent as the channel code in setChannel and requestProfiles.
		return "0";
	}

	@Override
	public String getIdKey() {
		// Key under which the auth server's player objects carry the EveryZalvovan ID;
		// requestProfiles reads it.
		return "emailIdKey";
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
		return true;
	}

	@Override
	public void print() {

	}

	@Override
	public void initialize() {

	}

	@Override
	public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
		final Activity activity = ActivityManager.getInstance().getActivity();
		// The new-version log is sent only when an activity is available.
		if (activity != null) {
			// isNewVersion also stores the current version, so the log goes out once per version
			// change, not on every sign-in.
			if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
				String channelName = getName();
				String channelVersion = VERSION;
				String gameCode = ConfigurationImpl.getInstance().getGameCode();
				EveryZalvovanLog.sendNewVersion(channelName, channelVersion, gameCode);
			}
		}

		// On success, stores the channel ID and token, then has ChannelManager look up players
		// linked to that channel ID, which answers the listener. On failure the listener gets the
		// failure with an empty player list.
		SignInCallback callback = new SignInCallback() {

			@Override
			public void onSignIn(Result result, String cn, String emaToken) {
				if (true == result.isSuccess()) {
					ChannelDataManager.setConnectedChannelID(activity, getName(), cn);
					ChannelDataManager.setChannelToken(activity, getName(), emaToken);
					ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), cn, connectToChannelListener);
				}
				else {
					connectToChannelListener.onConnect(result, new ArrayList<>());
				}
			}
		};
		signIn(activity, callback);
	}

	@Override
	public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity != null) {
			if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
				String channelName = getName();
				String channelVersion = VERSION;
				String gameCode = ConfigurationImpl.getInstance().getGameCode();
				EveryZalvovanLog.sendNewVersion(channelName, channelVersion, gameCode);
			}
		}

		// Unlike signIn, the listener is called on both success and failure with the channel name,
		// and no player lookup is made.
		SignInCallback callback = new SignInCallback() {

			@Override
			public void onSignIn(Result result, String cn, String emaToken) {
				if (true == result.isSuccess()) {
					com.zalvovan.Log.d(TAG, "EveryZalvovan, autoSignIn is succeed.");
					ChannelDataManager.setConnectedChannelID(activity, getName(), cn);
					ChannelDataManager.setChannelToken(activity, getName(), emaToken);
				}
				else {
					com.zalvovan.Log.d(TAG, "EveryZalvovan, auto signIn is failed.");
				}
				channelSignInListener.onChannelSignIn(result, getName());
			}
		};
		// This overload never opens the login screen. With no stored persistent token it fails at
		// once.
		autoSignIn(activity, callback);
	}

	@Override
	public void signOut(Session.DisconnectFromChannelListener listener) {
		final Activity activity = ActivityManager.getInstance().getActivity();
		Utils.clearEveryZalvovanCookies(activity);
		ChannelDataManager.setConnectedChannelID(activity, getName(), null);
		ChannelDataManager.setChannelToken(activity, getName(), null);
		EveryZalvovanDataManager.setPersistentToken(activity, null);
		com.zalvovan.Log.d(TAG, "everyZalvovan logout success");

		if(listener != null) {
			Result result = new Result(0, "Success");
			listener.onDisconnect(result);
		}
	}

	@Override
	public void setChannel(String channelID, String targetPlayerID, String gameToken,
			Session.ConnectToChannelListener connectToChannelListener) {
		final Context context = ActivityManager.getInstance().getApplicationContext();
		// Token stored by an earlier sign-in, sent as channelAccessToken.
		String channelAccessToken = ChannelDataManager.getChannelToken(context, getName());
		Map<String, String> additionalParams = new HashMap<>();
		additionalParams.put("channelAccessToken", channelAccessToken);

		final Session.ConnectToChannelListener nmConnectToChannelListener = connectToChannelListener;

		// A transport failure reaches the listener unchanged. Otherwise the body decides. A
		// resultCode of 200 gives code 0. Any other resultCode gives 65538 with the server's three
		// fields in the message. Unparseable JSON or a missing field gives 196613. The listener
		// always gets an empty list.
		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String data) {
				if (result.isSuccess()) {
					try {
						JSONObject responseJSONObject = new JSONObject(data);
						// getInt and getString throw when a field is missing, so all three fields
						// must be present even when resultCode is 200.
						int resultCode = responseJSONObject.getInt("resultCode");
						String resultMessage = responseJSONObject.getString("resultMessage");
						int errorCode = responseJSONObject.getInt("errorCode");
						if (200 == resultCode) {
							result = new Result(0, "Success");
						} else {
							String errorMessage = "Zalvovan Auth Server errorCode : " + errorCode
									+ ", resultCode : " + resultCode + ", resultMessage : " + resultMessage;
							result = new Result(65538, errorMessage);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = new Result(196613, e.getMessage());
					}
				}
				nmConnectToChannelListener.onConnect(result, new ArrayList<>());
			}
		};

		String url = SessionImpl.getInstance().getUrl("authUrl");
		String gameCode = Configuration.getGameCode();
		// Two device identifiers are sent: the session's device key as muid and the Android ID as
		// deviceKey.
		String muid = SessionImpl.getInstance().getDeviceKey();
		String deviceKey = Utils.getAndroidID(context);
		ChannelNetwork.setChannel(additionalParams, url, getCode(), gameToken, gameCode, channelID,
				muid, targetPlayerID, deviceKey, httpAsyncTaskListener);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		com.zalvovan.Log.i(TAG, "[onActivityResult] requestCode: " + requestCode + " resultCode: " + resultCode);
		// Results for other request codes are only logged.
		if (requestCode == REQUEST_CODE_EVERYNETMARBLE_LOGIN) {
			if (resultCode == Activity.RESULT_CANCELED) {
				if (signInCallback != null) {
					Result result = new Result(131073, "User canceled EveryZalvovan logIn");
					signInCallback.onSignIn(result, null, null);
					signInCallback = null;
				}
			} else if (Activity.RESULT_OK == resultCode) {
				Context context = ActivityManager.getInstance().getApplicationContext();
				String channelID = ChannelDataManager.getConnectedChannelID(context, getName());
				String channelToken = ChannelDataManager.getChannelToken(context, getName());
				accessToServer(signInCallback, channelID, channelToken);
			} else {
				if (signInCallback != null) {
					Result result = new Result(65537, "UnKnown");
					signInCallback.onSignIn(result, null, null);
					signInCallback = null;
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	/**
	 * Returns true and stores VERSION when the stored version differs from VERSION. For example, a
	 * stored older version string gives true, is replaced by VERSION, and the next call returns
	 * false.
	 */
	boolean isNewVersion(Context context) {
		boolean newVersion = false;
		String version = EveryZalvovanDataManager.getVersion(context);
		if (!version.equals(VERSION)) {
			newVersion = true;
			EveryZalvovanDataManager.setVersion(context, VERSION);
		}
		return newVersion;
	}

	/**
	 * Requests the "security" constants, version "1.0.0", for the game and zone. option is written
	 * only on success with both "key" and "iv" non-empty; every other case reports false and
	 * leaves option as it was.
	 */
	private void getCipherOption(Context context, String gameCode, String zoneCode, final GetCipherOptionListener listener) {
		SessionNetwork.GetGMC2Listener getGMC2Listner = new SessionNetwork.GetGMC2Listener()
		{

			public void onGetGMC2(Result result, Map<String, String> consts)
			{
				if (result.isSuccess()) {
					String sKey = consts.get("key");
					String iv = consts.get("iv");

					if (TextUtils.isEmpty(sKey) || TextUtils.isEmpty(iv)) {
						listener.onGetCipherOption(false);
					} else {
						option = new CipherOption(CIPHER_ALGORITHM, sKey, iv);
						listener.onGetCipherOption(true);
					}
				} else {
					listener.onGetCipherOption(false);
				}
			}
		};
		SessionNetwork.getGMC2(context, "security", "1.0.0", gameCode, zoneCode, getGMC2Listner,
				true);
	}

	/**
	 * Reports a failure to the callback when no persistent token is stored; signIn checks for the
	 * token first and goes straight to the login screen instead.
	 */
	private void autoSignIn(final Activity activity, final SignInCallback callback) {
		com.zalvovan.Log.d(TAG, "Try everyZalvovan auto signIn");
		String persistentToken = EveryZalvovanDataManager.getPersistentToken(activity.getApplicationContext());
		if (TextUtils.isEmpty(persistentToken)) {
			com.zalvovan.Log.d(TAG, "EveryZalvovan persistentToken is null");
			if (callback != null) {
				Result result = new Result(196609, "EveryZalvovan persistentToken is null");
				callback.onSignIn(result, null, null);
			}
		} else {
			String callbackUrl = SessionImpl.getInstance().getUrl("applicationSignUrl");
			String gameCode = Configuration.getGameCode();
			// Default locale in Locale.toString form, such as "en_US".
			String language = Locale.getDefault().toString();

			// A non-zero errorCode deletes the stored persistent token, so a later signIn falls
			// back to LoginActivity. A zero errorCode stores the returned persistent token and
			// public token, writes the cookies, and then confirms through accessToServer.
			HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {

				@Override
				public void onReceive(Result result, String data) {
					if (result.isSuccess()) {
						try {
							JSONObject jsonObject = new JSONObject(data);

							JSONObject responseObject = jsonObject.getJSONObject("response");
							int errorCode = responseObject.getInt("errorCode");
							String errorMessage = responseObject.getString("errorMessage");
							// Failure is reported as 65538 with only the error code in the
							// description; the server's message goes to the log.
							if (errorCode != 0) {
								com.zalvovan.Log.d(TAG, "applicationSignIn errorCode : " + errorCode + ", errorMessage : " + errorMessage
										+ "\napplicationSignIn fail. delete persistentToken");
								EveryZalvovanDataManager.setPersistentToken(activity.getApplicationContext(), null);
								if (callback != null) {
									String errorDescription = "errorCode:" + errorCode;
									result = new Result(65538, errorDescription);
									callback.onSignIn(result, null, null);
								}
							} else {
								JSONObject cookieObject = responseObject.getJSONObject("cookies");
								String emaToken = cookieObject.getString("PublicToken");
								String secureToken = "";
								// SecureToken is optional. When present its "$" field is used;
								// otherwise the cookie gets an empty string.
								JSONObject secureTokenObject = cookieObject.optJSONObject("SecureToken");
								if (secureTokenObject != null) {
									secureToken = secureTokenObject.optString("$");
								}


								JSONObject clientObject = responseObject.getJSONObject("clients");
								String cn = clientObject.getString("cn");
								String displayCn = clientObject.getString("DisplayCn");
								// getBoolean and getString throw when these client fields are
								// missing, which leads to the 196613 result below.
								boolean mobileVerification = clientObject.getBoolean("MobileVerification");
								String persistentToken = clientObject.getString("PersistentSignToken");
								// Replaces the stored persistent token with the one just returned
								// before the cookies are written.
								EveryZalvovanDataManager.setPersistentToken(activity.getApplicationContext(), persistentToken);
								ChannelDataManager.setChannelToken(activity.getApplicationContext(), getName(), emaToken);

								Map<String, String> cookies = new HashMap<>();
								cookies.put("PublicToken", emaToken);
								cookies.put("PersistentSignToken", persistentToken);
								cookies.put("cn", cn);
								cookies.put("DisplayCn", displayCn);
								cookies.put("MobileVerification", String.valueOf(mobileVerification));
								cookies.put("SecureToken", secureToken);
								CookieHelper.setZalvovanCookies(activity.getApplicationContext(), cookies);
								com.zalvovan.Log.d(TAG, "EveryZalvovan auto signIn success");
								// The callback's result is the result of this access call, not of
								// the sign-in request.
								accessToServer(callback, cn, emaToken);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(callback != null) {
								result = new Result(196613, e.getMessage());
								callback.onSignIn(result, null, null);
							}
						}
					} else {
						// A transport failure is passed to the callback unchanged.
						callback.onSignIn(result, null, null);
					}
				}
			};

			EveryZalvovanNetwork.applicationSignIn(callbackUrl, gameCode, language, persistentToken, httpAsyncTaskListener);
		}
	}

	/**
	 * With no stored token, saves the callback in signInCallback and opens LoginActivity; the
	 * answer then comes through onActivityResult.
	 */
	private void signIn(final Activity activity, final SignInCallback callback) {
		String persistentToken = EveryZalvovanDataManager.getPersistentToken(activity.getApplicationContext());
		if (TextUtils.isEmpty(persistentToken)) {
			signInCallback = callback;
			Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
			activity.startActivityForResult(intent, REQUEST_CODE_EVERYNETMARBLE_LOGIN);
		} else {
			// Try the stored persistent token first; fall back to the login screen on failure.
			autoSignIn(activity, new SignInCallback() {

				@Override
				public void onSignIn(Result result, String cn, String emaToken) {
					if (result.isSuccess()) {
						// A successful autoSignIn has already made one access call; this makes a
						// second one before answering the callback.
						accessToServer(callback, cn, emaToken);
					} else {
						// The callback must be stored before the activity starts so that
						// onActivityResult can answer it.
						signInCallback = callback;
						Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
						activity.startActivityForResult(intent, REQUEST_CODE_EVERYNETMARBLE_LOGIN);
					}
				}
			});
		}
	}

	/**
	 * A null listener drops the result with a warning. Without an activity the listener runs on
	 * the calling thread; otherwise it is posted to the UI thread.
	 */
	private void responseRequestMyProfile(final EveryZalvovan.RequestMyProfileListener listener, final Result result, final EveryZalvovan.EveryZalvovanProfile profile) {
		if (listener == null) {
			com.zalvovan.Log.w(TAG, "listener is null");
			return;
		}
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			listener.onReceived(result, profile);
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onReceived(result, profile);
			}
		});
	}

	/**
	 * Same delivery rules as responseRequestMyProfile. Lists are passed as given, and every caller
	 * in this class passes non-null lists.
	 */
	private void responseRequestFriends(final EveryZalvovan.RequestFriendsListener listener, final Result result, final List<EveryZalvovan.EveryZalvovanProfile> appBuddyList, final List<EveryZalvovan.EveryZalvovanProfile> buddyList) {
		if (listener == null) {
			com.zalvovan.Log.w(TAG, "listener is null");
			return;
		}
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			listener.onReceived(result, appBuddyList, buddyList);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onReceived(result, appBuddyList, buddyList);
				}
			});
		}
	}

	/**
	 * The first request, or any request after a failed key fetch, calls getCipherOption first. A
	 * failed fetch reports 65538 with an empty profile object, while the not-signed-in case below
	 * gives a null profile.
	 */
	public void requestMyProfile(Context context, final EveryZalvovan.RequestMyProfileListener requestMyProfileListener) {
		String cn = ChannelManager.getInstance().getChannelID(getName());
		// An empty or missing channel ID means there is no EveryZalvovan sign-in; the request
		// fails with a null profile instead of going to the network.
		if (cn == null || cn.length() == 0) {
			com.zalvovan.Log.i(TAG, "EveryZalvovan is not logined");
			Result result = new Result(196609, "EveryZalvovan is not logined");
			responseRequestMyProfile(requestMyProfileListener, result, null);
			return;
		}

		// The profile request runs only after option is set, because requestGetProfile decrypts
		// with it.
		if (option == null) {
			getCipherOption(context, Configuration.getGameCode(), Configuration.getZone(), new GetCipherOptionListener() {
				@Override
				public void onGetCipherOption(boolean success) {
					if (true == success) {
						requestGetProfile(requestMyProfileListener);
					} else {
						Result result = new Result(65538, "Fail to get security values.");
						responseRequestMyProfile(requestMyProfileListener, result, new EveryZalvovan.EveryZalvovanProfile());
					}
				}
			});
		} else {
			requestGetProfile(requestMyProfileListener);
		}
	}

	/**
	 * Mirrors requestMyProfile. Every error case here reports two empty lists, never null.
	 */
	public void requestFriends(Context context, final EveryZalvovan.RequestFriendsListener requestFriendsListener) {
		String cn = ChannelManager.getInstance().getChannelID(getName());
		if (cn == null || cn.length() == 0) {
			com.zalvovan.Log.i(TAG, "EveryZalvovan is not logined");
			Result result = new Result(196609, "EveryZalvovan is not logined");
			responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
			return;
		}

		// A failed key fetch reports 65538, and no buddy list request is sent.
		if (option == null) {
			getCipherOption(context, Configuration.getGameCode(), Configuration.getZone(), new GetCipherOptionListener() {
				@Override
				public void onGetCipherOption(boolean success) {
					if (true == success) {
						requestGetBuddyList(requestFriendsListener);
					} else {
						Result result = new Result(65538, "Fail to get security values.");
						responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
					}
				}
			});
		} else {
			requestGetBuddyList(requestFriendsListener);
		}
	}

	/**
	 * Ignores the response body. The callback gets the access call's result with userKey and
	 * accessToken unchanged, even when the call failed, so callers must check isSuccess.
	 */
	private void accessToServer(final SignInCallback callback, final String userKey, final String accessToken) {
		String profileUrl = SessionImpl.getInstance().getUrl("profileUrl");
		// The cookie is built from the token stored in ChannelDataManager, not from accessToken.
		// autoSignIn stores the token before calling this, so the two match there.
		List<String> cookie = getRequestCookie();
		EveryZalvovanNetwork.access(profileUrl, cookie, Configuration.getGameCode(), new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(callback != null) {
					callback.onSignIn(result, userKey, accessToken);
				}
			}
		});
	}

	/**
	 * Decrypts the response with option, parses the "profiles" array, keeps only the first
	 * profile, and gives it the session's current player ID.
	 */
	private void requestGetProfile(final EveryZalvovan.RequestMyProfileListener requestMyProfileListener) {
		String profileUrl = SessionImpl.getInstance().getUrl("profileUrl");

		List<String> cookie = getRequestCookie();
		String cn = ChannelManager.getInstance().getChannelID(getName());
		EveryZalvovanNetwork.getProfiles(profileUrl, option, cookie, cn, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (true == result.isSuccess()) {
					String responseData;
					try {
						responseData = SimpleCrypto.decrypt(response, option);
					} catch (Exception e) {
						e.printStackTrace();
						Result ret = new Result(65538, "Fail to decrypt: " + response);
						responseRequestMyProfile(requestMyProfileListener, ret, new EveryZalvovan.EveryZalvovanProfile());
						return;
					}

					// loadJson returns null for text that isn't JSON or has no "profiles" array.
					// An empty array is also treated as a parse failure here.
					List<EveryZalvovan.EveryZalvovanProfile> profileList = loadJson(responseData, "profiles");
					if (profileList == null || profileList.size() == 0) {
						Result ret = new Result(65538, "Fail to parse profile: " + responseData);
						responseRequestMyProfile(requestMyProfileListener, ret, new EveryZalvovan.EveryZalvovanProfile());
					} else {
						EveryZalvovan.EveryZalvovanProfile profile = profileList.get(0);
						Session session = Session.getInstance();
						profile.setPlayerID(session.getPlayerID());
						// On success the original network result is passed through with the
						// profile.
						responseRequestMyProfile(requestMyProfileListener, result, profile);
					}
				} else {
					responseRequestMyProfile(requestMyProfileListener, result, new EveryZalvovan.EveryZalvovanProfile());
				}
			}
		});
	}

	/**
	 * Builds a one-entry list "PublicToken=<token>; " from the stored channel token. With no
	 * stored token the entry reads "PublicToken=null; ".
	 */
	private List<String> getRequestCookie() {
		List<String> cookie = new ArrayList<>();
		Context context = ActivityManager.getInstance().getApplicationContext();
		String emaToken = ChannelDataManager.getChannelToken(context, getName());
		String publicToken = "PublicToken=" + emaToken + "; ";
		cookie.add(publicToken);
		return cookie;
	}

	/**
	 * Returns null when the data isn't a JSON object or the key doesn't hold an array. Array
	 * entries that are not objects are skipped; for example, [{...}, 5] yields one profile, and an
	 * array of only non-objects yields an empty list.
	 */
	private List<EveryZalvovan.EveryZalvovanProfile> loadJson(String data, String profileKey) {
		List<EveryZalvovan.EveryZalvovanProfile> pList = null;

		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		pList = new ArrayList<>();

		JSONArray profileArray = json.optJSONArray(profileKey);
		if (profileArray == null) {
			// Drops the empty list created above, so callers can tell a missing key (null) from an
			// empty array (empty list).
			pList = null;
		} else {
			for (int i = 0; i < profileArray.length(); i++) {
				JSONObject profileJson = profileArray.optJSONObject(i);

				if (profileJson != null) {
					EveryZalvovan.EveryZalvovanProfile profile = new EveryZalvovan.EveryZalvovanProfile(profileJson);
					pList.add(profile);
				}
			}
		}

		return pList;
	}

	/**
	 * Decrypts the response, parses "buddies", and passes the distinct buddy IDs to
	 * requestProfiles for matching against players.
	 */
	private void requestGetBuddyList(final EveryZalvovan.RequestFriendsListener requestFriendsListener) {
		String communityUrl = SessionImpl.getInstance().getUrl("communityUrl");

		List<String> cookie = getRequestCookie();
		EveryZalvovanNetwork.getBuddyList(communityUrl, cookie, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (true == result.isSuccess()) {
					String responseData;
					try {
						responseData = SimpleCrypto.decrypt(response, option);
					} catch (Exception e) {
						e.printStackTrace();
						Result ret = new Result(65538, "Fail to decrypt: " + response);
						responseRequestFriends(requestFriendsListener, ret, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
						return;
					}

					List<EveryZalvovan.EveryZalvovanProfile> profileList = loadJson(responseData, "buddies");
					if (profileList == null) {
						Result ret = new Result(65538, "Fail to parse profile list: " + responseData);
						responseRequestFriends(requestFriendsListener, ret, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
					} else if (profileList.size() == 0) {
						Result ret = new Result(0, "Success");
						List<EveryZalvovan.EveryZalvovanProfile> budyList = new ArrayList<>();
						List<EveryZalvovan.EveryZalvovanProfile> everyNetmmarbleProfileList = new ArrayList<>();
						responseRequestFriends(requestFriendsListener, ret, budyList, everyNetmmarbleProfileList);
					} else {
						// The map is keyed by EveryZalvovan ID, so duplicate IDs keep only the
						// last profile, and only the distinct IDs are sent to the auth server.
						Map<String, EveryZalvovan.EveryZalvovanProfile> ids = new HashMap<>();
						for (EveryZalvovan.EveryZalvovanProfile profile : profileList) {
							String id = profile.getEveryZalvovanID();
							ids.put(id, profile);
						}
						requestProfiles(ids, requestFriendsListener);
					}
				} else {
					responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
				}
			}
		});
	}

	/**
	 * Asks the auth server which of the buddy IDs have players in this game, using the session's
	 * player ID and game token. Each buddy whose ID comes back gets that player ID and goes into
	 * the first list; the rest go into the second. For example, IDs {a, b, c} with players
	 * returned for a and c give [a, c] and [b], in HashMap order rather than buddy order.
	 */
	private void requestProfiles(final Map<String, EveryZalvovan.EveryZalvovanProfile> ids, final EveryZalvovan.RequestFriendsListener requestFriendsListener) {
		SessionImpl session = SessionImpl.getInstance();
		String url = session.getUrl("authUrl");
		String playerID = session.getPlayerID();
		String channelCode = getCode();
		String gameCode = Configuration.getGameCode();
		String gameToken = session.getGameToken();

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String data) {
				if (result.isSuccess()) {
					try {
						JSONObject responseJsonObject = new JSONObject(data);
						// A missing resultCode becomes -1 and takes the error branch, but
						// resultMessage is still required and throws when absent.
						int resultCode = responseJsonObject.optInt("resultCode", -1);
						String resultMessage = responseJsonObject.getString("resultMessage");

						if (HttpURLConnection.HTTP_OK == resultCode) {
							JSONObject resultDataJsonObject = responseJsonObject.getJSONObject("resultData");
							// The count is only logged; the loop runs over the players array
							// itself.
							int playerCount = resultDataJsonObject.optInt("count", -1);
							com.zalvovan.Log.i(TAG, "player count : " + playerCount);

							JSONArray playersJsonArray = resultDataJsonObject.getJSONArray("players");
							List<EveryZalvovan.EveryZalvovanProfile> everyZalvovanProfileList = new ArrayList<>();
							List<EveryZalvovan.EveryZalvovanProfile> budyList = new ArrayList<>();
							// EveryZalvovan ID -> player ID of buddies who play this game
							Map<String, String> everyZalvovanProfiles = new HashMap<>();
							for (int i = 0; i < playersJsonArray.length(); i++) {
								JSONObject playerJsonObject = playersJsonArray.getJSONObject(i);
								String playerId = playerJsonObject.optString("playerId");
								String everyZalvovanID = playerJsonObject.optString(getIdKey());

								// Players missing either the player ID or the EveryZalvovan ID are
								// ignored, so their buddies land in the second list.
								if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(everyZalvovanID)) {
									everyZalvovanProfiles.put(everyZalvovanID, playerId);
								}
							}

							for(String key : ids.keySet()) {
								EveryZalvovan.EveryZalvovanProfile profile = ids.get(key);
								if(everyZalvovanProfiles.containsKey(key) == true) {
									profile.setPlayerID(everyZalvovanProfiles.get(key));
									everyZalvovanProfileList.add(profile);
								} else {
									budyList.add(profile);
								}
							}
							com.zalvovan.Log.i(TAG, "everyZalvovanProfileList : " + everyZalvovanProfileList + "\nbudyList: " + budyList);
							// Reports the number of buddies not matched to a player through
							// ZalvovanLog.
							ZalvovanLog.getBuddyList(budyList.size(), 0, getCode());
							result = new Result(0, "Success");
							responseRequestFriends(requestFriendsListener, result, everyZalvovanProfileList, budyList);
						} else {
							String errorMessage = "auth server error. resultCode : " + resultCode
									+ ", resultMessage : " + resultMessage;
							result = new Result(65538, errorMessage);
							responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = new Result(196613, e.getMessage());
						responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
					}
				} else {
					responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
				}
			}
		};

		// The IDs are sent in HashMap key order, without duplicates.
		List<String> cnList = new ArrayList<>(ids.keySet());
		ChannelNetwork.profiles(url, playerID, channelCode, gameCode, cnList, gameToken, httpAsyncTaskListener);
	}

	/**
	 * Receives the channel ID as cn and the public token as emaToken. Failures raised before the
	 * access call pass null for both, while accessToServer passes the IDs even when its call
	 * fails.
	 */
	public interface SignInCallback {

		void onSignIn(Result result, String cn, String emaToken);
	}
}
