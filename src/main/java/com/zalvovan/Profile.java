/*
 * Static front end for profile calls. Each call logs its parameters. Except for setCharacterID,
 * each then needs the Activity held by ActivityManager. Without one, the call fails at once with
 * result code 196610 and invokes the caller's listener synchronously on the current thread,
 * passing an empty tag list for tag queries. With one, the call hands ProfileImpl a wrapper
 * listener that logs the outcome and forwards it through runOnUiThread. The wrapper is passed even
 * when the caller's listener is null, so the result is still logged.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.profile.ProfileImpl;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    private static final String TAG = Profile.class.getName();

    /**
     * Sets the character ID.
     *
     * @param characterID The character ID
     */
    public static void setCharacterID(String characterID) {
        String param = "Parameters" + "\n" +
                "characterID: " + characterID;

        Log.APICalled("void Profile.setCharacterID()", param);
        Log.d(TAG, param);

        // Stored on the ProfileImpl singleton with no activity check and no callback.
        ProfileImpl profileImpl = ProfileImpl.getInstance();
        profileImpl.setCharacterID(characterID);
    }

    /**
     * Requests registration of device tag.
     *
     * @param tag The tag of the device
     * @param listener Callback
     * @see com.zalvovan.Profile.SetTagListener
     */
    public static void setTag(String tag, final SetTagListener listener) {
        String param = "Parameters" + "\n" +
                "tag: " + tag + "," +
                "listener : " + listener;

        Log.APICalled("void Profile.setTag()", param);
        Log.d(TAG, param);

        // The activity is captured once and later used to post the result, so delivery goes
        // through whichever activity was current at call time.
        final Activity activity = ActivityManager.getInstance().getActivity();

        if(null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String callback = result.toString();

            Log.d(TAG, "setTag_callback " + callback);
            Log.APICallback("void Profile.setTag()", callback);

            if(null != listener) {
                // Runs immediately on the caller's thread, unlike the normal path, which posts
                // through the activity.
                listener.onReceived(result);
            }

            return;
        }

        // runOnUiThread puts the caller's listener on the main thread whatever thread ProfileImpl
        // reports from, and runs it at once when already on that thread.
        SetTagListener setTagListener = new SetTagListener() {
            @Override
            public void onReceived(final Result result) {
                String callback = result.toString();

                Log.d(TAG, "setTag_callback " + callback);
                Log.APICallback("void Profile.setTag()", callback);

                if(null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result);
                        }
                    });
                }
            }
        };
        ProfileImpl profileImpl = ProfileImpl.getInstance();
        profileImpl.setTag(tag, setTagListener);
    }

    /**
     * Requests registration of device tag.
     *
     * @param tag The tag of the device
     * @param characterID The character ID
     * @param listener Callback
     * @see com.zalvovan.Profile.SetTagListener
     */
    public static void setTag(String tag, String characterID, final SetTagListener listener) {
        // Same flow as the one-argument setTag, except the character ID goes to ProfileImpl along
        // with the tag.
        String param = "Parameters" + "\n" +
                "tag : " + tag + ", characterID: " + characterID + ","  +
                "listener : " + listener;

        Log.APICalled("void Profile.setTag()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if(null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String callback = result.toString();

            Log.d(TAG, "setTag_callback " + callback);
            Log.APICallback("void Profile.setTag()", callback);

            if(null != listener) {
                listener.onReceived(result);
            }

            return;
        }

        SetTagListener setTagListener = new SetTagListener() {
            @Override
            public void onReceived(final Result result) {
                String callback = result.toString();

                Log.d(TAG, "setTag_callback " + callback);
                Log.APICallback("void Profile.setTag()", callback);

                if(null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result);
                        }
                    });
                }
            }
        };
        ProfileImpl profileImpl = ProfileImpl.getInstance();
        profileImpl.setTag(tag, characterID, setTagListener);
    }

    /**
     * Requests tag list :<br>
     *
     * @param listener Callback
     * @see com.zalvovan.Profile.RequestMyTagListener
     */
    public static void requestMyTag(final RequestMyTagListener listener) {
        String param = "Parameters" + "\n" +
                "listener : " + listener;

        // Every log entry in this method and its overload carries the requestMyProfile label.
        Log.APICalled("void Profile.requestMyProfile()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if(null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String callback = result.toString();

            Log.d(TAG, "requestMyTag_callback " + callback);
            Log.APICallback("void Profile.requestMyProfile()", callback);

            if(null != listener) {
                // A fresh empty list, never null, on this path; the normal path passes on whatever
                // list ProfileImpl supplies.
                listener.onReceived(result, new ArrayList<String>());
            }

            return;
        }

        RequestMyTagListener requestMyProfileListener = new RequestMyTagListener() {
            @Override
            public void onReceived(final Result result, final List<String> tagList) {
                String callback = result + "\n"
                        + "tagList : " + tagList;

                Log.d(TAG, "requestMyTag_callback " + callback);
                Log.APICallback("void Profile.requestMyProfile()", callback);

                if(null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, tagList);
                        }
                    });
                }
            }
        };
        ProfileImpl profileImpl = ProfileImpl.getInstance();
        profileImpl.requestMyTag(requestMyProfileListener);
    }

    /**
     * Requests tag list :<br>
     *
     * @param characterID The character ID
     * @param listener Callback
     * @see com.zalvovan.Profile.RequestMyTagListener
     */
    public static void requestMyTag(String characterID,final RequestMyTagListener listener) {
        // Same flow as requestMyTag(listener), with the character ID forwarded to ProfileImpl.
        String param = "Parameters" + "\n" +
                "characterID : " + characterID + "," +
        "listener  : " + listener;

        Log.APICalled("void Profile.requestMyProfile()", param);
        Log.d(TAG, param);

        final Activity activity = ActivityManager.getInstance().getActivity();

        if(null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String callback = result.toString();

            Log.d(TAG, "requestMyTag_callback " + callback);
            Log.APICallback("void Profile.requestMyProfile()", callback);

            if(null != listener) {
                listener.onReceived(result,new ArrayList<String>());
            }

            return;
        }

        RequestMyTagListener requestMyProfileListener = new RequestMyTagListener() {
            @Override
            public void onReceived(final Result result, final List<String> tagList) {
                String callback = result + "\n"
                        + "tagList : " + tagList;

                Log.d(TAG, "requestMyTag_callback " + callback);
                Log.APICallback("void Profile.requestMyProfile()", callback);

                if(null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, tagList);
                        }
                    });
                }
            }
        };
        ProfileImpl profileImpl = ProfileImpl.getInstance();
        profileImpl.requestMyTag(characterID,requestMyProfileListener);
    }



    /**
     * Through the methods above, both callbacks reach the caller on the main thread, except on the
     * missing-activity path, where they run on the calling thread.
     */
    public interface SetTagListener {
        void onReceived(Result result);
    }
    public interface RequestMyTagListener {
        void onReceived(Result result ,List<String> tagList);
    }
}
