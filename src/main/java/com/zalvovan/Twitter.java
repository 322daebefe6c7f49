package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.twitter.TwitterImpl;
import com.twitter.sdk.android.core.models.User;

/**
 * 트위터 관련 동작 처리를 하는 객체.
 * Session을 통하여 트위터 사용이 가능함.
 *
 */
public class Twitter {
    private static final String TAG = Twitter.class.getSimpleName();

    /**
     * The listener interface for receiving requestMyProfile related events.
     * The class that is interested in processing a request my profile related event
     * implements this interface, and the object created with that class is registered
     * with a component which support it. Then the object's
     * onReceived method is called when requestMyProfile related event occurs.
     */
    public interface RequestMyProfileListener {

        /**
         * Request My Profile의 호출 결과를 받아오는 함수.
         *
         * @param result 호출 결과에 대한 오류 정보
         * @param profile 트위터 내 자신의 프로파일.
         */
        void onReceived(Result result, TwitterProfile profile);
    }

    /**
     * 트위터 프로파일.
     */
    public static class TwitterProfile {
        /** The player id. */
        private String playerID;

        /** twitter id. */
        private String twitterID;

        /** The nickname. */
        private String nickname;

        /** The profile image url. */
        private String profileImageURL;

        /** The formatted screen name. */
        private String formattedScreenName;

        /**
         * Instantiates a new twitter profile.
         */
        public TwitterProfile() {}

        /**
         * Instantiates a new twitter profile.
         *
         * @param user the user
         * @param playerID the player id
         */
        public TwitterProfile(User user, String playerID) {
            // The profile is copied from the Twitter SDK user once; later changes to the user
            // object are not reflected here.
            this.playerID = playerID;
            // The numeric Twitter id is stored as its decimal string form.
            this.twitterID = String.valueOf(user.id);
            this.nickname = user.name;
            this.profileImageURL = user.profileImageUrl;
            this.formattedScreenName = user.screenName;
        }

        /**
         * player ID (게임 회원번호)를 할당함.
         * @param playerID player ID
         */
        public void setPlayerID(String playerID) { this.playerID = playerID; }

        /**
         * 게임 회원의 player ID 를 반환함.
         * @return player ID
         */
        public String getPlayerID() { return this.playerID; }

        /**
         * Twitter ID를 할당함.
         * @param twitterID twitter ID
         */
        public void setTwitterID(String twitterID) { this.twitterID = twitterID; }

        /**
         * 유저 twitter ID를 반환함.
         * @return twitter ID
         */
        public String getTwitterID() { return this.twitterID; }

        /**
         * nickname 을 할당함.
         * @param nickname nickname
         */
        public void setNickname(String nickname) { this.nickname = nickname; }

        /**
         * 유저 nickname 을 반환함.
         * @return Twitter nickname
         */
        public String getNickname() { return this.nickname; }

        /**
         * profile image URL 을 할당함.
         * @param profileImageURL profile image URL
         */
        public void setProfileImageURL(String profileImageURL) { this.profileImageURL = profileImageURL; }

        /**
         * 유저의 profile image URL 을 반환함.
         * @return profile image URL
         */
        public String getProfileImageURL() { return this.profileImageURL; }

        /**
         * formatted screen name 을 할당함.
         * @param formattedScreenName formatted screen name
         */
        public void setFormattedScreenName(String formattedScreenName) { this.formattedScreenName = formattedScreenName; }

        /**
         * 유저의 formatted screen name 을 반환함.
         * @return formatted screen name
         */
        public String getFormattedScreenName() { return this.formattedScreenName; }

        @Override
        public String toString() {
            // The output lists every field, including the player ID, so it carries the same data
            // that the callback logs record.
            StringBuffer buf = new StringBuffer();
            buf.append("TwitterProfile{");
            buf.append("playerID=").append(this.playerID).append(",");
            buf.append("twitterID=").append(this.twitterID).append(",");
            buf.append("nickname=").append(this.nickname).append(",");
            buf.append("profileImageURL=").append(this.profileImageURL).append(",");
            buf.append("formattedScreenName=").append(this.formattedScreenName);
            buf.append("}");

            return buf.toString();
        }
    }

    /**
     * 자신의 트위터 프로파일을 가져옴.
     *
     * @param listener 트위터 프로파일을 전달 받기위한 listener {@link RequestMyProfileListener}
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        // This text describes the listener only by its default object string; it is logged and
        // reported with the API call.
        String parameters = new StringBuilder()
                .append("Parameters\n")
                .append("listener : ").append(listener)
                .toString();

        Log.APICalled("void Twitter.requestMyProfile()", parameters);
        Log.d(TAG, parameters);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity activity = activityManager.getActivity();
        
        // Without an activity there is no UI thread to post to, so failure is reported
        // synchronously on the caller's thread with code 196610.
        if(activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            // This profile is built only for the log text; the listener receives a separate,
            // equally empty instance.
            TwitterProfile profile = new TwitterProfile();

            String callback = new StringBuilder()
                    .append(result)
                    .append("\n")
                    .append("profile: ").append(profile)
                    .toString();

            Log.d(TAG, "requestMyProfile_callback " + callback);
            Log.APICallback("void Twitter.requestMyProfile()", callback);

            // A null listener is allowed: the call is still logged, but nobody is notified.
            if(listener != null) {
                listener.onReceived(result, new TwitterProfile());
            }
        } else {
            // The wrapper logs every result before handing it on, so logging happens even when the
            // caller passed no listener.
            RequestMyProfileListener wrappedListener = new RequestMyProfileListener() {
                @Override
                public void onReceived(Result result, TwitterProfile profile) {
                    String callback = new StringBuilder()
                            .append(result)
                            .append("\n")
                            .append("profile: ").append(profile)
                            .toString();

                    Log.d(TAG, "requestMyProfile_callback " + callback);
                    Log.APICallback("void Twitter.requestMyProfile()", callback);

                    if(listener != null) {
                        // Delivery is posted to the activity's UI thread, so callers may touch
                        // views in onReceived regardless of which thread TwitterImpl answers on.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReceived(result, profile);
                            }
                        });
                    }
                }
            };

            TwitterImpl twitterImpl = TwitterImpl.getInstance();
            // The call returns at once; the outcome arrives only through the wrapped listener.
            twitterImpl.requestMyProfile(wrappedListener);

        }
    }
}
