/*
 * Connects Google sign-in and Google Play Games to the SDK's channel interface, using one instance
 * that is created on first use. signIn and autoSignIn both go through signInInternal. It checks
 * for the Play Services auth class, the activity and three manifest meta-data values, creates
 * GoogleAuth if needed, and then runs connectSignIn (interactive) or silentSignIn. Both turn
 * GoogleAuth callbacks into a Result plus a channel user id and token, and may first register a
 * Google+ id mapping with the auth server. The id and token that signIn stores are later read by
 * setChannel, which posts them to the gateway. The googleAuth field is shared by every flow and
 * created on demand, and onActivityResult must be forwarded to it while a sign-in is pending.
 */
package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerStatsClient;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.Configuration;
import com.zalvovan.GooglePlus;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlus IChannel 인터페이스 구현 클래스.<br/>
 * singleton으로 구현되어 있음.
 */
public class GooglePlusImpl implements IChannel {

    /** 계정통합 대상 플랫폼 ID */
    private static final String CODE = "5";
    /**
     * Key under which ChannelDataManager stores this channel's connected id and token, and the
     * name handed to sign-in listeners and put into error messages.
     */
    private static final String NAME = "GooglePlus";

    /** GooglePlayServices 라이브러리 버전 코드 meta-data */
    private static final String GOOGLEPLAY_VERSION_KEY = "com.google.android.gms.version";

    private static final String TAG = GooglePlusImpl.class.getName();

    // Google AuthResultListener RequestCode
    public static final int AUTHENTICATE = 4270;
    /**
     * Each sign-in entry passes its own code to googleAuth.signIn: authenticate uses AUTHENTICATE,
     * connectSignIn uses CONNECT_TO_CHANNEL and silentSignIn uses SILENT_SIGN_IN.
     */
    public static final int CONNECT_TO_CHANNEL = 4271;
    public static final int SILENT_SIGN_IN = 4272;

    // Zalvovan Google apiID Key
    public static final String GOOGLE_CLIENT_ID = "google.client.id";

    // Zalvovan Google apiID Key
    public static final String GOOGLE_CLIENT_SECRET = "google.client.secret";

    /**
     * Created lazily by initGoogleAuth from authenticate, signInInternal or signOutGoogle, and
     * never reset. While it is null, onActivityResult drops results, loadPlayerStats2 does nothing
     * and requestMyProfile reports that Google is not logged in.
     */
    private GoogleAuth googleAuth;

    /**
     * Holder idiom: the nested class is initialized only when getInstance first reads it, and
     * class initialization runs once, so the private constructor runs a single time.
     */
    private static class LazyHolder {
        static final GooglePlusImpl instance = new GooglePlusImpl();
    }

    /**
     * GooglePlusImpl singleton instance 반환.
     * @return instance
     */
    public static GooglePlusImpl getInstance() {
        return GooglePlusImpl.LazyHolder.instance;
    }

    /**
     * Created empty along with the instance. getConnectionHint hands out this same object, so
     * every caller shares it.
     */
    private Bundle connectionHint = new Bundle();

