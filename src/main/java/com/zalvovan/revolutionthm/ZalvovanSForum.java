package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.contents.Forum;

public class ZalvovanSForum {

    public static int UI_FORUM_TYPE_COMMON = 0;
    public static int UI_FORUM_TYPE_GUILD = 1;

    private static Activity activity;
    private static String logTag = "NEO-NETMARBLES-FORUM";


    // Native Function
    public static native void OnShowZalvovanSForumWebViewOpened(int result);
    public static native void OnShowZalvovanSForumWebViewFailed(int result);
    public static native void OnShowZalvovanSForumWebViewClosed(int result);
    public static native void OnShowZalvovanSForumWebViewRewarded(int result);
    public static native void OnOfficialCafeId(boolean result, String officialCafeId);
    public static native void OnIsNewsReceived(boolean result, int count);

    public static void Init(Context context) {
        activity = (Activity) context;
    }

    /**
     * The web view is shown from the UI thread. Calls made before Init are dropped silently.
     */
    public static void ShowForumGuildWebView(final String gid) {
        Log.e(logTag, "Forum.ShowForumGuildWebView : " + gid);
        runOnMainThread(new Runnable() {
            public void run() {
                // Opens the guild forum for the given gid.
                WebView.contents(new Forum.Guild(gid)).show();
            }
        });
    }

    public static void ShowForumWebView() {
        Log.e(logTag, "Forum.ShowForumWebView ");
        runOnMainThread(new Runnable() {
            public void run() {
                // Opens the official forum.
                WebView.contents(new Forum.Official()).show();
            }
        });
    }

    public static void OfficialCafeId() {
    }

    public static void SetForumCharacterID(String cid) {
    }

    public static void IsNews(int contents_viewType, String viewTag) {
    }

    /**
     * Without an activity set by Init, the runnable is discarded.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (activity == null) return;
        activity.runOnUiThread(runnable);
    }

};
