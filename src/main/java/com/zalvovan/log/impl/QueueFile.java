/*
 * Keeps a first-in, first-out queue of JSON objects in a file, so queued entries outlive the
 * process, using Tape's FileObjectQueue with an inner converter that turns objects into bytes and
 * back. Every public method first calls ensureQueue, which opens the file lazily in the
 * application's files directory. If the queue cannot be opened, each method logs an error and
 * returns a neutral result (nothing added, null, or zero) instead of throwing. Callers usually
 * read the head with peek and drop it with remove once it has been handled.
 */
package com.zalvovan.log.impl;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

import com.squareup.tape.FileObjectQueue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueFile {
    private final String logTag = QueueFile.class.getSimpleName();
    String fileName;
    /**
     * Stays null until ensureQueue succeeds; a failed open is retried on the next public call.
     */
    FileObjectQueue<JSONObject> fileObjectQueue;

    public QueueFile(String str) {
        this.fileName = str;
    }

    public void add(JSONObject jSONObject) {
        ensureQueue();
        // A null object is logged and dropped, so the converter never has to serialise null.
        if (jSONObject == null) {
            Log.e(this.logTag, "jsonObject is null");
        } else if (this.fileObjectQueue == null) {
            Log.e(this.logTag, "fileObjectQueue is null");
        } else {
            this.fileObjectQueue.add(jSONObject);
        }
    }

    public JSONObject peek() {
        ensureQueue();
        if (this.fileObjectQueue == null) {
            Log.e(this.logTag, "fileObjectQueue is null");
            return null;
        }
        int c = this.fileObjectQueue.size();
        Log.v(this.logTag, "fileObjectQueue.size() " + c);
        // An empty queue returns null without calling peek, so null means either "empty" or "queue
        // unavailable".
        if (c == 0) {
            return null;
        }
        return this.fileObjectQueue.peek();
    }

    public void remove() {
        ensureQueue();
        if (this.fileObjectQueue == null) {
            Log.e(this.logTag, "fileObjectQueue is null");
            return;
        }
        int c = this.fileObjectQueue.size();
        Log.v(this.logTag, "fileObjectQueue.size() " + c);
        // Removing from an empty queue does nothing.
        if (c != 0) {
            this.fileObjectQueue.remove();
        }
    }

    public int size() {
        ensureQueue();
        if (this.fileObjectQueue != null) {
            return this.fileObjectQueue.size();
        }
        Log.e(this.logTag, "fileObjectQueue is null");
        // An unopened queue reports 0, so callers see it the same way as an empty one.
        return 0;
    }

    // Lazily opens the file-backed queue in the app's files directory.
    private void ensureQueue() {
        if (this.fileObjectQueue == null) {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            // With no application context there is no files directory, so the field stays null and
            // later calls try again.
            if (applicationContext == null) {
                Log.e(this.logTag, "context is null");
                return;
            }
            try {
                if (this.fileObjectQueue == null) {
                    this.fileObjectQueue = new FileObjectQueue<>(new File(applicationContext.getFilesDir(), this.fileName), new JSONConverter());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Converts each queue entry between a JSONObject and its JSON text bytes; being an inner
     * class, it logs with the outer instance's tag.
     */
    public class JSONConverter implements FileObjectQueue.Converter<JSONObject> {
        @Override
        public JSONObject from(byte[] bArr) {
            if (bArr != null) {
                try {
                    // An entry that does not parse as JSON is returned as null rather than failing
                    // the read.
                    return new JSONObject(new String(bArr));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                Log.e(QueueFile.this.logTag, "bytes is null");
                return null;
            }
        }

        @Override
        public void toStream(JSONObject jSONObject, OutputStream outputStream) {
            if (jSONObject == null) {
                Log.e(QueueFile.this.logTag, "jsonObject is null");
            } else if (outputStream == null) {
                Log.e(QueueFile.this.logTag, "outputStream is null");
            } else {
                try {
                    // Writes the object's JSON text as UTF-8 and closes the stream; a null object
                    // or stream writes nothing.
                    outputStream.write(jSONObject.toString().getBytes("UTF-8"));
                    outputStream.close();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
