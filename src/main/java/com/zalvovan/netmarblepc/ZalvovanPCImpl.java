/*
 * Connects a PC-account login channel to the SDK's channel interface, as one lazily created
 * instance. authenticate clears cookies and stored values and then shows a login dialog on the UI
 * thread. On sign-in it chains three asynchronous requests. verifyPublicToken checks the public
 * token and stores cn and both tokens. requestPlayerID looks for a player bound to that cn.
 * requestSelfVerificationHistory compares verification records when no player is found. Failures
 * in the later steps sign out, clear the stored values and report through the
 * AuthenticateListener. signIn, autoSignIn and setChannel then use the stored cn and token,
 * signOut wipes channel data and cookies, and the lifecycle callbacks pass resume, destroy and
 * configuration changes to the dialog field they share.
 */
package com.zalvovan.netmarblepc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.ZalvovanPC;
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
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance. The private constructor runs once, when the holder class first
 * loads, and logs the plugin version.
 */
public class ZalvovanPCImpl implements IChannel {
	private static final String TAG = ZalvovanPCImpl.class.getName();

	/**
	 * isNewVersion compares this against the version stored on the device. Changing it makes the
	 * next signIn or autoSignIn that has an activity send the version report once.
	 */
	private static final String VERSION = "1.0.3.4002";

	/**
	 * Both constants are keys passed to SessionImpl.getUrl, not addresses; an unconfigured key
	 * yields whatever getUrl returns for it.
	 */
	private static final String VERIFY_URL = "zalvovanPCVerifyUrl";
	private static final String USER_API_URL = "zalvovanPCUserAPI";

	/**
	 * Holds the dialog created by the latest authenticate call, replacing any earlier one.
	 * onResume, onDestroy and onConfigurationChanged act on it only when it is non-null.
	 */
	private ZalvovanPCDialog zalvovanPCDialog;

	@Override
	public String getName() {
		return "ZalvovanPC";
	}

	@Override
	public String getCode() {
		// Sent as the channel parameter to the auth server in both setChannel and requestPlayerID.
		return "15";
	}

