/*
 * Relays lifecycle events from one host Activity to registered ApplicationCallback listeners
 * through a single shared instance, created on the first getInstance call. Each relay copies the
 * callback list under the instance lock, then calls the copy from the last-registered listener to
 * the first, so callbacks added during a pass do not join it. Alongside relaying, resume and
 * configuration changes reapply the stored app language, pause refreshes the game token, and stop
 * and resume track and log moves to and from the background. Call setActivity or
 * setApplicationContext before onStop or the no-argument onConfigurationChanged.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class ActivityManager {
    private static final String TAG = ActivityManager.class.getName();

    /**
     * Listeners kept in registration order; every relay walks them backwards.
     */
    private Vector<ApplicationCallback> callbacks;

    private static class ActivityManagerHolder {
        static final ActivityManager instance = new ActivityManager();
    }

    /**
     * Holder idiom: the JVM loads this class on the first getInstance call, creating exactly one
     * instance.
     */
    private static class SingletonHolder {
        static final ActivityManager instance = new ActivityManager();
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that first calls
     * getInstance, and the delayed locale task in onResume runs there.
     */
    private Handler handler = null;

    /**
     * Set in onStop and cleared in onResume; volatile so each call sees the latest value even when
     * the two run on different threads.
     */
    private volatile boolean wasInBackground = false;

    public static ActivityManager getInstance() {
        return SingletonHolder.instance;
    }

    private ActivityManager() {
        handler = new Handler();
        callbacks = new Vector<ApplicationCallback>();
    }

    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    /**
     * Prefers the stored context and falls back to the activity's; returns null when neither is
     * set.
     */
    public Context getApplicationContext() {
        if (applicationContext != null) {
            return applicationContext;
        }
        else if (activity == null) {
            return null;
        }
        else {
            return activity.getApplicationContext();
        }
    }

    private Context applicationContext;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);

        Object[] objects;
        synchronized (this) {
            objects = callbacks.toArray();
        }
        // Backward walk: with A, B, C registered, C is called first and A last.
        for (int i = objects.length - 1; i >= 0; --i) {
            ((ApplicationCallback)objects[i]).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        // The locale is reapplied before listeners run, so they see the updated language.
        final String language = ConfigurationImpl.getInstance().getLanguage();
        ConfigurationImpl.getInstance().changeApplicationLocale(language);

        Object[] objects;
        synchronized (this) {
            objects = callbacks.toArray();
        }
        for (int i = objects.length - 1; i >= 0; --i) {
            ((ApplicationCallback) objects[i]).onConfigurationChanged(newConfig);
        }
    }

    public void onConfigurationChanged() {
        // With no registered Activity there is no configuration to hand on.
        if (null == activity) {
            return;
        }
        // Unlike the overload above, this takes the configuration from the registered activity and
        // leaves the locale alone.
        Configuration newConfig = activity.getResources().getConfiguration();

        Object[] objects;
        synchronized (this) {
            objects = callbacks.toArray();
        }
        for (int i = objects.length - 1; i >= 0; --i) {
            ((ApplicationCallback)objects[i]).onConfigurationChanged(newConfig);
        }
    }

    public void onDestroy() {
        Object[] objects;
        synchronized (this) {
            objects = callbacks.toArray();
        }
        for (int i = objects.length - 1; i >= 0; --i) {
            ((ApplicationCallback)objects[i]).onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        // Intents go only to the deep-link dispatcher; listeners are not told.
        DeepLinkDispatcher.getInstance().handleIntent(intent);
    }

    public void onPause() {
        Object[] objects;
        synchronized (this) {
            objects = callbacks.toArray();
        }
        for (int i = objects.length - 1; i >= 0; --i) {
            ((ApplicationCallback)objects[i]).onPause();
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        // A null or empty token skips the refresh; listeners have already been paused by then.
        if (TextUtils.isEmpty(gameToken)) {
            return;
        }

        String gateway = PlatformDetails.INSTANCE.getGateWayUrl();
        String playerID = SessionImpl.getInstance().getPlayerID();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String gameCode = com.zalvovan.Configuration.getGameCode();

        SessionNetwork.INSTANCE.refresh(gateway, playerID, deviceKey, gameCode, gameToken, new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject jsonResult) {
                // Only success is logged; a failed refresh is dropped without retry.
                if (result.isSuccess() == true) {
                    Log.d(TAG, "refresh gameToken is succeed");
                    return null;
                }

                return null;
            }
        });

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Object[] objects;
        synchronized (this) {
            objects = callbacks.toArray();
        }
        for (int i = objects.length - 1; i >= 0; --i) {
            ((ApplicationCallback)objects[i]).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        final String language = ConfigurationImpl.getInstance().getLanguage();
        ConfigurationImpl.getInstance().changeApplicationLocale(language);

        // Apply the locale once more shortly after resuming
        handler.removeCallbacksAndMessages(null);
        // Clearing all pending messages first means several resumes within 700 ms leave just one
        // delayed reapply.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConfigurationImpl.getInstance().changeApplicationLocale(language);
            }
        }, 700);

        // Logs the foreground event once per stop that marked the app as backgrounded.
        if (wasInBackground) {
            ZalvovanLog.foreGround();
            wasInBackground = false;
        }

        Object[] objects;
        synchronized (this) {
            objects = callbacks.toArray();
        }
        for (int i = objects.length - 1; i >= 0; --i) {
            ((ApplicationCallback)objects[i]).onResume();
        }
    }

    public void onStop() {
        Object[] objects;
        synchronized (this) {
            objects = callbacks.toArray();
        }
        for (int i = objects.length - 1; i >= 0; --i) {
            ((ApplicationCallback)objects[i]).onStop();
        }

        // Needs a non-null application context here, so an activity or context must already be
        // set.
        android.app.ActivityManager amanger = (android.app.ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> processInfo = amanger.getRunningAppProcesses();

        if (processInfo == null || processInfo.size() == 0) {
            Log.d(TAG, "onStop. processInfo is null or empty");
            return;
        }

        // This process leaves the foreground only when none of the app's activities is in front,
        // so a switch between the app's own activities is not background.
        for (android.app.ActivityManager.RunningAppProcessInfo info : processInfo) {
            // Matches this process's own entry; any importance other than foreground, such as when
            // the screen goes off or another app opens, counts as background.
            if (info.pid == android.os.Process.myPid() && info.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                wasInBackground = true;
                ZalvovanLog.backGround();
            }
        }
    }

    /**
     * Passing null clears the activity but keeps the previous application context.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (this.activity != null) {
            setApplicationContext(this.activity.getApplicationContext());
        }
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * No duplicate check: a callback added twice receives each event twice.
     */
    void addCallback(ApplicationCallback callback) {
        callbacks.add(callback);
    }

}
