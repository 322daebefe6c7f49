// Stand-in for the Twitter Kit for Android (com.twitter.sdk.android), which no registry serves: only
// the members the code calls. The kit: its auth configuration, the session
// manager and the API client of a session.
package com.twitter.sdk.android;

import android.content.Context;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    private static final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    private static TwitterAuthConfig authConfig;
    private final TwitterAuthConfig config;

    public Twitter(TwitterAuthConfig config) {
        this.config = config;
    }

    @Override
    protected void onStart(Context context) {
        authConfig = config;
    }

    /** The configuration of the started kit, or null before Fabric started it. */
    public static TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public static TwitterApiClient getApiClient(TwitterSession session) {
        return new TwitterApiClient(session);
    }

    public static void logOut() {
        sessionManager.clearActiveSession();
    }
}
