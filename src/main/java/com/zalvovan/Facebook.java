package com.zalvovan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.facebook.FacebookImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 페이스북 연동에 대한 API를 제공하는 클래스
 **/
public class Facebook {
    /**
     * 페이스북 채널명을 나타내는 상수
     */
    public static final String CHANNEL_NAME = "Facebook";

    /**
     * 요청 권한 목록을 설정한다.
     *
     * @param permissions 페이스북 권한 목록
     */
    public static void addPermissions(List<String> permissions) {
        // Replaces any previously set list rather than merging with it. Passing null clears it
        // back to the initial state.
        facebookPermissions = permissions;
    }

    /**
     * 이전에 초대한 적이 있는 친구 목록를 삭제한다.
     *
     * @param facebookIDList 삭제할 ID 목록
     * @param listener       목록 삭제 결과를 받을 {@link DeleteInvitersListener} 리스너
     */
    public static void deleteInviters(List<String> facebookIDList, final DeleteInvitersListener listener) {
        // Arguments are logged through string concatenation, so a null list or listener shows as
        // "null" instead of throwing.
        String parameterString = "Parameters"
                + "\nplayerIDList : " + facebookIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.deleteInviters()", parameterString);
        Log.d(LOG_TAG, parameterString);

        // The Activity is required only to post the callback to the UI thread. Without it the call
        // never reaches FacebookImpl and fails immediately.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            // 196610 is the result code this class reports whenever no Activity is registered.
            // Every API method here uses the same code and message, so callers can test for it in
            // one place.
            final Result result = new Result(196610, "Activity is null");
            String resultString = result.toString();
            Log.d(LOG_TAG, "deleteInvitersListener_callback " + resultString);
            Log.APICallback("void Facebook.deleteInviters()", resultString);

            // The no-Activity failure is delivered synchronously on the caller's own thread,
            // before deleteInviters returns, unlike the success path, which is posted with
            // runOnUiThread. Listeners must handle both timings.
            if (listener != null) {
                listener.onDelete(result);
            }
            return;
        }

