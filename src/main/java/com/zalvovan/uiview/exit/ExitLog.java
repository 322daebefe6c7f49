/*
 * Builds small log records and hands them to LogImpl. Each exit-view record carries the game code
 * and an exit key under the PROMOTION category: event 17 when the view is shown, and 18 for clicks
 * and for exiting. sendNewVersion reports a kit name and version under SDK_VERSION, event 1.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class ExitLog {
    public static final String TAG = "ZalvovanLog";

    /**
     * These category codes are passed as the first argument to LogImpl.
     */
    public static final int SDK_VERSION = 6;
    public static final int PROMOTION = 102;

    public static void showExitView(int exitKey) {

        Map<String, Object> desc = new HashMap<String, Object>();

        desc.put("GameCode", Configuration.getGameCode());
        desc.put("ExitKey", exitKey);
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 17, desc);
    }

    public static void exitGame(int exitKey) {
        Map<String, Object> desc = new HashMap<String, Object>();

        desc.put("GameCode", Configuration.getGameCode());
        desc.put("ExitKey", exitKey);

        // The application context comes from ActivityManager. When it is null, the exit record is
        // dropped and only an error is logged.
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            // Unlike the other methods, this one stores the record through savePlatformLog instead
            // of sending it.
            LogImpl.getInstance().savePlatformLog(context, PROMOTION, 18, desc);
        }
    }

    public static void clickExitView(int exitKey) {
        Map<String, Object> desc = new HashMap<String, Object>();

        desc.put("GameCode", Configuration.getGameCode());
        desc.put("ExitKey", exitKey);
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 18, desc);
    }

    /**
     * Uses lowercase keys, including "gameCode" taken from the argument rather than from
     * Configuration.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> desc = new HashMap<String, Object>();
        desc.put("kitName", kitName);
        desc.put("version", version);
        desc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, desc);
    }
}
