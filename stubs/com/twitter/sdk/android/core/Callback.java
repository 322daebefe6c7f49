// Stand-in for the Twitter Kit for Android (com.twitter.sdk.android), which no registry serves: only
// the members the code calls.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
