/*
 * Resolves forum settings from string values that the core session holds under fixed keys, and
 * falls back to built-in defaults when a value is empty or unusable. URLs must pass
 * URLUtil.isValidUrl, the stroke color must parse with Color.parseColor, and flags are read from
 * text. One shared instance is created lazily through a holder class. The methods keep no state of
 * their own and read the session again on every call.
 */
package com.zalvovan.forum.Impl;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

/**
 * 게임 설정 정보 객체.
 * Configuration은 사용자가 설정할 수 없음.
 */
public class ConfigurationImpl {
    public static final String TAG = ConfigurationImpl.class.getCanonicalName();

    // 게시판 디폴트값 셋팅
    private static final String DEFAULT_FORUM_SERVER_URL = "https://forumapi.zalvovan.com";
    /**
     * The server default and the WebView default both use https.
     */
    private static final String DEFAULT_FORUM_WEBVIEW_URL = "https://forum.zalvovan.com";
    private static final String DEFAULT_FORUM_STROKE_COLOR = "#006dcd";
    private static final boolean DEFAULT_FORUM_USE_DIM = true;
    private static final boolean DEFAULT_FORUM_USE_ROTATION = false;

    /**
     * Instantiates a new configuration
     */
    private static class ConfiguraionImplHolder {
        /**
         * Built when getInstance first loads the holder class; class initialization runs once, so
         * concurrent first calls receive the same instance.
         */
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfiguraionImplHolder.instance;
    }

    /**
     * 게시판 Server URL 반환.
     * @return Server URL
     */
    public String getForumServerURL() {
        String url = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumServerUrl");
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_FORUM_SERVER_URL;

        } else {
            // A non-empty value that URLUtil rejects is replaced by the default rather than passed
            // on.
            if (!URLUtil.isValidUrl(url)) {
                url = DEFAULT_FORUM_SERVER_URL;
            }
        }

        return url;
    }

    /**
     * 게시판 WebView URL 반환.
     * @return WebView URL
     */
    public String getForumWebViewURL() {
        String url = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumWebViewUrl");
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_FORUM_WEBVIEW_URL;

        } else {
            if (!URLUtil.isValidUrl(url)) {
                url = DEFAULT_FORUM_WEBVIEW_URL;

            } else {
                // Only one trailing slash is removed: a valid URL ending in "/" loses it, while
                // one ending in "//" keeps a single slash.
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length()-1);
                    Log.d(TAG, "remove last slash: " + url);
                }
            }
        }

        return url;
    }

    /**
     * 게시판 Stroke Color.
     * @return 게시판 Stroke Color
     */
    public String getForumStrokeColor() {
        String color = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumStrokeColor");
        if (TextUtils.isEmpty(color)) {
            color = DEFAULT_FORUM_STROKE_COLOR;

        } else {
            try {
                // parseColor is called only to validate. The original string is returned, not the
                // parsed int, so "#FF0000" comes back unchanged, and a color name such as "red"
                // also passes.
                Color.parseColor(color);

            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                color = DEFAULT_FORUM_STROKE_COLOR;

            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                color = DEFAULT_FORUM_STROKE_COLOR;
            }
        }

        return color;
    }

    /**
     * 게시판 Use Dim.
     * @return 게시판 Use Dim
     */
    public boolean getForumUseDim() {
        String dimString = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumUseDim");

        // Any non-empty value other than "false", in any letter case, keeps dim on, so "no" or "0"
        // returns true.
        boolean dim = true;
        if (TextUtils.isEmpty(dimString)) {
            dim = DEFAULT_FORUM_USE_DIM;

        } else {
            if (dimString.equalsIgnoreCase("false")) {
                dim = false;
            }
        }

        return dim;
    }

    /**
     * 게시판 Use Rotation.
     * @return 게시판 Use Rotation
     */
    public boolean getForumUseRotation() {
        String rotationString = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumRotation");

        // Only "true", in any letter case, turns rotation on; "yes" or "1" returns false.
        boolean rotation = false;
        if (TextUtils.isEmpty(rotationString)) {
            rotation = DEFAULT_FORUM_USE_ROTATION;

        } else {
            if (rotationString.equalsIgnoreCase("true")) {
                rotation = true;
            }
        }

        return rotation;
    }

    /**
     * 게시판 Use Floating Back Button.
     * @return Floating Back Button
     */
    public boolean getForumUseFloatingBackButton() {
        String floatingBackString = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumFloatingBackButton");

        // The button is shown by default and is turned off only by "false", in any letter case.
        boolean floatingBack = true;
        if (TextUtils.isEmpty(floatingBackString)) {
            floatingBack = true;

        } else {
            if (floatingBackString.equalsIgnoreCase("false")) {
                floatingBack = false;
            }
        }

        return floatingBack;
    }
}