        DeleteInvitersListener deleteInvitersListener = new DeleteInvitersListener() {
            @Override
            public void onDelete(final Result result) {
                String resultString = result.toString();
                Log.d(LOG_TAG, "deleteInvitersListener_callback " + resultString);
                Log.APICallback("void Facebook.deleteInviters()", resultString);
				if (listener != null) {
					// The Activity was captured when deleteInviters was called, so the result is
					// posted to that Activity even if a different one is current by the time
					// FacebookImpl answers.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onDelete(result);
						}
					});
				}
			}
		};

        // facebookIDList is passed on without being checked or copied. Changes the caller makes to
        // it afterwards may affect the request.
        FacebookImpl.getInstance().deleteInviters(facebookIDList, deleteInvitersListener);
    }

    /**
     * 게임 내 친구들을 초대한다.
     *
     * @param message  요청 페이지에 표시될 메시지
     * @param title    요청 페이지에 표시될 제목
     * @param listener 초대 결과를 받을 {@link InviteFriendsListener} 리스너
     */
    public static void inviteFriends(String message, String title, final InviteFriendsListener listener) {
        String parameterString = "Parameters"
                + "\nmessage : " + message
                + "\ntitle : " + title
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.inviteFriends()", parameterString);
        Log.d(LOG_TAG, parameterString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, "Activity is null");
            List<String> facebookIDList = new ArrayList<String>();

            String resultString = result + "\nfacebookIDList : " + facebookIDList;
            Log.d(LOG_TAG, "inviteFriends_callback " + resultString);
            Log.APICallback("void Facebook.inviteFriends()", resultString);
            if (listener != null) {
                // On failure the listener gets a new empty list rather than null, so it can
                // iterate without a null check. The same holds for the other list, map and profile
                // results in this class.
                listener.onInvite(result, new ArrayList<String>());
            }
            return;
        }

        InviteFriendsListener inviteFriendsListener = new InviteFriendsListener() {
            @Override
            public void onInvite(final Result result, final List<String> facebookIDList) {
                String resultString = result + "\nfacebookIDList : " + facebookIDList;
                Log.d(LOG_TAG, "inviteFriends_callback " + resultString);
                Log.APICallback("void Facebook.inviteFriends()", resultString);
                if (listener != null) {
                    // The list handed over by FacebookImpl is passed through as is, and the
                    // listener reads it later on the UI thread, so it is read after this callback
                    // has returned.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInvite(result, facebookIDList);
                        }
                    });
                }
            }
        };

        // message and title are forwarded unchecked. Any rules about empty or null values are left
        // to FacebookImpl.
        FacebookImpl.getInstance().inviteFriends(message, title, inviteFriendsListener);
    }

    /**
     * 특정한 사진과 메시지를 페이스북 내에 포스팅한다.
     *
     * @param message  포스팅할 메시지
     * @param image    포스팅할 사진 {@link Bitmap}
     * @param listener 포스팅 결과를 받는 {@link PostPhotoListener} 리스너
     */
    public static void postPhoto(String message, Bitmap image, final PostPhotoListener listener) {
        String parameterString = "Parameters"
                + "\nmessage : " + message
                + "\nimage : " + image
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.postPhoto()", parameterString);
        Log.d(LOG_TAG, parameterString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, "Activity is null");
            String resultString = result.toString();
            Log.d(LOG_TAG, "postPhoto_callback " + resultString);
            Log.APICallback("void Facebook.postPhoto()", resultString);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }

        PostPhotoListener postPhotoListener = new PostPhotoListener() {
            @Override
            public void onPost(final Result result) {
                String resultString = result.toString();
                Log.d(LOG_TAG, "postPhoto_callback " + resultString);
                Log.APICallback("void Facebook.postPhoto()", resultString);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // The Bitmap is logged only through its toString and is passed to FacebookImpl without
        // being copied or recycled here. Its lifetime remains the caller's responsibility.
        FacebookImpl.getInstance().postPhoto(message, image, postPhotoListener);
    }

    /**
     * 특정한 링크 정보를 페이스북 내에 포스팅한다.
     *
     * @param name        포스팅할 이름 정보
     * @param picture     포스팅할 사진 정보
     * @param link        포스팅할 링크 정보
     * @param caption     포스팅할 하위 링크 정보
     * @param description 포스팅할 내용 정보
     * @param extraData   추가적으로 보내고 싶은 데이터 정보
     * @param listener    포스팅 결과를 받는 {@link PostStatusUpdateListener} 리스너
     */
    public static void postStatusUpdate(String name, String picture, String link, String caption, String description,
                                        Map<String, String> extraData, final PostStatusUpdateListener listener) {
        String parameterString = "Parameters"
                + "\nname : " + name
                + "\npicture : " + picture
                + "\nlink : " + link
                + "\ncaption : " + caption
                + "\ndescription : " + description
                + "\nextras : " + extraData
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.postStatusUpdate()", parameterString);
        Log.d(LOG_TAG, parameterString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, "Activity is null");
            String resultString = result.toString();
            Log.d(LOG_TAG, "postStatusUpdate_callback " + resultString);
            Log.APICallback("void Facebook.postStatusUpdate()", resultString);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }

        PostStatusUpdateListener postStatusUpdateListener = new PostStatusUpdateListener() {
            @Override
            public void onPost(final Result result) {
                String resultString = result.toString();
                Log.d(LOG_TAG, "postStatusUpdate_callback " + resultString);
                Log.APICallback("void Facebook.postStatusUpdate()", resultString);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // This overload forwards extraData to FacebookImpl unchanged. A null map is logged as
        // "null" and passed through.
        FacebookImpl.getInstance().postStatusUpdate(name, picture, link, caption, description,
                extraData, postStatusUpdateListener);
    }


    /**
     * 페이스북 친구 목록을 조회한다.
     *
     * @param listener 친구 조회 결과를 받을 {@link RequestFriendsListener} 리스너
     */
    public static void requestFriends(final RequestFriendsListener listener) {
        String parameterString = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.requestFriends()", parameterString);
        Log.d(LOG_TAG, parameterString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, "Activity is null");
            List<FacebookProfile> facebookProfileList = new ArrayList<FacebookProfile>();

            String resultString = result + "\nfacebookProfileList : " + facebookProfileList;
            Log.d(LOG_TAG, "requestFriends_callback " + resultString);
            Log.APICallback("void Facebook.requestFriends()", resultString);

            if (listener != null) {
                listener.onReceived(result, new ArrayList<FacebookProfile>());
            }
            return;
        }

        RequestFriendsListener requestFriendsListener = new RequestFriendsListener() {
            @Override
            public void onReceived(final Result result, final List<FacebookProfile> facebookProfileList) {
                String resultString = result + "\nfacebookProfileList : " + facebookProfileList;
                Log.d(LOG_TAG, "requestFriends_callback " + resultString);
                Log.APICallback("void Facebook.requestFriends()", resultString);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, facebookProfileList);

                        }
                    });
                }
            }
        };

        // Friends are requested through requestFBFriends, and the results arrive through the
        // wrapping listener above.
        FacebookImpl.getInstance().requestFBFriends(requestFriendsListener);
    }

    /**
     * 이전에 초대한 적이 있는 초대자 목록을 조회한다.
     *
     * @param listener 초대자 조회 결과를 받을 {@link RequestInvitersListener} 리스너
     */
    public static void requestInviters(final RequestInvitersListener listener) {
        String parameterString = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.requestInviters()", parameterString);
        Log.d(LOG_TAG, parameterString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            Result result = new Result(196610, "Activity is null");
            List<FacebookProfile> inviterFacebookProfileList = new ArrayList<FacebookProfile>();

            String resultString = result + "\ninviterFacebookProfileList : " + inviterFacebookProfileList;
            Log.d(LOG_TAG, "requestInviters_callback " + resultString);
            Log.APICallback("void Facebook.requestInviters()", resultString);
            if (listener != null) {
                listener.onReceived(result, new ArrayList<FacebookProfile>());
            }
            return;
        }

        RequestInvitersListener requestInvitersListener = new RequestInvitersListener() {
            @Override
            public void onReceived(final Result result, final List<FacebookProfile> inviterFacebookProfileList) {
                String resultString = result + "\ninviterFacebookProfileList : " + inviterFacebookProfileList;
                Log.d(LOG_TAG, "requestInviters_callback " + resultString);
                Log.APICallback("void Facebook.requestInviters()", resultString);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, inviterFacebookProfileList);
                        }
                    });
                }
            }
        };

        FacebookImpl.getInstance().requestInviters(requestInvitersListener);
    }

    /**
     * 페이스북 본인 프로필을 조회한다.
     *
     * @param listener 프로필 조회 결과를 받을 {@link RequestMyProfileListener} 리스너
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        String parameterString = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.requestMyProfile()", parameterString);
        Log.d(LOG_TAG, parameterString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            Result result = new Result(196610, "Activity is null");
            FacebookProfile profile = new FacebookProfile();

            String resultString = result + "\nprofile : " + profile;
            Log.d(LOG_TAG, "requestMyProfile_callback " + resultString);
            Log.APICallback("void Facebook.requestMyProfile()", resultString);
            if (listener != null) {
                // A blank FacebookProfile is passed instead of null. Its ID fields are empty
                // strings, so getProfileImageURL(boolean) on it returns null.
                listener.onReceived(result, new FacebookProfile());
            }
            return;
        }

        RequestMyProfileListener requestMyProfileListener = new RequestMyProfileListener() {
            @Override
            public void onReceived(final Result result, final FacebookProfile profile) {
                String resultString = result + "\nprofile : " + profile;
                Log.d(LOG_TAG, "requestMyProfile_callback " + resultString);
                Log.APICallback("void Facebook.requestMyProfile()", resultString);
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

        FacebookImpl.getInstance().requestMyProfile(requestMyProfileListener);
    }

    /**
     * 페이스북 유저들의 프로필을 조회한다.
     *
     * @param facebookIDList 조회할 친구들의 페이스북 ID 목록
     * @param listener       프로필 조회 결과를 받을 {@link RequestProfilesListener} 리스너
     */
    public static void requestProfiles(List<String> facebookIDList, final RequestProfilesListener listener) {
        String parameterString = "Parameters"
                + "\nchannelIDList : " + facebookIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Facebook.requestProfiles()", parameterString);
        Log.d(LOG_TAG, parameterString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, "Activity is null");
            String resultString = result.toString();
            Log.d(LOG_TAG, "postPhoto_callback " + resultString);
            Log.APICallback("void Facebook.requestProfiles()", resultString);

			if (listener != null) {
				// This failure result carries an empty map, matching the empty results used by the
				// other request methods.
				listener.onReceived(result, new HashMap<String, String>());
			}
			return;
        }

        RequestProfilesListener requestProfilesListener = new RequestProfilesListener() {
            @Override
            public void onReceived(final Result result, final Map<String, String> profilesMap) {
                String resultString = result + "\nprofilesMap : " + profilesMap;
                Log.d(LOG_TAG, "requestProfiles_callback " + resultString);
                Log.APICallback("void Facebook.requestProfiles()", resultString);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profilesMap);

                        }
                    });
                }
            }
        };
        // facebookIDList is forwarded unchecked. The map passed to the listener comes straight
        // from FacebookImpl.
        FacebookImpl.getInstance().requestProfiles(facebookIDList, requestProfilesListener);
    }

    /**
     * 특정한 메시지를 페이스북에 포스팅한다.
     *
     * @param message     포스팅할 메시지
     * @param name        포스팅할 이름 정보
     * @param picture     포스팅할 사진 정보
     * @param link        포스팅할 링크 정보
     * @param caption     포스팅할 하위 링크 정보
     * @param description 포스팅할 내용 정보
     * @param listener    포스팅 결과를 받는 {@link PostStatusUpdateListener} 리스너
     */
    public static void postStatusUpdate(String message, String name, String picture, String link, String caption,
                                        String description, final PostStatusUpdateListener listener) {
        String parameterString = "Parameters"
                + "\nmessage : " + message
                + "\nname : " + name
                + "\npicture : " + picture
                + "\nlink : " + link
                + "\ncaption : " + caption
                + "\ndescription : " + description
                + "\nlistener : " + listener;
        // Both postStatusUpdate overloads log under the same API name, so log entries alone do not
        // tell them apart.
        Log.APICalled("void Facebook.postStatusUpdate()", parameterString);
        Log.d(LOG_TAG, parameterString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, "Activity is null");
            String resultString = result.toString();
            Log.d(LOG_TAG, "postStatusUpdate_callback " + resultString);
            Log.APICallback("void Facebook.postStatusUpdate()", resultString);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }

        PostStatusUpdateListener postStatusUpdateListener = new PostStatusUpdateListener() {
            @Override
            public void onPost(final Result result) {
                String resultString = result.toString();
                Log.d(LOG_TAG, "postStatusUpdate_callback " + resultString);
                Log.APICallback("void Facebook.postStatusUpdate()", resultString);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // Unlike the other overload, this one has a message argument and no extra data map.
        FacebookImpl.getInstance().postStatusUpdate(message, name, picture, link, caption, description, postStatusUpdateListener);
    }


    /**
     * Holds one Facebook user as returned to listeners. The image URLs are derived from facebookID
     * instead of being stored from a response.
     */
    public static class FacebookProfile {
        private String playerID;
        private String facebookID;
        private String name;
        private String profileImageURL;
        private String profileThumbnailImageURL;

        /**
         * Every ID field starts as an empty string rather than null, so toString and the getters
         * return non-null values for a blank profile. The URL fields stay null until first
         * requested.
         */
        public FacebookProfile() {
            this.playerID = new String();
            this.facebookID = new String();
            this.name = new String();
        }

        /**
         * Arguments are stored as given, so null IDs stay null. The URL getters then format the
         * text "null" into the address.
         */
        public FacebookProfile(String playerID, String facebookID, String name) {
            this.playerID = playerID;
            this.facebookID = facebookID;
            this.name = name;
        }

        /**
         * 페이스북에 가입된 유저라면 페이스북 ID를 반환한다.
         *
         * @return 페이스북 ID
         */
        public String getFacebookID() {
            return facebookID;
        }

        /**
         * 페이스북에 가입된 유저라면 이름을 반환한다.
         *
         * @return 페이스북 이름
         */
        public String getName() {
            return name;
        }

        /**
         * 페이스북에 가입된 유저라면 게임 내 플레이어 ID를 반환한다.
         *
         * @return 플레이어 ID
         */
        public String getPlayerID() {
            return playerID;
        }

        /**
         * 페이스북에 가입된 유저라면 페이스북 프로필 이미지 주소를 반환한다.<br>
         * 큰 이미지를 얻는다.
         *
         * @return 프로필 이미지 주소
         */
        public String getProfileImageURL() {
            if (profileImageURL == null) {
                // With an empty facebookID this still returns a URL, with an empty path segment.
                // Only the getProfileImageURL(boolean) overload returns null for a missing ID.
                profileImageURL = String.format("https://graph.facebook.com/%s/picture?type=%s", facebookID, "large");
            }
            return profileImageURL;
        }

        /**
         * 페이스북에 가입된 유저라면 페이스북 프로필 이미지 주소를 반환한다.<br>
         * 작은 이미지를 얻는다.
         *
         * @return 프로필 이미지 주소
         */
        public String getProfileThumbnailImageURL() {
            // Cached the same way as the large image URL, so it keeps the facebookID that was set
            // at the time of the first call.
            if (profileThumbnailImageURL == null) {
                profileThumbnailImageURL = String.format("https://graph.facebook.com/%s/picture?type=%s", facebookID, "small");
            }
            return profileThumbnailImageURL;
        }

        /**
         * Does not clear the cached image URLs. Any URL already built keeps the old ID.
         */
        public void setFacebookID(String facebookID) {
            this.facebookID = facebookID;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public String toString() {
            // Calling the URL getters here fills both caches as a side effect. Logging a profile
            // before setting its ID therefore fixes the URLs to the empty or old ID.
            StringBuffer sb = new StringBuffer();
            sb.append("FacebookProfile")
                    .append("{playerID=").append(playerID)
                    .append(",facebookID=").append(facebookID)
                    .append(",name=").append(name)
                    .append(",profileImageURL=").append(getProfileImageURL())
                    .append(",profileThumbnailImageURL=").append(getProfileThumbnailImageURL())
                    .append("}");

            return sb.toString();
        }

        /**
         * Builds a fresh URL on every call and never touches the cache, so it always reflects the
         * current facebookID.
         */
        public String getProfileImageURL(boolean isThumbnail) {
            // TextUtils.isEmpty treats both null and "" as missing, so profiles made with the
            // no-argument constructor return null here.
            if (TextUtils.isEmpty(facebookID)) { // 페이스북 ID가 없는 유저
                return null;
            }

            return isThumbnail ? String.format("https://graph.facebook.com/%s/picture?type=%s", facebookID, "small") : String.format("https://graph.facebook.com/%s/picture?type=%s", facebookID, "large");
        }
    }

    /**
     * 게임에서 초대한 친구 정보를 삭제하는 요청에 대한 응답을 받을 리스너 클래스
     *
     * @see #deleteInviters(List, DeleteInvitersListener)
     */
    public static interface DeleteInvitersListener {
        /**
         * 초대한 친구 목록 삭제 결과 응답을 받는다.
         *
         * @param result 친구 목록 삭제 결과 정보
         */
        public void onDelete(Result result);
    }

    /**
     * 게임 내 친구들을 초대하는 요청에 대한 응답을 받을 리스너 클래스
     *
     * @see #inviteFriends(String, String, InviteFriendsListener)
     */
    public static interface InviteFriendsListener {
        /**
         * 게임에서 친구 초대 결과 응답을 받는다.
         *
         * @param result         친구 초대 결과 정보
         * @param facebookIDList 초대된 Facebook 사용자들의 ID 목록
         */
        public void onInvite(Result result, List<String> facebookIDList);
    }

    /**
     * 사진과 메시지를 포스팅하는 요청에 대한 응답을 받을 리스너 클래스
     *
     * @see #postPhoto(String, Bitmap, PostPhotoListener)
     */
    public static interface PostPhotoListener {
        /**
         * 특정한 사진과 메시지 페이스북 포스팅에 대한 응답을 받는다.
         *
         * @param result 메시지 포스팅 결과 정보
         */
        public void onPost(Result result);
    }

    /**
     * 페이스북 포스팅 요청에 대한 응답을 받을 리스너 클래스
     *
     * @see #postStatusUpdate(String, String, String, String, String, String, PostStatusUpdateListener)
     */
    public static interface PostStatusUpdateListener {
        /**
         * 특정한 메시지 페이스북 포스팅에 대한 응답을 받는다.
         *
         * @param result 메시지 포스팅 결과 정보
         */
        public void onPost(Result result);
    }

    /**
     * 페이스북 친구 목록 조회 요청에 대한 응답을 받을 리스너 클래스
     *
     * @see #requestFriends(RequestFriendsListener)
     */
    public static interface RequestFriendsListener {
        /**
         * 페이스북 친구 목록 조회 결과 응답을 받는다.
         *
         * @param result               친구 목록 조회 결과 정보
         * @param facebookProfileList  친구 목록
         */
        public void onReceived(Result result, List<FacebookProfile> facebookProfileList);
    }

    /**
     * 페이스북 초대자 목록 조회 요청에 대한 응답을 받을 리스너 클래스
     *
     * @see #requestInviters(RequestInvitersListener)
     */
    public static interface RequestInvitersListener {
        /**
         * 페이스북 초대자 목록 조회 결과 응답을 받는다.
         *
         * @param result                 초대자 조회 결과 정보
         * @param inviterFacebookProfileList 초대자 목록
         */
        public void onReceived(Result result, List<FacebookProfile> inviterFacebookProfileList);
    }

    /**
     * 페이스북 본인 조회 요청에 대한 응답을 받을 리스너 클래스
     *
     * @see #requestMyProfile(RequestMyProfileListener)
     */
    public static interface RequestMyProfileListener {
        /**
         * 페이스북 본인 조회 결과 응답을 받는다.
         *
         * @param result   본인 정보 조회 결과 정보
         * @param profile 페이스북 본인 정보
         */
        public void onReceived(Result result, FacebookProfile profile);
    }

    /**
     * 페이스북 친구들의 프로필을 조회하는 요청에 대한 응답을 받을 리스너 클래스
     *
     * @see #requestProfiles(List, RequestProfilesListener)
     */
    public static interface RequestProfilesListener {
        /**
         * 페이스북 친구 프로필 조회 결과 응답을 받는다.
         *
         * @param result         친구들 프로필 조회 결과 정보
         * @param profilesMap 친구들 프로필 목록
         */
        public void onReceived(Result result, Map<String, String> profilesMap);
    }

    /**
     * Public and mutable, so any code can swap or modify the list. It stays null until
     * addPermissions is called.
     */
    public static List<String> facebookPermissions = null;
    /**
     * Used as the tag for every Log.d and Log.e call in this class.
     */
    private static final String LOG_TAG = "com.zalvovan.Facebook";
}
