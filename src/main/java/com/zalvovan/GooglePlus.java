/*
 * Static entry point for Google Plus sign-in and profile requests that logs each call through Log,
 * fetches the current Activity from ActivityManager and hands the work to the GooglePlusImpl
 * singleton. Each async method wraps the caller's listener in its own listener that logs the
 * result, then posts it to the caller through activity.runOnUiThread. When no Activity is
 * registered, the method does not reach GooglePlusImpl. Instead it calls the listener at once on
 * the calling thread with a Result of code 196610 and message "Activity is null", plus empty data.
 * ADD_PLUS_SCOPE is shared static state kept by a plain setter and getter.
 */
package com.zalvovan;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.googleplus.GooglePlusImpl;

import java.util.ArrayList;
import java.util.List;

public class GooglePlus
{
  /**
   * The fully qualified class name, used as the tag for every Log call in this class.
   */
  private static final String logTag = GooglePlus.class.getName();
  public static final String CHANNEL_NAME = "GooglePlus";
  /**
   * Starts false. Because it is public, code can assign it directly and skip the logging that
   * setAddPlusScope does.
   */
  public static boolean ADD_PLUS_SCOPE;
  
  /**
   * Returns whatever client GooglePlusImpl holds, unchanged, and it may be null. The API entry and
   * return are traced around the lookup.
   */
  @Deprecated
  public static GoogleApiClient getGoogleAPIClient()
  {
    Log.APICalled("GoogleApiClient GooglePlus.getGoogleAPIClient()", null);
    
    GoogleApiClient googleApiClient = 
      GooglePlusImpl.getInstance().getGooglePlusClient();
    // Connection state is read only for a non-null client, so a missing client logs
    // "googleApiClient : null" instead of throwing.
    if (googleApiClient != null) {
      Log.v(logTag, "googleApiClient.isConnected() : " + googleApiClient.isConnected());
    }
    String data = "googleApiClient : " + googleApiClient;
    
    Log.d(logTag, data);

    Log.APIReturn("GoogleApiClient GooglePlus.getGoogleAPIClient()", data);

    return googleApiClient;
  }
  
  /**
   * Hands back GooglePlusImpl's stored connection Bundle as is, which may be null.
   */
  @Deprecated
  public static Bundle getConnectionHint()
  {
    Log.APICalled("Bundle GooglePlus.getConnectionHint()", null);

    Bundle connectionHint = GooglePlusImpl.getInstance().getConnectionHint();
    String data = "connectionHint : " + connectionHint;
    
    Log.d(logTag, data);
    
    Log.APIReturn("Bundle GooglePlus.getConnectionHint()", data);

    return connectionHint;
  }
  
