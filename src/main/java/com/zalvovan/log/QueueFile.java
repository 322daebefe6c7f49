/*
 * Persists JSON log entries across app restarts in a tape FileObjectQueue, kept in a file named
 * "Zalvovan_Fail_Log" in the app's files directory. The single instance opens the queue lazily:
 * add, peek and size each call initFileQueue first. If the queue still could not be opened, they
 * log an error and do nothing, return null or return 0. JSONConverter writes each entry as UTF-8
 * JSON text and parses it back on read.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide file-backed queue of JSON logs stored under filesDir/"Zalvovan_Fail_Log".
 */
public class QueueFile {
    private final String tag = QueueFile.class.getSimpleName();
    com.squareup.tape.FileObjectQueue<JSONObject> fileObjectQueue;

    public static QueueFile getInstance() {
        return QueueFileSingletonHolder.instance;
    }

    /**
     * A null entry is rejected only after initialization, so the queue file is opened even when
     * nothing is added.
     */
    public void add(JSONObject jsonObject) {
        initFileQueue();
        if (jsonObject == null) {
            Log.e(tag, "jsonObject is null");
            return;
        }

        if (fileObjectQueue == null) {
            Log.e(tag, "fileObjectQueue is null");
            return;
        }

        // FileObjectQueue.add(T) appends through JSONConverter.toStream.
        fileObjectQueue.add(jsonObject);
    }

    /**
     * Acts as a take rather than a plain peek: the caller owns the returned entry, and the next
     * call yields the following one.
     */
    public JSONObject peek() {
        JSONObject jsonObject = null;
        initFileQueue();
        if (fileObjectQueue == null) {
            Log.e(tag, "fileObjectQueue is null");
            return jsonObject;
        }

        int size = fileObjectQueue.size();
        Log.v(tag, "fileObjectQueue.size() " + size);
        if (size == 0) {
            return jsonObject;
        }

        // read the head entry, then remove it from the queue
        jsonObject = fileObjectQueue.peek();
        // The head is removed even when the converter returned null for an entry that would not
        // parse, so such an entry is dropped, null is returned and the queue still shrinks by one.
        fileObjectQueue.remove();
        return jsonObject;
    }

    public int size() {
        initFileQueue();
        if (fileObjectQueue == null) {
            Log.e(tag, "fileObjectQueue is null");
            return 0;
        }

        return fileObjectQueue.size();
    }

    private QueueFile() {

    }

    /**
     * Synchronized so that concurrent first calls open the file only once. When the application
     * context is null or opening fails, the field stays null and the next call tries again.
     */
    private synchronized void initFileQueue() {
        if (fileObjectQueue != null) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(tag, "context is null");
            return;
        }
        try {
            fileObjectQueue = new com.squareup.tape.FileObjectQueue<JSONObject>(new File(context.getFilesDir(), "Zalvovan_Fail_Log"), new JSONConverter());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private static class QueueFileSingletonHolder {
        final static QueueFile instance = new QueueFile();
    }

    public class JSONConverter implements com.squareup.tape.FileObjectQueue.Converter<JSONObject> {
        @Override
        public JSONObject from(byte[] bytes) {
            if (bytes == null) {
                Log.e(tag, "bytes is null");
                return null;
            }

            try {
                return new JSONObject(new String(bytes));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void toStream(JSONObject jsonObject, OutputStream outputStream) {
            if (jsonObject == null) {
                Log.e(tag, "jsonObject is null");
                return;
            }
            if (outputStream == null) {
                Log.e(tag, "outputStream is null");
                return;
            }
            try {
                outputStream.write(jsonObject.toString().getBytes("UTF-8"));
                outputStream.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
