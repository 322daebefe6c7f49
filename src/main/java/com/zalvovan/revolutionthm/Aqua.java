/*
 * Lets native code run work on the UI thread: RunOnUiThread posts a runnable that hands the given
 * code back to native OnRun.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;

public class Aqua {

    public static void RunOnUiThread(Context mainActivity, final long code) {
        Activity activity = (Activity) mainActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                OnRun(code);
            }
        });
    }

    public static native void OnRun(long code);
}
