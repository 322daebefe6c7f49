/*
 * A process-wide holder for logs not yet sent. addGameLogData queues one JSON object in memory,
 * and saveGameLogData appends one to a file in the app's files directory. Both lock the same
 * instance, so calls from several threads never interleave.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the game and platform logs that could not be handed to the Log kit: in memory, or in the
 * gameLog file, one JSON text per line.
 */
public class LogManager {
    private static final String TAG = "LogManager";

    /**
     * Holder idiom: the JVM initialises this class once, on the first getInstance.
     */
    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    private final JSONArray gameLogDataList = new JSONArray();

    private LogManager() {}

    public synchronized void addGameLogData(JSONObject logData) {
        gameLogDataList.put(logData);
    }

    public synchronized void saveGameLogData(Context context, JSONObject logData) {
        // Opened in append mode, so earlier lines stay; each call opens and closes the file.
        try (FileOutputStream os = new FileOutputStream(new File(context.getFilesDir(), "gameLog"), true)) {
            os.write((logData.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "saveGameLogData failed: " + e.getMessage());
        }
    }
}
