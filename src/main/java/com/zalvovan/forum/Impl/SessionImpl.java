/*
 * Builds the forum request cookie from the game code, the default locale, and the core session's
 * player ID and game token, and checks that all four are present. getCookieString and checkCookie
 * run the same checks in the same order, so the first missing value decides the exception. A
 * missing game code, language or player ID throws InvalidParameterException, and a missing token
 * throws IllegalStateException. getCookie returns only the callType entry. A single instance is
 * created lazily through a holder class.
 */
package com.zalvovan.forum.Impl;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 게임 세션 객체.
 */
public class SessionImpl {
    private static final String TAG = SessionImpl.class.getName();

    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    /**
     * Example: game code "G", locale en_US, player "P" and token "T" give "NMGameCode=G;
     * NMLanguage=en_US; NMPlayerID=P; NMGameToken=T; callType=0; ", with every pair ending in ";
     * ".
     */
    public String getCookieString() {
        final String NMGameCode = Configuration.getGameCode();
        final String NMLanguage = Locale.getDefault().toString();
        final String NMPlayerID = com.zalvovan.core.SessionImpl.getInstance().getPlayerID();
        final String NMGameToken = com.zalvovan.core.SessionImpl.getInstance().getGameToken();

        StringBuilder cookieBuilder = new StringBuilder();

        // Each check runs before its append, so a failure throws before anything is returned and
        // the partly built cookie is dropped.
        if(TextUtils.isEmpty(NMGameCode)) {
            Log.e(TAG, "Not Authenticated: NMGameCode is null");
            throw new InvalidParameterException("NMGameCode is null");
        }

        cookieBuilder.append("NMGameCode=").append(NMGameCode).append("; ");

        if(TextUtils.isEmpty(NMLanguage)) {
            Log.e(TAG, "Not Authenticated: NMLanguage is null");
            throw new InvalidParameterException("NMLanguage is null");
        }

        cookieBuilder.append("NMLanguage=").append(Locale.getDefault().toString()).append("; ");

        if(TextUtils.isEmpty(NMPlayerID)) {
            Log.e(TAG, "Not Authenticated: NMPlayerID is null");
            throw new InvalidParameterException("NMPlayerID is null");
        }

        cookieBuilder.append("NMPlayerID=" + NMPlayerID.concat("; "));

        if(TextUtils.isEmpty(NMGameToken)) {
            Log.e(TAG, "Not Authenticated: NMGameToken is null");
            throw new IllegalStateException("Not Authenticated: NMGameToken is null");
        }
        cookieBuilder.append("NMGameToken=" + NMGameToken.concat("; "));

        cookieBuilder.append("callType=0; ");
        String cookieString = cookieBuilder.toString();
        // the cookie carries the game token, so its contents are not logged
        Log.d(TAG, "generate cookie");

        return cookieString;
    }

    /**
     * Unlike getCookieString, this map holds only callType and runs no session checks.
     */
    public Map<String, String> getCookie() {
        Map<String, String> cookieMap = new HashMap<String, String>();
        cookieMap.put("callType", "0");
        Log.d(TAG, "generate cookie : " + cookieMap.toString());

        return cookieMap;
    }

    /**
     * Runs the same four checks as getCookieString without building a cookie. A normal return
     * means all four values were non-empty at the time of the call.
     */
    public void checkCookie() {
        final String NMGameCode = Configuration.getGameCode();
        final String NMLanguage = Locale.getDefault().toString();
        final String NMPlayerID = com.zalvovan.core.SessionImpl.getInstance().getPlayerID();
        final String NMGameToken = com.zalvovan.core.SessionImpl.getInstance().getGameToken();

        if(TextUtils.isEmpty(NMGameCode)) {
            Log.e(TAG, "Not Authenticated: NMGameCode is null");
            throw new InvalidParameterException("NMGameCode is null");
        }

        if(TextUtils.isEmpty(NMLanguage)) {
            Log.e(TAG, "Not Authenticated: NMLanguage is null");
            throw new InvalidParameterException("NMLanguage is null");
        }

        if(TextUtils.isEmpty(NMPlayerID)) {
            Log.e(TAG, "Not Authenticated: NMPlayerID is null");
            throw new InvalidParameterException("NMPlayerID is null");
        }
        if(TextUtils.isEmpty(NMGameToken)) {
            Log.e(TAG, "Not Authenticated: NMGameToken is null");
            throw new IllegalStateException("Not Authenticated: NMGameToken is null");
        }
    }
}
