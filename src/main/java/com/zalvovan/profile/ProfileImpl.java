/*
 * Implements the profile plug-in as a lazily created singleton that sets and fetches tags for the
 * current player. Each public tag method validates its input and the session's game token,
 * reporting a failure straight to the listener and returning without a network call; otherwise it
 * fills a ProfileNetwork.TagDetails from SessionImpl, sends it through ProfileNetwork, and turns
 * the server's JSON reply into a Result for the listener. A character ID passed to setCharacterID
 * is mirrored into the network-header and log extension caches and cleared again when a session is
 * initialized. On session creation the plug-in version is checked against the one stored by
 * ProfileDataManager, and a version log is sent when it changed.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileImpl implements IRequest {
    private static final String TAG = ProfileImpl.class.getName();

    private static final String VERSION = "1.0.0.4003";

    private final String PROFILE_URL_KEY = "profilesUrl";

    private final int ERROR_CODE_SUCCESS = 0;

    private final String NETWORK_CHARACTER_ID_KEY = "NMCharacterID";
    private final String LOG_CHARACTER_ID_KEY = "I_NMCharacterID";

    /**
     * Last value given to setCharacterID; onInitializedSession reads it to decide whether the
     * caches need clearing.
     */
    private String characterID;

    private ProfileImpl() {
        Log.i(TAG, "[Plug-in Version] Profile : " + VERSION);
    }

    public static ProfileImpl getInstance() {
        return ProfileImplHolder.instance;
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    private static class ProfileImplHolder {
        static final ProfileImpl instance = new ProfileImpl();
    }

    /**
     * Clears both caches so request headers and log fields drop the ID together.
     */
    private void removeCharacterID() {
        //remove network header
        NetworkExtensionCache.getInstance().remove(NETWORK_CHARACTER_ID_KEY);
        //remove log info
        LogExtensionCache.getInstance().remove(LOG_CHARACTER_ID_KEY);
    }

    public void setCharacterID(final String characterID) {
        com.zalvovan.Log.v(TAG, "(before) CharacterID : " + this.characterID);
        this.characterID = characterID;
        com.zalvovan.Log.v(TAG, "(after) CharacterID : " + this.characterID);

        // A null or empty ID clears the cached header and log entries instead of storing an empty
        // value.
        if (TextUtils.isEmpty(characterID)) {
            removeCharacterID();
        } else {
            //update network header
            NetworkExtensionCache.getInstance().put(NETWORK_CHARACTER_ID_KEY, characterID);
            //update log info
            LogExtensionCache.getInstance().put(LOG_CHARACTER_ID_KEY, characterID);
        }
    }

    /**
     * Shared by both setTag overloads after they validate input; characterID may be null, and
     * ProfileNetwork then leaves it out of the request body.
     */
    private void requestSetTag(final String tag, final String characterID, final Profile.SetTagListener listener) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        // Without a configured profiles URL the listener gets a failure and no request is sent.
        final String profileUrl = sessionImpl.getUrl(PROFILE_URL_KEY);

        if (TextUtils.isEmpty(profileUrl)) {
            final String message = "profilesUrl is null or empty. please contact ZalvovanS team";
            com.zalvovan.Log.e(TAG, message);

            Result result = new Result(65538, message);
            listener.onReceived(result);
            return ;
        }

        ProfileNetwork.TagDetails tagDetails = new ProfileNetwork.TagDetails();
        tagDetails.appCode               = Configuration.getGameCode();
        tagDetails.gameToken             = sessionImpl.getGameToken();
        tagDetails.joinedCountryCode     = sessionImpl.getJoinedCountryCode();
        tagDetails.playerId              = sessionImpl.getPlayerID();
        tagDetails.tagCode               = tag;
        tagDetails.characterId           = characterID;

        // The listener is called from the HTTP task's callback, so here it runs asynchronously,
        // while on the early-return path above it runs synchronously.
        ProfileNetwork.setTag(profileUrl, tagDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                com.zalvovan.Log.v(TAG, "setTag response : " + response);
                // A transport success still becomes a failure when the JSON errorCode is not 0; a
                // missing errorCode reads as -1 and so also counts as a failure.
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        final int errorCode = jsonObject.optInt("errorCode", -1);

                        // return success or failure
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            final String errorMessage = jsonObject.optString("errorMessage");

                            String message = "ZalvovanS." + "Tag Server error(" + errorCode + ") : " + errorMessage;
                            com.zalvovan.Log.w(TAG, message);
                            result = new Result(65538, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                // On transport failure the original result is passed through unchanged.
                listener.onReceived(result);
            }
        });
    }

    public void setTag(final String tag, final Profile.SetTagListener listener) {
        if (TextUtils.isEmpty(tag)) {
            final String message = "'tag' is null or empty";
            com.zalvovan.Log.e(TAG, message);
            Result result = new Result(196610, message);
            listener.onReceived(result);
            return ;
        }

        final SessionImpl sessionImpl = SessionImpl.getInstance();

        String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            final String message = "'gameToken' is null or empty";
            com.zalvovan.Log.e(TAG, message);

            Result result = new Result(196609, message);
            listener.onReceived(result);
            return ;
        }

        // This overload sends no character ID.
        requestSetTag(tag, null, listener);
    }

    /**
     * Unlike the two-argument form, this one also rejects an empty characterID, using the same
     * code as for an empty tag.
     */
    public void setTag(final String tag, final String characterID, final Profile.SetTagListener listener) {
        if (TextUtils.isEmpty(tag)) {
            final String message = "'tag' is null or empty";
            com.zalvovan.Log.e(TAG, message);
            Result result = new Result(196610, message);
            listener.onReceived(result);
            return ;
        }

        if (TextUtils.isEmpty(characterID)) {
            final String message = "'characterID' is null or empty";
            com.zalvovan.Log.e(TAG, message);
            Result result = new Result(196610, message);
            listener.onReceived(result);
            return ;
        }

        final SessionImpl sessionImpl = SessionImpl.getInstance();

        String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            final String message = "'gameToken' is null or empty";
            com.zalvovan.Log.e(TAG, message);

            Result result = new Result(196609, message);
            listener.onReceived(result);
            return ;
        }

        requestSetTag(tag, characterID, listener);
    }

    private void requestGetTag(final String characterID, final Profile.RequestMyTagListener listener) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final String profileUrl = sessionImpl.getUrl(PROFILE_URL_KEY);

        if (TextUtils.isEmpty(profileUrl)) {
            final String message = "profilesUrl is null or empty. please contact ZalvovanS team";
            com.zalvovan.Log.e(TAG, message);

            Result result = new Result(65538, message);
            listener.onReceived(result, new ArrayList<String>());
            return ;
        }

        // The get request carries only the app code, player ID and optional character ID; no game
        // token is sent, though callers still require one to be present.
        ProfileNetwork.TagDetails tagDetails = new ProfileNetwork.TagDetails();
        tagDetails.appCode               = Configuration.getGameCode();
        tagDetails.playerId              = sessionImpl.getPlayerID();
        tagDetails.characterId           = characterID;

        ProfileNetwork.getTag(profileUrl, tagDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // Built fresh for each reply and passed to the listener on every outcome,
                // including failures.
                List<String> tagList = new ArrayList<>();

                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        final int errorCode = jsonObject.optInt("errorCode", -1);

                        // return success or failure
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            final String errorMessage = jsonObject.optString("errorMessage");
                            String message = "ZalvovanS." + "Tag Server error(" + errorCode + ") : " + errorMessage;
                            com.zalvovan.Log.w(TAG, message);

                            result = new Result(65538, message);
                        } else {
                            // getJSONArray throws when resultData is missing or not an array, and
                            // the catch below turns that into the parse-failure result; entries
                            // with an empty tagCode are skipped.
                            JSONArray resultData = jsonObject.getJSONArray("resultData");

                            String tagCode;
                            JSONObject obj;
                            for(int i = 0; i < resultData.length(); ++i) {
                                obj = resultData.getJSONObject(i);
                                tagCode = obj.optString("tagCode");
                                if (TextUtils.isEmpty(tagCode) == false) {
                                    tagList.add(tagCode);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }
                listener.onReceived(result, tagList);
            }
        });
    }

    public void requestMyTag(final Profile.RequestMyTagListener listener) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();

        String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            final String message = "'gameToken' is null or empty";
            com.zalvovan.Log.e(TAG, message);

            Result result = new Result(196609, message);
            listener.onReceived(result, new ArrayList<String>());
            return ;
        }

        // A null character ID asks for the tags of the player as a whole.
        requestGetTag(null, listener);
    }

    public void requestMyTag(final String characterID, final Profile.RequestMyTagListener listener) {
        if (TextUtils.isEmpty(characterID)) {
            final String message = "'characterID' is null or empty";
            com.zalvovan.Log.e(TAG, message);
            Result result = new Result(196610, message);
            listener.onReceived(result, new ArrayList<String>());
            return ;
        }

        final SessionImpl sessionImpl = SessionImpl.getInstance();

        String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            final String message = "'gameToken' is null or empty";
            com.zalvovan.Log.e(TAG, message);

            Result result = new Result(196609, message);
            listener.onReceived(result, new ArrayList<String>());
            return ;
        }

        requestGetTag(characterID, listener);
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
    public void onConfigurationChanged(android.content.res.Configuration config) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns true only when the stored version differs from VERSION and then stores VERSION, so
     * the check fires once per change; on a first run the stored default "1.0.0" differs from
     * "1.0.0.4003", so true is returned and later calls return false.
     */
    boolean isNewVersion(final Context context) {
        final String currentVersion = VERSION;
        final String storedVersion = ProfileDataManager.getVersion(context);

        boolean result = false;
        if (!storedVersion.equals(currentVersion)) {
            ProfileDataManager.setVersion(context, currentVersion);
            result = true;
        }
        return result;
    }

    @Override
    public void onCreatedSession() {
        // check new version
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            // send new version profile kit
            final String kitName = "Profile";
            // Sends the version log only on the call where isNewVersion detected a change.
            final String version = VERSION;
            final String gameCode = ConfigurationImpl.getInstance().getGameCode();
            ProfileLog.sendNewVersion(kitName, version, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
        // The ID is cleared only when one was set, so a new session starts without the previous
        // character's header or log field.
        if (TextUtils.isEmpty(characterID) == false) {
            characterID = null;
            removeCharacterID();
        }
    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int updateData) {

    }
}