	@Override
	public String getIdKey() {
		return "nmPCKey";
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

	/**
	 * Runs all work on the UI thread, because the dialog is built and shown there. The listener
	 * may be null, and every branch checks it before calling it.
	 */
	public void authenticate(final ZalvovanPC.AuthenticateListener listener) {
		final Activity activity = ActivityManager.getInstance().getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/**
				 * 开始授权认证
				 */
				int theme = android.R.style.Theme_Translucent_NoTitleBar;
				// The three URLs are checked in order. The first empty one is reported with code
				// 65538 and its own name. Nothing is cleared and no dialog is shown in that case.
				String zalvovanPCUrl = SessionImpl.getInstance().getUrl("zalvovanPCUrl");
				String pcMemberUrl = SessionImpl.getInstance().getUrl("pcMemberUrl");
				String pcCommonAuthUrl = SessionImpl.getInstance().getUrl("pcCommonAuthUrl");

				if (TextUtils.isEmpty(zalvovanPCUrl)) {
					if (listener != null) {
                        Result result = new Result(65538, "zalvovanPCUrl is null");
						listener.onAuthenticated(result, null, null);
					}
					return;
				} else if (TextUtils.isEmpty(pcMemberUrl)) {
					if (listener != null) {
                        Result result = new Result(65538, "pcMemberUrl is null");
						listener.onAuthenticated(result, null, null);
					}
					return;
				} else if (TextUtils.isEmpty(pcCommonAuthUrl)) {
					if (listener != null) {
                        Result result = new Result(65538, "pcCommonAuthUrl is null");
						listener.onAuthenticated(result, null, null);
					}
					return;
				}

				// Clears the web cookies and the stored cn and tokens before the dialog is built,
				// so the login starts without a leftover session.
				CookieHelper.clearZalvovanCookies(activity);
				clearSecureZalvovanCookie(activity, "NM_SecureToken");
				clearSecureZalvovanCookie(activity, "SecureToken");	//clear all zalvovan cookies

				removeCn();
				removePersistentToken();
				removePublicToken();

				zalvovanPCDialog = new ZalvovanPCDialog(activity, theme, zalvovanPCUrl, pcMemberUrl, pcCommonAuthUrl);
				// Does nothing on dismiss; results reach the listener only through the cancel and
				// sign-in listeners below.
				zalvovanPCDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				// A cancelled dialog reports code 131073 with a null player ID and a null token.
				zalvovanPCDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
                            Result result = new Result(131073, "user cancelled");
							listener.onAuthenticated(result, null, null);
						}
					}
				});
				zalvovanPCDialog.setSignInListener(new ZalvovanPCDialog.SignInListener() {
					@Override
					public void onSignIn(Result result, String publicToken, String persistentToken) {
						// A failed sign-in result is passed to the listener unchanged, and no
						// cookies are touched.
						if (!result.isSuccess()) {
							if (listener != null) {
								listener.onAuthenticated(result, null, null);
							}
						} else {
							// On success the cookies are wiped again before verification. From
							// here the flow uses only the publicToken and persistentToken passed
							// in as arguments.
							CookieHelper.clearZalvovanCookie(activity, "NM_persistentSignToken");
							CookieHelper.clearZalvovanCookie(activity, "NM_PublicToken");
							CookieHelper.clearZalvovanCookie(activity, "CPUInfo");
							CookieHelper.clearZalvovanCookie(activity, "UniqueNick");
							CookieHelper.clearZalvovanCookie(activity, "UniID");
							CookieHelper.clearZalvovanCookie(activity, "pt");
							CookieHelper.clearZalvovanCookie(activity, "PublicToken");
							CookieHelper.clearZalvovanCookie(activity, "zalvovan");
							clearSecureZalvovanCookie(activity, "NM_SecureToken");
							clearSecureZalvovanCookie(activity, "SecureToken");
							verifyPublicToken(publicToken, persistentToken, listener);
						}
					}
				});
				zalvovanPCDialog.show();
			}
		});
	}

    @Override
    public void signIn(Session.ConnectToChannelListener connectToChannelListener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        // The && stops early, so with no activity isNewVersion is never called and the stored
        // version stays as it was. Because isNewVersion also saves the current version, the report
        // goes out once per VERSION change.
        if(activity != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
        	ZalvovanPCLog.sendNewVersion("ZalvovanPC", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

		/**
		 * 直接从本地存储获取 Token 和 cn
		 */
		String token = getPublicToken();
		String channelID = getCn();

		if (TextUtils.isEmpty(channelID) || TextUtils.isEmpty(token)) {
            if(connectToChannelListener != null) {
                Result result = new Result(196609, "not authenticated: " + getName());
                connectToChannelListener.onConnect(result, new ArrayList<>());
            }
		}
		else {
			// Copies the token and cn into ChannelDataManager, where setChannel and autoSignIn
			// read them. The player lookup then reports through the same listener.
			ChannelDataManager.setChannelToken(activity, getName(), token);
			ChannelDataManager.setConnectedChannelID(activity, getName(), channelID);

			// request channel player info
			ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), channelID, connectToChannelListener);
		}
    }

	@Override
	public void autoSignIn(Session.ChannelSignInListener channelSignInListener) {
		Activity activity = ActivityManager.getInstance().getActivity();
		if(activity != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
			ZalvovanPCLog.sendNewVersion("ZalvovanPC", VERSION, ConfigurationImpl.getInstance().getGameCode());
		}

		// Only checks that a connected channel ID was stored by signIn; no network call is made.
		// With a null listener only the version check above runs.
		if(channelSignInListener != null) {
			String channelId = ChannelDataManager.getConnectedChannelID(activity, getName());
			Result result;

			if(TextUtils.isEmpty(channelId)) {
				result = new Result(196609, getName() + " channelId is null");
			}
			else {
				result = new Result(0, "Success");
			}

			channelSignInListener.onChannelSignIn(result, getName());
		}
	}

    @Override
    public void signOut(Session.DisconnectFromChannelListener disconnectFromChannelListener) {
		// Clears the ChannelDataManager entries and cookies but not the cn and tokens in
		// ZalvovanPCDataManager. The failure paths of requestPlayerID and
		// requestSelfVerificationHistory remove those separately after calling this with a null
		// listener.
		Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
		ChannelDataManager.setChannelToken(context, getName(), null);

		CookieHelper.clearZalvovanCookie(context, "NM_persistentSignToken");
		CookieHelper.clearZalvovanCookie(context, "NM_PublicToken");
		CookieHelper.clearZalvovanCookie(context, "CPUInfo");
		CookieHelper.clearZalvovanCookie(context, "UniqueNick");
		CookieHelper.clearZalvovanCookie(context, "UniID");
		CookieHelper.clearZalvovanCookie(context, "pt");
		CookieHelper.clearZalvovanCookie(context, "PublicToken");
		CookieHelper.clearZalvovanCookie(context, "zalvovan");
		clearSecureZalvovanCookie(context, "NM_SecureToken");
		clearSecureZalvovanCookie(context, "SecureToken");	//clear all zalvovan cookies

		if (disconnectFromChannelListener != null) {
            Result result = new Result(0, "Success");
			disconnectFromChannelListener.onDisconnect(result);
		}
    }

	@Override
	public void setChannel(String playerID, String targetPlayerID,
			String gameToken, Session.ConnectToChannelListener connectToChannelListener) {

		Context context = ActivityManager.getInstance().getApplicationContext();
		// Sends the token that signIn copied into ChannelDataManager, or whatever signOut left
		// there.
		String nmPCPublicToken = ChannelDataManager.getChannelToken(context, getName());

		Map<String, String> ext = new HashMap<String, String>();
		ext.put("nmPCPublicToken", nmPCPublicToken);

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {

			@Override
			public void onReceive(Result result, String receivedMessage) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(receivedMessage);
						int resultCode = jsonObject.getInt("resultCode");
						String resultMessage = jsonObject.getString("resultMessage");
						int errorCode = jsonObject.getInt("errorCode");

						if (200 == resultCode) {
							result = new Result(0, "Success");
						} else {
							result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = new Result(196613, e.getMessage());
					}
				}

                // connectToChannelListener must be non-null here, since it is called without a
                // check on every path.
                connectToChannelListener.onConnect(result, new ArrayList<>());
			}
		};

		String authUrl = SessionImpl.getInstance().getUrl("authUrl");
		String channel = getCode();
		String gameCode = Configuration.getGameCode();
		String deviceKey = SessionImpl.getInstance().getDeviceKey();
		// The app install ID sent to the server is the device's Android ID.
		String appInstId = Utils.getAndroidID(context);

		ChannelNetwork.setChannel(ext, authUrl, channel, gameToken, gameCode, playerID, deviceKey, targetPlayerID, appInstId, httpAsyncTaskListener);
	}

	@Override
	public void onResume() {
		// Lets the open dialog react to the activity resuming.
		if (zalvovanPCDialog != null) {
			zalvovanPCDialog.onResume();
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		if (zalvovanPCDialog != null) {
			// Dismisses the dialog so it does not outlive the activity; the field still refers to
			// it afterwards.
			zalvovanPCDialog.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		if (zalvovanPCDialog != null) {
			zalvovanPCDialog.onConfigurationChanged();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Compares the stored version string with VERSION and, when they differ, saves VERSION as a
	 * side effect. Example: stored "1.0.3.4001" returns true and writes "1.0.3.4002", and the next
	 * call returns false.
	 */
	boolean isNewVersion(Context context) {
		boolean isNewVersion = false;

		String oldVersion = ZalvovanPCDataManager.getVersion(context);
		String currVersion = VERSION;

		if(!oldVersion.equals(currVersion)) {
			isNewVersion = true;
			ZalvovanPCDataManager.setVersion(context, currVersion);
		}

		return isNewVersion;
	}

	/**
	 * First step after a successful dialog sign-in. It checks the public token at the URL
	 * configured under VERIFY_URL and expects a JSON "result" field.
	 */
	void verifyPublicToken(final String publicToken, final String persistentToken, final ZalvovanPC.AuthenticateListener listener) {
		String verifyUrl = SessionImpl.getInstance().getUrl(VERIFY_URL);

		ZalvovanPCNetwork.verify(verifyUrl, publicToken, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String receivedMessage) {

				// A transport failure signs out and passes the result on. The stored cn and tokens
				// are not written on this path.
				if (!result.isSuccess()) {
					signOut(null);

					if (listener != null) {
						listener.onAuthenticated(result, null, null);
					}
				}
				else {
					try {
						// get cn
						JSONObject jsonResponse = new JSONObject(receivedMessage);
						String value = jsonResponse.getString("result");

						// The comparison ignores case, so "success" also counts. cn and both
						// tokens are stored before requestPlayerID runs; if a later step fails,
						// that step removes them again.
						if (value.equalsIgnoreCase("SUCCESS")) {
							String cn = jsonResponse.getString("cn");
							saveCn(cn);
							savePublicToken(publicToken);
							savePersistentToken(persistentToken);

							// require player info
							requestPlayerID(cn, publicToken, listener);
						}
						else {
							// Any other result value becomes the message of a code 65538 result,
							// and nothing is stored.
							signOut(null);

                            Result verifyResult = new Result(65538, value);
							if (listener != null) {
								listener.onAuthenticated(verifyResult, null, null);
							}
						}
					}
					catch (JSONException e) {
						e.printStackTrace();

						signOut(null);

                        // Malformed JSON, or a missing "result" or "cn" key, ends here with code
                        // 196613 and the exception message.
                        Result jsonExceptionResult = new Result(196613, e.getMessage());
						if (listener != null) {
							listener.onAuthenticated(jsonExceptionResult, null, null);
						}
					}
				}
			}
		});
	}

	/**
	 * Asks the auth server for players bound to the PC user key, here the cn. It sends the
	 * session's game token, player ID and device key along with the channel code.
	 */
	void requestPlayerID(final String pcUserKey, final String publicToken, final ZalvovanPC.AuthenticateListener listener) {
		String url = SessionImpl.getInstance().getUrl("authUrl");
		String gameToken = SessionImpl.getInstance().getGameToken();
		String gameCode = ConfigurationImpl.getInstance().getGameCode();
		String nmKey = SessionImpl.getInstance().getPlayerID();
		String nmDeviceKey = SessionImpl.getInstance().getDeviceKey();

		ZalvovanPCNetwork.requestPlayerInfoByChannelID(url, gameToken, gameCode, nmKey, getCode(), pcUserKey, nmDeviceKey, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String receivedMessage) {

				// Like every failure path in this and the next step, it signs out through signOut
				// with no listener and then removes the stored cn and both tokens.
				if (!result.isSuccess()) {
					signOut(null);
					removeCn();
					removePersistentToken();
					removePublicToken();
					if (listener != null) {
						listener.onAuthenticated(result, null, null);
					}
				}
				else {
					try {
						JSONObject jsonObject = new JSONObject(receivedMessage);
						int resultCode = jsonObject.getInt("resultCode");
						String resultMessage = jsonObject.getString("resultMessage");
						int errorCode = jsonObject.getInt("errorCode");

						if (200 != resultCode) {
							signOut(null);
							removeCn();
							removePersistentToken();
							removePublicToken();

							if (listener != null) {
                                Result authServerErrorResult = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
								listener.onAuthenticated(authServerErrorResult, null, null);
							}
						} else {
							// Scans every entry, so when several have type "channel" the last
							// one's playerId wins; entries of other types are ignored. A channel
							// entry without "player" or "playerId" throws and takes the 196613
							// path.
							JSONArray resultDataArray = jsonObject.getJSONArray("resultData");

							String playerId = null;

							for (int i = 0; i < resultDataArray.length(); ++i) {
								JSONObject obj = resultDataArray.getJSONObject(i);

								if (obj.getString("type").equalsIgnoreCase("channel")) {
									JSONObject player = obj.getJSONObject("player");
									playerId = player.getString("playerId");
								}
							}

							// A found player is reported with the current success result, the
							// player ID and the public token. Otherwise success depends on the
							// verification history.
							if (playerId != null) {
								if (listener != null) {
									listener.onAuthenticated(result, playerId, publicToken);
								}
							}
							else {
								requestSelfVerificationHistory(pcUserKey, publicToken, listener);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						signOut(null);
                        removeCn();
                        removePersistentToken();
                        removePublicToken();

						if (listener != null) {
                            Result jsonExceptionResult = new Result(196613, e.getMessage());
							listener.onAuthenticated(jsonExceptionResult, null, null);
						}
					}
				}
			}
		});
	}

	/**
	 * Fetches verification records for the session player and PC user key from the URL configured
	 * under USER_API_URL. It fails only when the mobile and PC records disagree.
	 */
	void requestSelfVerificationHistory(final String pcUserKey, final String publicToken, final ZalvovanPC.AuthenticateListener listener) {
		String url = SessionImpl.getInstance().getUrl(USER_API_URL);
		String gameCode = ConfigurationImpl.getInstance().getGameCode();
		String playerId = SessionImpl.getInstance().getPlayerID();

		ZalvovanPCNetwork.requestSelfVerificationHistory(url, gameCode, playerId, pcUserKey, new HttpAsyncTask.HttpAsyncTaskListener() {
			public void onReceive(Result result, String receivedMessage) {
				if (!result.isSuccess()) {
					signOut(null);
                    removeCn();
                    removePersistentToken();
                    removePublicToken();

					if (listener != null) {
						listener.onAuthenticated(result, null, null);
					}
				} else {
					try {
						JSONObject jsonResponse = new JSONObject(receivedMessage);
						JSONObject resultData = jsonResponse.getJSONObject("resultData");

						JSONArray selfVerifications = resultData.getJSONArray("selfVerifications");
						// With no records the flow succeeds, reporting a null player ID together
						// with the public token.
						if (selfVerifications.length() == 0) {
							if (listener != null) {
								listener.onAuthenticated(result, null, publicToken);
							}
						} else {

							String pcVerfification = null;
							String mobileVerification = null;

							// mobile, PC의 ci 값과 다를 때 에러
							for (int i = 0; i < selfVerifications.length(); i++) {
								JSONObject obj = selfVerifications.getJSONObject(i);
								String reqPlatform = obj.getString("requestPlatform");
								if (reqPlatform.equals("MOBILE")) {
									String tempPlayerId = obj.getString("playerId");
									if (tempPlayerId.equals(playerId)) {
										mobileVerification = obj.getString("ci");
									} else {
										continue;
									}
								} else if (reqPlatform.equals("PC")) {
									String tempPcUserKey = obj.getString("cn");
									if (tempPcUserKey.equals(pcUserKey)) {
										pcVerfification = obj.getString("ci");
									} else {
										continue;
									}

								} else {
									Log.w(TAG, "wrong requestPlatform: " + obj.toString());
									continue;
								}
							}

							// Succeeds when either side is missing or both ci values are equal.
							// Only two present but different values fail. Examples: mobile "A" and
							// PC "A" succeeds, mobile "A" and PC null succeeds, and mobile "A" and
							// PC "B" signs out, clears the stored values and reports code 36865.
							if (mobileVerification == null || pcVerfification == null) {
								if (listener != null) {
									listener.onAuthenticated(result, null, publicToken);
								}
							} else if (mobileVerification.equals(pcVerfification)) {
								if (listener != null) {
									listener.onAuthenticated(result, null, publicToken);
								}
							} else {
								signOut(null);
                                removeCn();
                                removePersistentToken();
                                removePublicToken();

								if (listener != null) {
                                    Result failResult = new Result(36865, "different CI");
									listener.onAuthenticated(failResult, null, null);
								}

							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						signOut(null);
                        removeCn();
                        removePersistentToken();
                        removePublicToken();

						if (listener != null) {
                            Result jsonExceptionResult = new Result(196613, e.getMessage());
							listener.onAuthenticated(jsonExceptionResult, null, null);
						}
					}
				}
			}
		});
	}

	/**
	 * Each save helper needs the application context. Without one it only logs a warning, so the
	 * value is silently not stored.
	 */
	void saveCn(String cn) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "saveCn: application context is null");
		} else {
			ZalvovanPCDataManager.setCn(context, cn);
		}
	}

	void savePublicToken(String publicToken) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "savePublicToken: application context is null");
		} else {
			ZalvovanPCDataManager.setPublicToken(context, publicToken);
		}
	}

	void savePersistentToken(String persistentToken) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "savePersistentToken: application context is null");
		} else {
			ZalvovanPCDataManager.setPersistentToken(context, persistentToken);
		}
	}

	/**
	 * Each getter returns null when there is no application context, which signIn then treats the
	 * same as an empty stored value.
	 */
	String getCn() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "getCn: application context is null");
			return null;
		}
		return ZalvovanPCDataManager.getCn(context);
	}

	String getPublicToken() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "getPublicToken: application context is null");
			return null;
		}
		return ZalvovanPCDataManager.getPublicToken(context);
	}

	String getPersistentToken() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "getPersistentToken: application context is null");
			return null;
		}
		return ZalvovanPCDataManager.getPersistentToken(context);
	}

	/**
	 * Each remove helper writes null through the matching setter and, like the savers, skips the
	 * write when there is no context.
	 */
	void removeCn() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "removeCn: application context is null");
		} else {
			ZalvovanPCDataManager.setCn(context,null);
		}
	}

	void removePublicToken() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "removePublicToken: application context is null");
		} else {
			ZalvovanPCDataManager.setPublicToken(context, null);
		}
	}

	void removePersistentToken() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "removePersistentToken: application context is null");
		} else {
			ZalvovanPCDataManager.setPersistentToken(context, null);
		}
	}

	/**
	 * Overwrites one cookie for one domain with an empty value and an expires attribute already in
	 * the past. It then removes expired cookies and syncs the cookie store. Exceptions from
	 * setCookie or removeExpiredCookie are printed and ignored, but the sync still runs.
	 */
	private void clearSecureCookie(Context context, String domain, String cookieName){
		CookieHelper.start(context);

		android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		try {
			// The leading empty string adds nothing; the stored value is cookieName followed by
			// "=;expires=...".
			String cookieValue = "" + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC";
			cookieManager.setCookie(domain, cookieName + cookieValue);
			cookieManager.removeExpiredCookie();
		} catch (Exception e) {
			e.printStackTrace();
		}

		android.webkit.CookieSyncManager.getInstance().sync();
	}

	/**
	 * Repeats the overwrite for each of the six domain spellings, with and without a leading dot,
	 * so a cookie stored under any of them is replaced.
	 */
	private void clearSecureZalvovanCookie(Context context, String cookieName) {
		//.zalvovan.net,zalvovan.net,.zalvovan.com,zalvovan.com,.zalvovan.com.cn,zalvovan.com.cn

		clearSecureCookie(context, ".zalvovan.net", cookieName);
		clearSecureCookie(context, "zalvovan.net", cookieName);
		clearSecureCookie(context, ".zalvovan.com", cookieName);
		clearSecureCookie(context, "zalvovan.com", cookieName);
		clearSecureCookie(context, ".zalvovan.com.cn", cookieName);
		clearSecureCookie(context, "zalvovan.com.cn", cookieName);
	}

	//singleton
	private ZalvovanPCImpl() {
		// Logs the plugin version once, when the single instance is created.
		android.util.Log.i(TAG, "[Plug-in Version] ZalvovanPC : " + VERSION);
	}

	/**
	 * Lazy initialization(Initialization On Demand Holder idiom)
	 */
	private static class ZalvovanPCImplHolder {
		/**
		 * The JVM initializes this holder class on the first getInstance call, which creates the
		 * instance lazily and thread-safely without explicit locking.
		 */
		static final ZalvovanPCImpl instance = new ZalvovanPCImpl();
	}

	public static ZalvovanPCImpl getInstance()
	{
		return ZalvovanPCImplHolder.instance;
	}
}