  public static void authenticate(final AuthenticateListener listener)
  {
    String data = "Parameters\nlistener : " + listener;

    Log.APICalled("void GooglePlus.authenticate()", data);
    Log.d(logTag, data);

    // The Activity serves two roles: it is passed to GooglePlusImpl, and it is captured (final) so
    // the callback can post back to its UI thread.
    final Activity activity = ActivityManager.getInstance().getActivity();
    // Failure path: the listener runs synchronously on the caller's thread, before authenticate
    // returns, not through runOnUiThread.
    if (activity == null) {
      Log.e(logTag, "Session.createSession(Activity activity) not called");
      final Result result = new Result(196610, "Activity is null");
      data = "authenticate_callback " + result;
      
      Log.d(logTag, data);
      Log.APICallback("void GooglePlus.authenticate()", result.toString());

      if (listener != null) {
        listener.onAuthenticated(result);
      }
      return;
    }
    
    // The wrapper logs every result, even with no listener, and only then forwards it.
    // runOnUiThread runs the Runnable immediately when already on the UI thread and queues it
    // otherwise.
    GooglePlusImpl.getInstance().authenticate(activity, new AuthenticateListener()
    {
      @Override
      public void onAuthenticated(final Result result)
      {
        String data = "authenticate_callback " + result;
         
        Log.d(logTag, data);
        Log.APICallback("void GooglePlus.authenticate()", result.toString());

        // With a null listener the result is only logged and nothing is delivered.
        if (listener != null)
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              listener.onAuthenticated(result);
            }
          });
      }
    });
  }
  
  /**
   * Same flow as authenticate, but the result carries two profile lists that are passed through
   * unchanged. The failure path gives empty ArrayLists, not null, so listeners can iterate without
   * checks.
   */
  @Deprecated
  public static void requestFriends(final RequestFriendsListener listener)
  {
    String data = "Parameters\nlistener : " + listener;
    
    Log.APICalled("void GooglePlus.requestFriends()", data);
    Log.d(logTag, data);

    final Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null) {
      Log.e(logTag, "Session.createSession(Activity activity) not called");
      final Result result = new Result(196610, "Activity is null");
      final List<GooglePlusProfile> appBuddyList = new ArrayList();
      final List<GooglePlusProfile> buddyList = new ArrayList();
      
      data = result + "\nappBuddyList : " + appBuddyList + "\nbuddyList : " + buddyList;
       
      Log.d(logTag, "requestFriends_callback " + data);
      Log.APICallback("void GooglePlus.requestFriends()", data);

      if (listener != null) {
        listener.onReceived(result, appBuddyList, buddyList);
      }
      return;
    }
    
    // GooglePlusImpl receives the application Context, not the Activity; the Activity is kept only
    // for posting the callback.
    GooglePlusImpl.getInstance().requestFriends(activity.getApplicationContext(), 
      new RequestFriendsListener()
    {
      @Override
      public void onReceived(final Result result, final List<GooglePlus.GooglePlusProfile> appBuddyList, final List<GooglePlus.GooglePlusProfile> buddyList)
      {
        String data = result + "\nappBuddyList : " + appBuddyList + "\nbuddyList : " + buddyList;
         
        Log.d(logTag, "requestFriends_callback " + data);
        Log.APICallback("void GooglePlus.requestFriends()", data);

        if (listener != null) 
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              listener.onReceived(result, appBuddyList, buddyList);
            }
          });
      }
    });
  }
  
  /**
   * Same flow as requestFriends, with one profile instead of two lists. On the failure path the
   * listener gets a new, empty GooglePlusProfile whose four fields are all null.
   */
  public static void requestMyProfile(final RequestMyProfileListener listener)
  {
    String data = "Parameters\nlistener : " + listener;

    Log.APICalled("void GooglePlus.requestMyProfile()", data);
    Log.d(logTag, data);

    final Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null) {
      Log.e(logTag, "Session.createSession(Activity activity) not called");
      Result result = new Result(196610, "Activity is null");
      final GooglePlusProfile profile = new GooglePlusProfile();

      data = result + "\nprofile : " + profile;
       
      Log.d(logTag, "requestMyProfile_callback " + data);
      Log.APICallback("void GooglePlus.requestMyProfile()", data);

      if (listener != null) {
        listener.onReceived(result, new GooglePlusProfile());
      }
      return;
    }
    
    GooglePlusImpl.getInstance().requestMyProfile(activity.getApplicationContext(), 
      new RequestMyProfileListener()
    {
      @Override
      public void onReceived(final Result result, final GooglePlus.GooglePlusProfile profile)
      {
        String data = result + "\nprofile : " + profile;
         
        Log.d(logTag, "requestMyProfile_callback " + data);
        Log.APICallback("void GooglePlus.requestMyProfile()", data);

        if (listener != null)
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              listener.onReceived(result, profile);
            }
          });
      }
    });
  }
  
  /**
   * Logs through android.util.Log directly rather than the Log wrapper, so these lines print even
   * when Configuration.getUseLog() is false.
   */
  public static void setAddPlusScope(boolean enable)
  {
    android.util.Log.i(logTag, "GooglePlus.addPlusScope(" + enable + ")");
    android.util.Log.i(logTag, "addPlusScope(before) " + ADD_PLUS_SCOPE);
    ADD_PLUS_SCOPE = enable;
    android.util.Log.i(logTag, "addPlusScope(after) " + ADD_PLUS_SCOPE);
  }
  
  public static boolean getAddPlusScope()
  {
    return ADD_PLUS_SCOPE;
  }
  
  /**
   * A mutable holder with four String fields, all null until set.
   */
  public static class GooglePlusProfile
  {
    private String playerID;
    private String googlePlusID;
    private String nickname;
    private String profileImageURL;

    public GooglePlusProfile()
    {
    }
    
    /**
     * Copies the player id into googlePlusID, not playerID, which stays null unless setPlayerID is
     * called.
     */
    public GooglePlusProfile(Player player) {
      googlePlusID = player.getPlayerId();
      nickname = player.getDisplayName();
      profileImageURL = player.getIconImageUrl();
    }
    
    public void setPlayerID(String playerID) {
      this.playerID = playerID;
    }
    public String getPlayerID() {
      return playerID;
    }
    public void setGooglePlusID(String googlePlusID) {
      this.googlePlusID = googlePlusID;
    }
    public String getGooglePlusID() {
      return googlePlusID;
    }
    public void setNickname(String nickname) {
      this.nickname = nickname;
    }
    public String getNickname() {
      return nickname;
    }
    public void setProfileImageURL(String profileImageURL) {
      this.profileImageURL = profileImageURL;
    }
    public String getProfileImageURL() {
      return profileImageURL;
    }
    
    @Override
    public String toString()
    {
      // Yields e.g.
      // "GooglePlusProfile{playerID=null,googlePlusID=123,nickname=Ann,profileImageURL=null}",
      // where unset fields print as "null".
      return new StringBuffer().append("GooglePlusProfile{playerID=").append(playerID).append(",").append("googlePlusID=").append(googlePlusID).append(",").append("nickname=").append(nickname).append(",").append("profileImageURL=").append(profileImageURL).append("}").toString();
    }
  }

  public static abstract interface RequestMyProfileListener
  {
    public abstract void onReceived(Result paramResult, GooglePlus.GooglePlusProfile paramGooglePlusProfile);
  }

  /**
   * The first list is delivered as appBuddyList and the second as buddyList, in that order.
   */
  public static abstract interface RequestFriendsListener
  {
    public abstract void onReceived(Result paramResult, List<GooglePlus.GooglePlusProfile> paramList1, List<GooglePlus.GooglePlusProfile> paramList2);
  }

  public static abstract interface AuthenticateListener
  {
    public abstract void onAuthenticated(Result paramResult);
  }
}
