/*
 * Bootstraps a singleton bridge to code loaded at run time. It asks a content provider for a local
 * port, downloads a jar from an HTTP server on localhost at that port, and loads a class from that
 * jar with DexClassLoader. initialize must succeed before sendAsync or sendMessage can do
 * anything, because both forward through Method handles that only initialize caches. An
 * AtomicBoolean admits one initialization at a time and is reset on most failure paths so that a
 * later call can retry. The download runs on a single-thread executor, and the caller waits a
 * bounded time for it.
 */
package com.zalvovan.tas.expansion;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasSdk {
    /**
     * Static port of the local server; it stays -1 until initialize parses it, and the download
     * task reads it to build its URL.
     */
    static Integer port = -1;

    private static final Uri providerInfoUri = Uri.parse("content://com.zalvovan.tas.provider/info");

    /**
     * Becomes true when a caller claims initialization; the failure paths set it back to false so
     * that initialize can be called again.
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Each initialize call submits one download task to this single worker thread, and the thread
     * lives as long as the singleton.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private DexClassLoader expansionLoader = null;
    private Method sendMessageMethod = null;
    private Method sendAsyncMethod = null;

    private TasSdk() {

    }

    public static TasSdk getInstance() {
        return SdkHolder.instance;
    }

    public boolean initialize(final Context context, OnMessageListener listener) {
        // A second or concurrent caller gets false at once and does not wait for the first call's
        // outcome.
        if (!initStarted.compareAndSet(false, true)) {
            Log.i("TAS-SDK", "SDK has already proceed init process");
            return false;
        }

        // Only an Activity or an Application is accepted, so a context of any other kind fails
        // here.
        if (context == null || !(context instanceof Activity || context instanceof Application)) {
            Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
            initStarted.set(false);
            return false;
        }

        if (listener == null) {
            Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
            initStarted.set(false);
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        // A null client means no provider answers at this URI, which the code treats as an
        // unsupported environment.
        ContentProviderClient cpcInfo = contentResolver.acquireContentProviderClient(providerInfoUri);
        if (cpcInfo == null) {
            Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
            initStarted.set(false);
            return false;
        }

        // The insert with empty values serves as a request: the last path segment of the returned
        // URI carries the port, so a URI ending in /8080 gives port 8080, and a missing segment
        // makes parseInt throw NumberFormatException.
        Uri uri = contentResolver.insert(providerInfoUri, new ContentValues());
        String strPort = uri.getLastPathSegment();
        try {
            port = Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
            Log.i("TAS-SDK", "SDK initialized fail - Required Information is not valid");
            initStarted.set(false);
            return false;
        }

        File dir = new File(context.getFilesDir(), "tas");
        if (!dir.exists() && !dir.mkdir()) {
            Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
            return false;
        }

        final File expansionFile = new File(dir, "expansion.jar");
        // Removes any jar left by an earlier run, so only a file written by this call can be
        // loaded.
        if (expansionFile.exists()) {
            expansionFile.delete();
        }

        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() throws IOException {
                String resultPath = null;
                String sourceAddress = String.format("http://localhost:%d/sdk", port);
                // Proxy.NO_PROXY keeps the loopback request off any configured proxy.
                HttpURLConnection hcon = (HttpURLConnection) new URL(sourceAddress).openConnection(Proxy.NO_PROXY);
                hcon.setConnectTimeout(5000);
                hcon.setReadTimeout(10000);
                hcon.setRequestMethod("GET");

                // Any status other than 200 returns a null path, which the caller rejects through
                // TextUtils.isEmpty.
                if (hcon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return resultPath;
                }

                InputStream p = null;
                FileOutputStream fp = null;
                try {
                    p = hcon.getInputStream();
                    fp = new FileOutputStream(expansionFile);
                    byte[] buf = new byte[4096];
                    int length;
                    while ((length = p.read(buf)) > -1) {
                        fp.write(buf, 0, length);
                    }
                } finally {
                    // The streams close even when a read or write throws; the IOException still
                    // leaves call() and reaches future.get as an ExecutionException.
                    if (p != null) p.close();
                    if (fp != null) fp.close();
                }

                resultPath = expansionFile.getAbsolutePath();

                return resultPath;
            }
        });

        boolean initRet = false;
        String resultPath;
        try {
            // Waits at most 5 seconds, although the connection allows 5 seconds to connect plus 10
            // to read; a TimeoutException lands in the catch below, and the task is not cancelled.
            resultPath = future.get(5, TimeUnit.SECONDS);
            if (!TextUtils.isEmpty(resultPath)) {
                // The loader's parent is the app's class loader, so the loaded class resolves
                // Context and other app types through the app.
                if (Build.VERSION.SDK_INT >= 21) {
                    expansionLoader = new DexClassLoader(resultPath, context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());
                } else {
                    expansionLoader = new DexClassLoader(resultPath, context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
                }

                Class<?> sdkClazz = expansionLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");
                try {
                    // setSdkVersion is optional and receives the same string that getVersion
                    // returns.
                    Method method = sdkClazz.getDeclaredMethod("setSdkVersion", String.class);
                    method.invoke(null, "v1.3.0");
                } catch (NoSuchMethodException e) {
                    // setSdkVersion is optional in the loaded expansion
                }

                // Both handles are looked up before the expansion's initialize runs, so a missing
                // method fails the whole setup first.
                sendMessageMethod = sdkClazz.getDeclaredMethod("sendMessage", int.class, String.class);
                sendAsyncMethod = sdkClazz.getDeclaredMethod("sendAsyncMessage", String.class);
                Method callMethod = sdkClazz.getDeclaredMethod("initialize", Context.class, Object.class);
                // Static invocation with a null receiver; a null or non-Boolean result throws on
                // the cast and counts as failure.
                Object object = callMethod.invoke(null, context, listener);
                if (((Boolean) object).booleanValue())
                    initRet = true;
            }
        } catch (Exception e) {
            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
        }

        if (initRet) {
            Log.i("TAS-SDK", "SDK initialized success");
            return true;
        }

        Log.i("TAS-SDK", "SDK initialized fail");
        initStarted.set(false);
        return false;
    }

    public void sendAsync(String message) {
        try {
            // Before a successful initialize the handle is null; invoke then throws, and the catch
            // reduces that to a log line.
            sendAsyncMethod.invoke(null, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    public void sendMessage(int command, String message) {
        try {
            sendMessageMethod.invoke(null, command, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    public String getVersion() {
        return "v1.3.0";
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call.
     */
    private static class SdkHolder {
        static TasSdk instance = new TasSdk();
    }
}
