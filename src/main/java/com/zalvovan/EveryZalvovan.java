/*
 * Exposes two static requests, one for the player's own profile and one for friend lists. Each
 * looks up the current Activity from ActivityManager and hands the work to EveryZalvovanImpl with
 * the application context. Each call logs its name and parameters through Log.APICalled. It then
 * either fails at once with a Result of code 196610 when no Activity is registered, or wraps the
 * caller's listener in one that logs the outcome through Log.APICallback and posts delivery to the
 * Activity's UI thread. EveryZalvovanProfile is the value type these callbacks carry, filled from
 * server JSON or through setters.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.everynetmarble.EveryZalvovanImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EveryZalvovan {
    public static final String CHANNEL_NAME = "EveryZalvovan";
    /**
     * The class's fully qualified name serves as the log tag for every message here, including
     * those from the profile JSON constructor.
     */
    private static final String TAG = EveryZalvovan.class.getName();

    public static void setEnableAuthenticationView(boolean isEnable)
    {
    }

    /**
     * Holds one player's profile; every field starts null and stays null unless a setter or the
     * JSON constructor assigns it, so a listener must expect all-null fields from the failure path
     * of requestMyProfile.
     */
    public static class EveryZalvovanProfile {
        private String playerID;
        private String everyZalvovanID;
        private String nickname;
        private String profileImageURL;
        private String profileThumbnailImageURL;
        private String statusMessage;

        public EveryZalvovanProfile() {
        }

        /**
         * Maps server keys to fields: "cn" becomes everyZalvovanID and "introduceText" becomes
         * statusMessage; playerID is not read from the JSON.
         */
        public EveryZalvovanProfile(JSONObject json) {
            // The whole JSON is logged at verbose level before it is read; missing keys then
            // become empty strings through optString, not null.
            Log.v(TAG, "json = " + json.toString());
            
            everyZalvovanID = json.optString("cn");
            nickname = json.optString("nickname");
            statusMessage = json.optString("introduceText");
            profileImageURL = json.optString("profileImage");
            profileThumbnailImageURL = json.optString("profileThumbnailImage");
        }

        public void setPlayerID(String player_id) {
            this.playerID = player_id;
        }

        public String getPlayerID() {
            return playerID;
        }

        public void setEveryZalvovanID(String id) {
            everyZalvovanID = id;
        }

        public String getEveryZalvovanID() {
            return everyZalvovanID;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getNickname() {
            return nickname;
        }

        public void setProfileImageURL(String url) {
            profileImageURL = url;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }

        public void setProfileThumbnailImageURL(String url) {
            profileThumbnailImageURL = url;
        }

        public String getProfileThumbnailImageURL() {
            return profileThumbnailImageURL;
        }

        public void setStatusMessage(String status_message) {
            statusMessage = status_message;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        /**
         * Null fields print as the word null, e.g. a profile from the no-argument constructor
         * gives playerID=null through statusMessage=null.
         */
        @Override
        public String toString() {
            StringBuffer out = new StringBuffer();

            out.append("EveryZalvovanProfile{");
            out.append("playerID=").append(playerID);
            out.append(",everyZalvovanID=").append(everyZalvovanID);
            out.append(",nickname=").append(nickname);
            out.append(",profileImageURL=").append(profileImageURL);
            out.append(",profileThumbnailImageURL=").append(profileThumbnailImageURL);
            out.append(",statusMessage=").append(statusMessage);
            out.append("}");

            return out.toString();
        }
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, EveryZalvovanProfile everyZalvovanMyProfile);
    }

    public interface RequestFriendsListener {
        void onReceived(Result result, List<EveryZalvovanProfile> app_buddy_list, List<EveryZalvovanProfile> buddy_list);
    }

    /**
     * The listener may be null; it is then skipped, while the request still runs and both log
     * calls still happen.
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        String formatString = "Parameters\nlistener : %s";
        String APIName = "void EveryZalvovan.requestMyProfile()";
        String APIParam = String.format(formatString, listener);

        Log.APICalled(APIName, APIParam);
        Log.d(TAG, APIParam);

        {
            // An Activity must already be registered with ActivityManager; it supplies the
            // application context and also the UI thread the callback is posted to.
            final Activity activity = ActivityManager.getInstance().getActivity();
            if(activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");

                Result result = new Result(196610, "Activity is null");
                EveryZalvovanProfile profile = new EveryZalvovanProfile();

                String callbackParam = String.format("%s\nprofile : %s", result, profile);

                Log.d(TAG, "requestMyProfile_callback " + callbackParam);
                Log.APICallback(APIName, callbackParam);
                // On this failure path the listener is called synchronously on the caller's
                // thread, unlike the success path, which posts to the UI thread.
                if (listener != null) {
                    listener.onReceived(result, profile);
                }
                return;
            }

            // The wrapper logs on whatever thread the implementation calls back on; only the
            // hand-off to the caller's listener is moved to the UI thread through the captured
            // activity.
            RequestMyProfileListener l = new RequestMyProfileListener() {
                @Override
                public void onReceived(final Result result, final EveryZalvovanProfile profile) {

                    String callbackParam = String.format("%s\nprofile : %s", result, profile);

                    Log.d(TAG, "requestMyProfile_callback " + callbackParam);
                    Log.APICallback(APIName, callbackParam);

                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReceived(result, profile);
                            }
                        });
                    }
                }
            };
            // Only the application context goes to the implementation; the Activity stays captured
            // in the wrapper for runOnUiThread.
            EveryZalvovanImpl.getInstance().requestMyProfile(activity.getApplicationContext(), l);
        }
    }


    /**
     * Follows the same steps as requestMyProfile, but the callback carries two lists of profiles:
     * the app buddy list first, then the buddy list.
     */
    public static void requestFriends(final RequestFriendsListener listener) {
        String formatString = "Parameters\nlistener : %s";
        String APIName = "void EveryZalvovan.requestFriends()";
        String APIParam = String.format(formatString, listener);

        Log.APICalled(APIName, APIParam);
        Log.d(TAG, APIParam);

        {
            final Activity activity = ActivityManager.getInstance().getActivity();
            if(activity == null) {
                Log.e(TAG, "Session.createSession(Activity activity) not called");
                Result result = new Result(196610, "Activity is null");

                List<EveryZalvovanProfile> listAppBuddys = new ArrayList<>();
                List<EveryZalvovanProfile> listFriendBuddys = new ArrayList<>();


                String callbackParam = String.format("%s\nappBuddyList : %s\nbuddyList : %s", result, listAppBuddys, listFriendBuddys);

                Log.d(TAG, "requestFriends_callback " + callbackParam);
                Log.APICallback(APIName, callbackParam);
                if (listener != null) {
                    // Empty lists are passed, never null, so a listener can iterate without a null
                    // check; they are new instances, not the ones formatted into the log line
                    // above.
                    listener.onReceived(result, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());
                }
                return;
            }

            RequestFriendsListener l = new RequestFriendsListener() {
                @Override
                public void onReceived(final Result result, final List<EveryZalvovanProfile> appBuddyList, final List<EveryZalvovanProfile> buddyList) {

                    String callbackParam = String.format("%s\nappBuddyList : %s\nbuddyList : %s", result, appBuddyList, buddyList);

                    Log.d(TAG, "requestMyProfile_callback " + callbackParam);
                    Log.APICallback(APIName, callbackParam);

                    if (listener != null) {
                        // Both lists are handed to the UI thread exactly as the implementation
                        // delivered them; nothing here copies them.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReceived(result, appBuddyList, buddyList);
                            }
                        });
                    }
                }
            };
            EveryZalvovanImpl.getInstance().requestFriends(activity.getApplicationContext(), l);
        }
    }
}