    /**
     * Private so that LazyHolder is the only creator; it logs the plugin version once.
     */
    private GooglePlusImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] GooglePlus : 4.6.0.1.1");
    }

    /**
     * 구글 로그인 시 해당 메서드 호출.... 앱에서 호출함.
     */
    public void authenticate(final Activity activity, final GooglePlus.AuthenticateListener listener) {

        // updateVersion returns true only when the stored version string differs from this
        // build's, so the new-version report is sent once after each change of version, not on
        // every call.
        if(activity != null){
            if(updateVersion(activity.getApplicationContext())){
                ZalvovanLog.sendNewVersion("GooglePlus", "4.6.0.1.1", ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // A game token must already be in the session. If it is empty or null, the listener gets
        // 196609 and Google sign-in never starts.
        final SessionImpl session = SessionImpl.getInstance();
        if (TextUtils.isEmpty(session.getGameToken())) {
            Result result = new Result(196609, "not authenticated: playerId");
            listener.onAuthenticated(result);
            return;
        }

        // Runtime probe for the Play Services auth class, so an app built without the library gets
        // 196611 before any Google API class is used.
        if (!Utils.containsClass("com.google.android.gms.auth.api.Auth")) {
            Result result = new Result(196611, "GooglePlayService is not included.");
            listener.onAuthenticated(result);
            return;
        }

        // The activity given here is the one GoogleAuth keeps for all later flows, because
        // googleAuth is not rebuilt.
        if (googleAuth == null) {
            initGoogleAuth(activity);
        }

        // The id, token and Google+ id in the callback are not stored or checked here, unlike
        // signIn. Success only attaches Play Games popups and reports code 0.
        googleAuth.signIn(AUTHENTICATE, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, String networkID, String token, String googlePlusId) {
                Result result;
                if(activity != null){
                    // Popups are bound to this activity's decor view only when a last signed-in
                    // account exists; without one, success is still reported.
                    GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
                    if(googleSignInAccount != null) {
                        GamesClient gamesClient = Games.getGamesClient(activity.getApplicationContext(), googleSignInAccount);
                        gamesClient.setViewForPopups(activity.getWindow().getDecorView());
                    }
                }
                result = new Result(0, "Success");
                listener.onAuthenticated(result);
            }

            @Override
            public void onConnectionFailed(int requestCode, int errorCode, String errorString) {
                Result result;
                // Error mapping shared with connectSignIn and silentSignIn: 131073, 12501 and 16
                // all become 131073, 65537 passes through, and any other code is kept as it is
                // under GOOGLEPLUS_DOMAIN. For example, errorCode 12501 gives Result(131073,
                // errorString).
                if (errorCode == 131073) {
                    result = new Result(131073, errorString);
                } else if (errorCode == 12501) {
                    result = new Result(131073, errorString);
                } else if (errorCode == 16) {
                    result = new Result(131073, errorString);
                } else if (errorCode == 65537) {
                    result = new Result(65537, errorString);
                } else {
                    result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorString);
                }
                listener.onAuthenticated(result);
            }
        });
    }

    /**
     * Reads the Games APP_ID meta-data. A null context or a missing value both give "", so callers
     * test with TextUtils.isEmpty rather than for null.
     */
    public String getAppID(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return "";
        }
        String appID = Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID");
        if(appID == null){
            return "";
        }
        return appID;
    }

    /**
     * Returns the shared Bundle itself, so changes a caller makes are seen by every later caller
     * and by connectSignIn's log line.
     */
    public Bundle getConnectionHint() {
        return connectionHint;
    }

    /**
     * GoogleApiClient는 제공되지 않으므로 항상 null을 반환한다.
     *
     * @return null
     */
    public GoogleApiClient getGooglePlusClient() {
        if (googleAuth == null) {
        }
        return null;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    /**
     * No setup is done here; GoogleAuth is created on the first sign-in, authenticate or sign-out
     * call instead.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void signOut(final Session.DisconnectFromChannelListener listener) {
        // Without the library, the listener gets 196611 and the stored id and token are left as
        // they were.
        if (!Utils.containsClass("com.google.android.gms.auth.api.Auth")) {
            Log.e(TAG, "GooglePlus SDK not found");
            if (listener != null) {
                listener.onDisconnect(new Result(196611, "GooglePlus SDK not found"));
            }
            return;
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();

        // 구글 아이디 & 토큰 정보 삭제
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        // The local id and token are cleared before the Google sign-out starts, so they are gone
        // whatever that sign-out does.
        ChannelDataManager.setChannelToken(context, getName(), null);

        // signOutGoogle only reports code 0, and only when GoogleAuth calls back, so the listener
        // never sees a failure from this path.
        signOutGoogle(new SignOutListener() {
            @Override
            public void onSignOut(Result result) {

                if (listener != null) {
                    listener.onDisconnect(result);
                }
            }
        });
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        Log.v(TAG, "googlePlusAutoSignIn");
        // The current activity may be null; signInInternal then reports 196610 instead of signing
        // in.
        Activity activity = ActivityManager.getInstance().getActivity();

        if(activity != null){
            if(updateVersion(ActivityManager.getInstance().getApplicationContext())){
                ZalvovanLog.sendNewVersion("GooglePlus", "4.6.0.1.1", ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // Passing true selects silentSignIn, which also requires the Google id to match the id
        // already stored for this channel.
        signInInternal(activity, true, new SignInCallback() {
            @Override
            public void onSignIn(Result result, String id, String token) {

                if (result.isSuccess()) {
                    Log.d(TAG, NAME + ", autoSignIn is succeed.");
                    Activity activity = ActivityManager.getInstance().getActivity();
                    // Only the id is refreshed here. The token stored by an earlier interactive
                    // sign-in is kept and is what setChannel later sends.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), id);

                    // Starts a player-stats fetch whose outcome is only logged and does not affect
                    // the result given to the listener.
                    loadPlayerStats2();

                } else {
                    Log.d(TAG, NAME + ", auto signIn is failed.");
                }
                // Called for success and failure alike, always with this channel's name.
                channelSignInListener.onChannelSignIn(result, getName());
            }
        });
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {

        Activity activity = ActivityManager.getInstance().getActivity();

        if(activity != null){
            if(updateVersion(ActivityManager.getInstance().getApplicationContext())){
                ZalvovanLog.sendNewVersion("GooglePlus", "4.6.0.1.1", ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // Passing false selects connectSignIn, the interactive flow that starts with no stored id
        // to compare against.
        signInInternal(activity, false, new SignInCallback() {
            @Override
            public void onSignIn(Result result,String id, String token) {

                if (result.isSuccess()) {
                    // The id and token are stored before the player lookup, so setChannel can send
                    // them as googleUserId and googleAuthCode.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), id);
                    ChannelDataManager.setChannelToken(activity, getName(), token);
                    // On success the listener is answered by ChannelManager's lookup of players
                    // bound to this channel id, not by this callback.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), id, listener);

                    loadPlayerStats2();

                } else {
                    // On failure the listener gets the sign-in error with an empty player list.
                    listener.onConnect(result, new ArrayList<>());
                }
            }
        });
    }

    @Override
    public boolean checkConfiguration() {

        // Without the library the configuration counts as invalid and only a warning is logged.
        if (!Utils.containsClass("com.google.android.gms.auth.api.Auth")) {
            Log.w(TAG, "google-play-services-library not included");
            return false;
        }

        // AndroidManifest.xml 에서 Google Play Service 버전 정보를 가져온다.
        int playServiceVersion = Utils.getMetaDataInteger(ActivityManager.getInstance().getApplicationContext(), GOOGLEPLAY_VERSION_KEY);
        // A value of 0 is treated as the meta-data being absent. The error log then spells out the
        // exact meta-data tag to add to the manifest.
        Log.v(TAG, GOOGLEPLAY_VERSION_KEY+" : "+playServiceVersion);
        if (playServiceVersion == 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(GOOGLEPLAY_VERSION_KEY + " not found");
            sb.append("\n");
            sb.append("please check your AndroidManifest.xml");
            sb.append("\n");
            sb.append("<meta-data");
            sb.append("\n");
            sb.append("android:name=\"" + GOOGLEPLAY_VERSION_KEY + "\"");
            sb.append("\n");
            sb.append("android:value=\"@integer/google_play_services_version\"/>");
            sb.append("\n");
            Log.e(TAG, sb.toString());
            return false;
        }
        return true;
    }

    /**
     * client id 반환
     */
    public String getClientID(Context context) {

        // Same pattern as getAppID: a null context or a missing value gives "".
        if (context == null) {
            Log.e(TAG, "context is null");
            return "";
        }
        String clientID = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
        if(clientID == null){
            return "";
        }
        return clientID;
    }

    /**
     * client scret 반환
     */
    public String getClientSecret(Context context) {

        // Same pattern again for the client secret, keyed by GOOGLE_CLIENT_SECRET.
        if (context == null) {
            Log.e(TAG, "context is null");
            return "";
        }
        String clientSecret = Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET);
        if(clientSecret == null){
            return "";
        }
        return clientSecret;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult. resultCode : " + resultCode);

        // Sign-in results reach GoogleAuth only through this forward. Results that arrive before
        // any flow has created googleAuth are dropped.
        if (googleAuth != null) {
            googleAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void print() {
        if (!Utils.containsClass("com.google.android.gms.auth.api.Auth")) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // The resource is looked up by name. An id of 0 means it is absent, and then nothing is
        // logged.
        int id = Utils.getResourceId(context, "integer", "google_play_services_version");
        if (id != 0) {
            android.util.Log.i(TAG, "GooglePlayService SDK version "
                    + context.getResources().getInteger(id));
        }
    }

    private void connectSignIn(final Activity activity, final SignInCallback signInCallback) {

        // Requires googleAuth and a non-null activity, both ensured by signInInternal, which is
        // the only caller.
        googleAuth.signIn(CONNECT_TO_CHANNEL, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, String networkID, String token, String googlePlusId) {
                Log.d(TAG, "set connectionHint : " + connectionHint);

                Result result;
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
                if(googleSignInAccount != null) {
                    GamesClient gamesClient = Games.getGamesClient(activity.getApplicationContext(), googleSignInAccount);
                    gamesClient.setViewForPopups(activity.getWindow().getDecorView());
                }

                // The Google+ mapping step runs only when the plus-scope flag is on and Google
                // returned a Google+ id. Otherwise the sign-in succeeds at once with Google's id
                // and token.
                if (!TextUtils.isEmpty(googlePlusId) && GooglePlus.ADD_PLUS_SCOPE) {

                    // google+id 매핑 여부 조회
                    final boolean mapped = GoogleMappingDataManager.loadMapping(activity.getApplicationContext(), networkID);

                    // A mapping cached locally for this networkID skips the server call; the
                    // auto-sign flag is saved if it is still missing.
                    if (mapped) {
                        Log.d(TAG, networkID + " is already mapped");

                        // Auto Sign 여부 저장되어 있지 않으면 저장
                        final boolean autosignCheck = GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext());
                        if (!autosignCheck) {
                            GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
                        }
                        result = new Result(0, "Success");
                        signInCallback.onSignIn(result, networkID, token);
                    } else {
                        // Otherwise the auth server is asked to map the ids. requestGoogleMapping
                        // saves the mapping and the auto-sign flag only when the server accepts.
                        requestGoogleMapping(activity, googlePlusId, networkID, new GoogleMappingCallback() {

                            @Override
                            public void onReceived(Result result) {
                                if (result.isSuccess()) {
                                    Log.d(TAG, "requestGoogleMapping success");
                                    signInCallback.onSignIn(result, networkID, token);
                                } else {
                                    // onSuccess 실패했을 때 구글플러스 매핑되지 않으면,
                                    // 넷마블 ID에 매핑되지 않았기 때문에, 구글 SingOut 처리
                                    signOutGoogle(new SignOutListener() {
                                        @Override
                                        public void onSignOut(Result result) {
                                        }
                                    });
                                    // The failure is reported at once, without waiting for the
                                    // Google sign-out to finish, and with null id and token.
                                    signInCallback.onSignIn(result, null, null);
                                }
                            }
                        });
                    }
                } else {
                    // The non-mapping path succeeds with the network id and token straight from
                    // GoogleAuth.
                    result = new Result(0, "Success");
                    signInCallback.onSignIn(result, networkID, token);
                }

            }

            @Override
            public void onConnectionFailed(int requestCode, int errorCode, String errorString) {

                Result result;
                // Same error mapping as in authenticate, but delivered with null id and token.
                if (errorCode == 131073) {
                    result = new Result(131073, errorString);
                } else if (errorCode == 12501) {
                    result = new Result(131073, errorString);
                } else if(errorCode == 16){
                    result = new Result(131073, errorString);
                } else if (errorCode == 65537) {
                    result = new Result(65537, errorString);
                } else {

                    result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorString);
                }
                signInCallback.onSignIn(result, null, null);
            }
        });
    }

    private void loadPlayerStats2() {

        // A null googleAuth means no sign-in flow has run, so there is no account to query.
        if (googleAuth == null) {
            Log.d(TAG, "getGoogleAPIClient is null");
            return;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();

        if(context != null) {

            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(ActivityManager.getInstance().getApplicationContext());
            if(googleSignInAccount != null) {

                PlayerStatsClient playerStatsClient = Games.getPlayerStatsClient(context, googleSignInAccount);

                // Passing false lets Play Games answer from cached stats instead of forcing a
                // reload from the server.
                Task<AnnotatedData<PlayerStats>> task = playerStatsClient.loadPlayerStats(false);
                task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<PlayerStats>>() {
                    @Override
                    public void onComplete(Task<AnnotatedData<PlayerStats>> task) {

                        // getResult is called only when isSuccessful is true; the null check below
                        // covers a successful task with no data.
                        AnnotatedData<PlayerStats> result = task.isSuccessful() ? task.getResult() : null;

                        // A failed task and a successful task without data both end in the failure
                        // log.
                        if(task.isSuccessful() && result != null) {
                            PlayerStats stats = result.get();
                            if (stats != null) {

                                int lastPlayed = stats.getDaysSinceLastPlayed();
                                Log.d(TAG, "Player stats loaded " + lastPlayed);

                                // These thresholds (more than 7 days, more than 1000 sessions,
                                // churn probability equal to 1) only pick log lines and change no
                                // state.
                                if (stats.getDaysSinceLastPlayed() > 7) {
                                    Log.d(TAG, "It's been longer than a week");
                                }

                                if (stats.getNumberOfSessions() > 1000) {
                                    Log.d(TAG, "Veteran player");
                                }

                                if (stats.getChurnProbability() == 1) {
                                    Log.d(TAG, "Player is at high risk of churn");
                                }

                                // The whole stats object is passed to GooglePlusLog, whatever the
                                // thresholds above found.
                                GooglePlusLog.playerStats(stats);
                            }else {
                                Log.d(TAG, "stats is null");
                            }
                        } else {
                            // Failures are only logged; signIn and autoSignIn have already
                            // reported their own result.
                            Log.d(TAG, "Failed to fetch Stats Data status: " + task.getException());
                        }
                    }
                });
            }
        }
    }

    private void initGoogleAuth(Activity activity) {
        // GoogleAuth receives the flag's value at this moment and is never replaced, so its copy
        // stays fixed, while the sign-in callbacks read GooglePlus.ADD_PLUS_SCOPE afresh each
        // time.
        googleAuth = new GoogleAuth(activity, GooglePlus.ADD_PLUS_SCOPE);
    }

    boolean updateVersion(Context context){
        // Stores this build's version whenever the stored string differs. Any other stored value
        // gives true once, and the next call returns false.
        String gPlusVersion = GooglePlusDataManager.getVersion(context);
        if(!gPlusVersion.equals("4.6.0.1.1")){
            GooglePlusDataManager.setVersion(context, "4.6.0.1.1");
            return true;
        }else{
            return false;
        }
    }

    private void silentSignIn(final Activity activity, final SignInCallback signInCallback) {

        googleAuth.signIn(SILENT_SIGN_IN, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, String networkID, String token, String googlePlusId) {
                Result result;

                // The activity is non-null here, because signInInternal rejects null before
                // calling silentSignIn.
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
                if(googleSignInAccount != null) {
                    GamesClient gamesClient = Games.getGamesClient(activity.getApplicationContext(), googleSignInAccount);
                    gamesClient.setViewForPopups(activity.getWindow().getDecorView());
                }

                // Google Play 서비스로 부터 받은 ID 를 보관된 ID 와 체크
                // ID 일치 하지 않을시, 로그아웃 시켜줌
                String networkId = ChannelDataManager.getConnectedChannelID(activity, getName());

                // The stored id (networkId) is compared with the one Google returned (networkID).
                // If either is empty, the Google session is signed out and 65537 is reported.
                if (TextUtils.isEmpty(networkId) || TextUtils.isEmpty(networkID)) {
                    signOutGoogle(new SignOutListener() {
                        @Override
                        public void onSignOut(Result result) {
                        }
                    });
                    result = new Result(65537, getName() + " channel user id is null");
                    signInCallback.onSignIn(result, null, null);
                } else {
                    // Matching ids continue with the same Google+ mapping logic as connectSignIn.
                    if (networkId.equals(networkID)) {
                        if (!TextUtils.isEmpty(googlePlusId) && GooglePlus.ADD_PLUS_SCOPE) {

                            // google+id 매핑 여부 조회
                            final boolean mapped = GoogleMappingDataManager.loadMapping(activity.getApplicationContext(), networkID);

                            if (mapped) {
                                Log.d(TAG, networkID + " is already mapped");

                                // Auto Sign 여부 저장되어 있지 않으면 저장
                                final boolean autosignCheck = GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext());
                                if (!autosignCheck) {
                                    GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
                                }
                                result = new Result(0, "Success");
                                signInCallback.onSignIn(result, networkID, token);

                            } else {
                                requestGoogleMapping(activity, googlePlusId, networkID, new GoogleMappingCallback() {

                                    @Override
                                    public void onReceived(Result result) {
                                        if (result.isSuccess()) {
                                            Log.d(TAG, "requestGoogleMapping success");
                                            signInCallback.onSignIn(result, networkID, token);
                                        } else {
                                            // onSuccess 실패했을 때 구글플러스 매핑되지 않으면,
                                            // 넷마블 ID에 매핑되지 않았기 때문에, 구글 SingOut 처리
                                            signOutGoogle(new SignOutListener() {
                                                @Override
                                                public void onSignOut(Result result) {
                                                }
                                            });
                                            signInCallback.onSignIn(result, null, null);
                                        }
                                    }
                                });
                            }

                        } else {
                            result = new Result(0, "Success");
                            signInCallback.onSignIn(result, networkID, token);
                        }
                    } else {
                        // A mismatch means the Google account now signed in is not the one stored
                        // for this channel. For example, stored "A" and returned "B" leads to a
                        // sign-out and 65537 "not matched".
                        signOutGoogle(new SignOutListener() {
                            @Override
                            public void onSignOut(Result result) {
                            }
                        });

                        result = new Result(65537, getName() + " channel user id is not matched");
                        signInCallback.onSignIn(result, null, null);
                    }
                }
            }

            @Override
            public void onConnectionFailed(int requestCode, int errorCode, String errorString) {
                Result result;
                if (errorCode == 131073) {
                    result = new Result(131073, errorString);
                } else if (errorCode == 12501) {
                    result = new Result(131073, errorString);
                } else if(errorCode == 16){
                    result = new Result(131073, errorString);
                } else if (errorCode == 65537) {
                    result = new Result(65537, errorString);
                } else {

                    result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorString);
                }

                signInCallback.onSignIn(result, null, null);
            }

        });

    }

    private void signInInternal(Activity activity, boolean isAutoSignin, final SignInCallback signInCallback) {

        // Each check below fails fast with null id and token, before GoogleAuth is created.
        if (!Utils.containsClass("com.google.android.gms.auth.api.Auth")) {
            signInCallback.onSignIn(new Result(196611,"GooglePlus SDK is not included."), null, null);
            return;
        }

        if (activity == null) {
            signInCallback.onSignIn(new Result(196610, "Activity is null"), null, null);
            return;
        }

        // All three values come from manifest meta-data. An empty result means the value is
        // missing.
        final String clientID = getClientID(activity);
        final String clientSecret = getClientSecret(activity);
        final String appID = getAppID(activity);

        final boolean clientIDNotFound = TextUtils.isEmpty(clientID);
        final boolean clientSecretNotFound = TextUtils.isEmpty(clientSecret);
        final boolean appIDNotFound = TextUtils.isEmpty(appID);

        // Every missing value adds its own block with the exact meta-data tag to the same message.
        // For example, if only the secret is missing, the message holds the header plus the
        // clientSecret block. It is logged and returned as 65538, and Google sign-in is not
        // started.
        if (clientIDNotFound || clientSecretNotFound || appIDNotFound) {
            StringBuilder sb = new StringBuilder();

            sb.append("please check your AndroidManifest.xml");
            sb.append("\n");
            if (clientIDNotFound) {
                sb.append("clientID not found");
                sb.append("\n\n");
                sb.append("<meta-data");
                sb.append("\n");

                sb.append("    android:name=" + '"' + GOOGLE_CLIENT_ID + '"' + "");
                sb.append("\n");
                sb.append("    android:value=" + '"' + "@string/GOOGLE_CLIENT_ID" + '"' + " />");
                sb.append("\n");
            }
            if (clientSecretNotFound) {
                sb.append("clientSecret not found");
                sb.append("\n\n");
                sb.append("<meta-data");
                sb.append("\n");

                sb.append("    android:name=" + '"' + GOOGLE_CLIENT_SECRET + '"' + "");
                sb.append("\n");
                sb.append("    android:value=" + '"' + "@string/GOOGLE_CLIENT_SECRET" + '"' + " />");
                sb.append("\n");
            }
            if (appIDNotFound) {
                sb.append("appID not found");
                sb.append("\n\n");
                sb.append("<meta-data");
                sb.append("\n");

                sb.append("    android:name=" + '"' + "com.google.android.gms.games.APP_ID" + '"' + "");
                sb.append("\n");
                sb.append("    android:value=" + '"' + "@string/gms_app_id" + '"' + " />");
                sb.append("\n");
            }

            Log.e(TAG, sb.toString());
            signInCallback.onSignIn(new Result("NETMARBLES_DOMAIN", 65538, sb.toString()), null, null);
            return;
        }

        // GoogleAuth is created here only after every configuration check has passed, unless an
        // earlier call already created it.
        if (googleAuth == null) {
            initGoogleAuth(activity);
        }

        // The flag chooses the flow: silent sign-in checks the stored id, while connect sign-in
        // may prompt the user.
        if(isAutoSignin) {
            silentSignIn(activity, signInCallback);
        } else {
            connectSignIn(activity, signInCallback);
        }
    }

    private void signOutGoogle(final SignOutListener listener) {
        // The current activity may be null when this call is the first to create GoogleAuth.
        Activity activity = ActivityManager.getInstance().getActivity();

        if (googleAuth == null) {
            initGoogleAuth(activity);
        }

        // 구글 로그아웃 처리
        googleAuth.signOut(new GoogleAuth.SignOutListener() {
            @Override
            public void onComplete() {
                // The listener is optional, and when given it always receives code 0; no failure
                // path exists.
                if (listener != null) {
                    Result result = new Result(0, "Success");
                    listener.onSignOut(result);
                }
            }
        });
    }

    @Override
    public void setChannel(String userId, String networkId, String json, final Session.ConnectToChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Reads the token and id last stored by signIn. autoSignIn refreshes only the id.
        String token = ChannelDataManager.getChannelToken(context, getName());
        String id = ChannelDataManager.getConnectedChannelID(context, getName());

        // "{\"googleAuthCode\": \"....\", \"googleUserId\": \"....\", \"googleClientId\": \"....\", \"googleClientSercret\": \"....\", \"googleAppId\": \"....\"}"
        Map<String, String> additionalParams = new HashMap<String, String>();
        additionalParams.put("googleAuthCode", token);
        additionalParams.put("googleUserId", id);
        additionalParams.put("googleClientId", getClientID(context));
        additionalParams.put("googleClientSercret", getClientSecret(context));
        additionalParams.put("googleAppId", getAppID(context));

        // getCode's "5" is parsed to the integer 5 for the gateway. The extra map carries the
        // Google credentials from the manifest.
        ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGateWayUrl(), Configuration.getGameCode(), userId, SessionImpl.getInstance().getDeviceKey(), json, Integer.parseInt(getCode()), networkId, Utils.getAndroidID(context), additionalParams, new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject jsonObject) {
                // Code 0 means the call went through, so the body's errorCode decides. A nonzero
                // errorCode becomes 65538 with both codes in the message, and a missing key
                // throws, which becomes 196613.
                switch (result.getCode()) {
                    case 0: {
                        try {
                            //{“errorCode”: 0, “errorMessage”: “”}
                            int errorCode = jsonObject.getInt("errorCode");
                            if (errorCode != 0) {
                                String errorMessage = jsonObject.getString("errorMessage");
                                result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + result.getCode() + ", resultMessage : " + errorMessage);
                            } else {
                                result = new Result(0, "Success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = new Result(196613, e.getMessage());
                        }
                    }
                    break;
                    case 65538: {
                        // optInt gives 0 for a missing key, so a 65538 reply without errorCode
                        // keeps the original result unchanged.
                        int serverResultCode = jsonObject.optInt("errorCode");

                        if (serverResultCode != 0) {
                            String messageFromServer = jsonObject.optString("errorMessage");
                            result = new Result(65538, "Zalvovan Auth Server errorCode : " + serverResultCode + ", resultCode : " + result.getCode() + ", resultMessage : " + messageFromServer);
                        }
                    }
                    break;
                    // Any other transport code is passed on unchanged.
                    default:
                    break;
                }
                // The listener always gets an empty player list, whatever the result.
                listener.onConnect(result, new ArrayList<>());
                // Function2 must return Unit, and the result of invoke is not used here, so null
                // is returned.
                return null;
            }
        });
    }

    @Override
    public String getCode() {
        // The integration platform id, parsed to an int in setChannel.
        return CODE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * IChannel lifecycle hook; this channel does no work on it, and the same holds for the three
     * hooks below.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Callback for signOutGoogle, which only ever passes a code 0 result.
     */
    public interface SignOutListener {
        void onSignOut(Result result);
    }

    @Override
    public String getIdKey() {
        // Fixed key under which callers read this channel's id.
        return "googleKey";
    }

    /**
     * @deprecated 지원하지 않는 API. 항상 오류를 반환한다.
     */
    @Deprecated
    public void requestFriends(Context context, final GooglePlus.RequestFriendsListener listener) {
        Log.v(TAG, "requestFriends");
        Result result = new Result(196611, "This api is deprecated.");
        // The listener always gets the error together with two empty lists, never null.
        listener.onReceived(result, new ArrayList<>(), new ArrayList<>());
    }

    public void requestGoogleMapping(final Context context, final String googlePlusId, final String networkUserId, final GoogleMappingCallback callback) {

        final SessionImpl session = SessionImpl.getInstance();

        // Sends the session's auth URL, player id and game token with the game code, the Google+
        // id and the network user id.
        GooglePlusNetworkManager.googleMapping(session.getUrl("authUrl"), session.getPlayerID(), Configuration.getGameCode(), session.getGameToken(), googlePlusId, networkUserId, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String nsoDataStr) {
                if (result.isSuccess()) {
                    try {
                        // json 파일 파싱
                        JSONObject jObject = new JSONObject(nsoDataStr); // json
                        // A missing resultCode defaults to -1, so only an explicit 200 (HTTP_OK)
                        // counts as success; any other code becomes 65538.
                        int _resultCode = jObject.optInt("resultCode", -1);
                        // getString throws when resultMessage is missing, so such a body ends as
                        // 196613 even if resultCode is 200.
                        String _resultMessage = jObject.getString("resultMessage");

                        if (_resultCode != HttpURLConnection.HTTP_OK) {
                            result = new Result(65538, "auth server error. resultCode : " + _resultCode + ", resultMessage : " + _resultMessage);
                        } else {
                            // The value is not used, but the call throws when resultData is
                            // absent. A 200 body without it therefore fails with 196613 before the
                            // mapping is saved.
                            jObject.getJSONObject("resultData");
                            // The cached mapping lets later sign-ins for this network user id skip
                            // the server call.
                            GoogleMappingDataManager.saveMapping(context, networkUserId);

                            // Auto Sign 여부 저장
                            GoogleMappingDataManager.saveAutoSignCheck(context);

                            result = new Result(0, "Success");
                        }
                        callback.onReceived(result);
                    } catch (JSONException e) {
                        // JSON 파싱 실패
                        e.printStackTrace();
                        // Parse failures reach the callback as 196613 with the parser's message.
                        result = new Result(196613, e.getMessage());
                        callback.onReceived(result);
                    }
                } else {
                    // 네트워크 정상 연결 실패
                    callback.onReceived(result);
                }
            }
        });
    }

    public void requestMyProfile(final Context context, final GooglePlus.RequestMyProfileListener listener) {
        Log.v(TAG, "requestMyProfile");

        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        // Any status other than SUCCESS shows Google's error notification and returns the raw
        // status under GOOGLEPLUS_DOMAIN, with a message listing several status names.
        int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log.e(TAG, "isGooglePlayServicesAvailable : " + result);
            googleApiAvailability.showErrorNotification(context, result);

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("SERVICE_MISSING 1");
            stringBuffer.append("\n");
            stringBuffer.append("SERVICE_VERSION_UPDATE_REQUIRED 2");
            stringBuffer.append("\n");
            stringBuffer.append("SERVICE_DISABLED 3");
            stringBuffer.append("\n");
            stringBuffer.append("SERVICE_INVALID 9");
            stringBuffer.append("\n");
            stringBuffer.append("GooglePlayServices is not available : " + result);
            listener.onReceived(new Result("GOOGLEPLUS_DOMAIN", result, stringBuffer.toString()), null);
            return;
        }

        // A null googleAuth means no sign-in flow has run in this process, which is reported as
        // 196609.
        if (googleAuth == null) {
            Log.d(TAG, "google is not logined");
            listener.onReceived(new Result(196609, "google is not logined"), null);
            return;
        }

        // Profile data comes from the Play Games account last signed in, read through the given
        // context.
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if(googleSignInAccount != null) {
            Games.getPlayersClient(context, googleSignInAccount).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(Task<Player> task) {

                    // getResult is called only when the task succeeded; the null player check covers a
                    // task that succeeds with no data.
                    Player player = task.isSuccessful() ? task.getResult() : null;

                    // A failed task and a successful task without a player both take the error
                    // branch.
                    if (task.isSuccessful() && player != null) {
                        Result result = new Result(0, "Success");
                        GooglePlus.GooglePlusProfile googlePlusProfile = new GooglePlus.GooglePlusProfile(player);
                        // The profile carries the Zalvovan player ID from the session, not an ID
                        // from Google.
                        googlePlusProfile.setPlayerID(SessionImpl.getInstance().getPlayerID());

                        // Reports the profile fetch to the SDK log, tagged with this channel's
                        // code.
                        ZalvovanLog.getMyProfile(getCode());

                        listener.onReceived(result, googlePlusProfile);
                    } else {
                        Exception e = task.getException();
                        Log.e(TAG, "" + e);
                        // When the exception is null, the string concatenation gives the message
                        // "null"; otherwise the exception's own message is used.
                        String message = "" + e;
                        if (e != null) {
                            message = e.getMessage();
                        }
                        Result result = new Result(196609, message);
                        listener.onReceived(result, null);
                    }
                }
            });
        } else {
            // Without a last signed-in account the listener gets 196609 and a null profile.
            Log.e(TAG, "googleSignInAccount is not connected");
            listener.onReceived(new Result(196609, "googleSignInAccount is not connected"), null);
        }
    }

    /**
     * requestGoogleMapping calls this exactly once per request, with success, a server error, a
     * parse error or the transport failure.
     */
    public interface GoogleMappingCallback {
        void onReceived(Result result);
    }

    /**
     * The id and token are non-null only on success paths; every failure path in this class passes
     * null for both.
     */
    public interface SignInCallback {
        public void onSignIn(Result result, String id, String token);
    }
}
