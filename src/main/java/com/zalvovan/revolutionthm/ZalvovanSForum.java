/*
 * Opens forum web views and relays forum queries to native code. The show methods post to the UI
 * thread and attach a listener that reports opened, closed, failed and rewarded states to the
 * matching native callback. Each callback receives the forum type, 0 for common and 1 for guild.
 * OfficialCafeId and IsNews forward ForumGuild results to native callbacks. IsNews uses the stored
 * character id, so SetForumCharacterID should run first, and Init must run before the show methods
 * or they do nothing.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvovan.ForumCommunityType;
import com.zalvovan.ForumGuild;
import com.zalvovan.Result;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Forum;

public class ZalvovanSForum {

    /**
     * These type codes are passed back in every web-view callback. IsNews also takes them and
     * treats any value other than 1 as the official forum.
     */
    public static int UI_FORUM_TYPE_COMMON = 0;
    public static int UI_FORUM_TYPE_GUILD = 1;

    private static Activity activity;
    private static String logTag = "NEO-NETMARBLES-FORUM";
    /** The character that SetForumCharacterID gave: IsNews asks the news for it. */
    private static String characterId;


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

    public static void ShowForumGuildWebView(final String gid) {
        Log.e(logTag, "Forum.ShowForumGuildWebView : " + gid);
        runOnMainThread(new Runnable() {
            public void run() {
                WebView.contents(new Forum.Guild(gid)).listener(webViewListener(UI_FORUM_TYPE_GUILD)).show();
            }
        });
    }

    public static void ShowForumWebView() {
        Log.e(logTag, "Forum.ShowForumWebView ");
        runOnMainThread(new Runnable() {
            public void run() {
                WebView.contents(new Forum.Official()).listener(webViewListener(UI_FORUM_TYPE_COMMON)).show();
            }
        });
    }

    /** Tells the engine each state of a forum web view, with its forum type. */
    private static OnWebViewEventListener webViewListener(final int forumType) {
        return new OnWebViewEventListener() {
            // States outside the four handled cases reach no native callback.
            public void onEvent(WebViewState state, WebViewResult result) {
                switch (state) {
                    case OPENED:
                        OnShowZalvovanSForumWebViewOpened(forumType);
                        break;
                    case CLOSED:
                        OnShowZalvovanSForumWebViewClosed(forumType);
                        break;
                    case FAILED:
                        OnShowZalvovanSForumWebViewFailed(forumType);
                        break;
                    case REWARDED:
                        OnShowZalvovanSForumWebViewRewarded(forumType);
                        break;
                }
            }
        };
    }

    public static void OfficialCafeId() {
        ForumGuild.officialCafeId(new ForumGuild.OfficialCafeIdListener() {
            public void onReceived(Result result, String cafeId) {
                // The success flag and cafe id are forwarded unchanged, so the id arrives even
                // when the request failed.
                OnOfficialCafeId(result.isSuccess(), cafeId);
            }
        });
    }

    public static void SetForumCharacterID(String cid) {
        characterId = cid;
    }

    public static void IsNews(int contents_viewType, String viewTag) {
        // The view type maps to a community type: 1 gives GUILD and anything else gives OFFICIAL,
        // so 0 or 5 both ask about the official forum. If SetForumCharacterID was never called,
        // the query passes a null character id.
        ForumCommunityType type = contents_viewType == UI_FORUM_TYPE_GUILD ? ForumCommunityType.GUILD : ForumCommunityType.OFFICIAL;
        ForumGuild.isNews(type, characterId, new ForumGuild.IsNewsListener() {
            public void onReceived(Result result, int totalSize, boolean isNews) {
                // Native code receives the success flag and totalSize.
                OnIsNewsReceived(result.isSuccess(), totalSize);
            }
        });
    }

    /**
     * The runnable is dropped when Init has not run, so the show methods then open nothing.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (activity == null) return;
        activity.runOnUiThread(runnable);
    }

};
