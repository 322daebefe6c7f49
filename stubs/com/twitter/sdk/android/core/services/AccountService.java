// Stand-in for the Twitter Kit for Android (com.twitter.sdk.android), which no registry serves: only
// the members the code calls. The account of a session: verifyCredentials
// answers with the session's own user while the session is the active one.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

public class AccountService {
    private final TwitterSession session;

    public AccountService(TwitterSession session) {
        this.session = session;
    }

    public void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> callback) {
        // Both flags are ignored and nothing is sent, unlike Twitter Kit, which has Twitter verify
        // the token.
        if (session != Twitter.getSessionManager().getActiveSession()) {
            callback.failure(new TwitterException("Invalid or expired token."));
            return;
        }
        callback.success(new Result<>(new User(session.getUserId(), session.getUserName(), session.getUserName(), null)));
    }
}
