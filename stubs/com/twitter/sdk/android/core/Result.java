// Stand-in for the Twitter Kit for Android (com.twitter.sdk.android), which no registry serves: only
// the members the code calls.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
