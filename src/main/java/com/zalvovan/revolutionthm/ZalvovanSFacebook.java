/*
 * Bridges a profile request to native code. requestMyProfile asks the Facebook class for the
 * player's own profile and passes the outcome to native OnRequestMyProfile. Initialize stores the
 * activity.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvovan.Facebook;
import com.zalvovan.Result;

import java.util.ArrayList;
import java.util.List;

public class ZalvovanSFacebook {
    private static Activity activity;
    private static String logTag = "NEO-NETMARBLES-FACEBOOK";

    public static native void OnRequestFriendsProfile(boolean success, List<List<String>> profileList, String nextCursor);
    public static native void OnPostFeedSuccess();
    public static native void OnRequestMyProfile(boolean success, List<String> profileInfo);

    public static void Initialize(Context mainActivity) {
        activity = (Activity) mainActivity;

    }

    public static void requestPlayerIDStart(final String key ) {
}

    public static void _setPlayerID(String key, String playerID) {
    }

    public static void _requestPlayerIDContinue(String key) {
    }

    public static void openInviteDialog() {
    }

    public static void inviteFriends(String initMessage, String message) {

    }

    public static void deleteInviters( ) {

    }

    public static void requestInviters( ) {

    }

    public static void postFeed(String caption, String linkUrl) {

    }

    public static void postFeedUUI(String caption) {

    }

    public static void postPhoto() {

    }

    public static void requestMyProfile() {
        // The listener runs when the request completes. Nothing here moves it to the UI thread, so
        // the native callback runs on whatever thread delivers the result.
        Facebook.requestMyProfile(new Facebook.RequestMyProfileListener() {
            public void onReceived( Result result, Facebook.FacebookProfile profile ) {
                if (result.isSuccess()) {
                    Log.e(logTag, "requestMyProfile success." );

                    String playerID = profile.getPlayerID();
                    String facebookID = profile.getFacebookID();
                    String name = profile.getName();
                    String profileURL = profile.getProfileImageURL();
                    String profileThumbnail = profile.getProfileThumbnailImageURL();

                    Log.e(logTag, "playerID : " + playerID );
                    Log.e(logTag, "facebookID : " + facebookID );
                    Log.e(logTag, "name : " + name );
                    Log.e(logTag, "profileImageURL : " + profileURL );
                    Log.e(logTag, "profileThumbnailImageURL : " + profileThumbnail );

                    // The list order is fixed: 0 is the player id, 1 the Facebook id, 2 the name,
                    // 3 the profile image URL and 4 the thumbnail URL. Values are added as
                    // returned, so any entry may be null.
                    List<String> profileInfo = new ArrayList<String>();
                    profileInfo.add( playerID );
                    profileInfo.add( facebookID );
                    profileInfo.add( name );
                    profileInfo.add( profileURL );
                    profileInfo.add( profileThumbnail );
                    OnRequestMyProfile(true, profileInfo);
                }
                else {
                    Log.i(logTag, "requestMyProfile fail. " + result );

                    // On failure native code receives null instead of a list, so the success flag
                    // must be checked before the list is read.
                    OnRequestMyProfile(false, null);
                }
            }
        });
    }
}
