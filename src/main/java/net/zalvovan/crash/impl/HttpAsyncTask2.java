/*
 * Sends one HTTP request on a background thread and reports the outcome to a listener as an
 * HttpResult code: 0 for status 200, 1 for other statuses that still return a readable body, 65540
 * for a socket timeout, and 65537 for other IO errors. A task is built with a URL, a method and
 * headers. send then queues a request with a body, while get first appends query parameters to the
 * URL. The queued runnable reads urlString, method, headers and responseListener from the instance
 * when it runs, not when it is queued, so a later call on the same instance before then changes
 * what an earlier request uses.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpAsyncTask2 {
    public enum RequestType {
        TYPE_GMC2,
        TYPE_CRASH_REPORT,
        TYPE_CONSOLE_LOG,
        TYPE_CUSTOM_LOG,
    }

    /**
     * One thread serves every instance, so requests run one at a time in the order they were
     * queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final HttpResult RESULT_SUCCESS
            = new HttpResult(0, "Success");
    private static final HttpResult RESULT_FAIL
            = new HttpResult(1, "Fail");
    private static final HttpResult RESULT_URL_EMPTY
            = new HttpResult(65538, "url is null or empty");
    private static final HttpResult RESULT_TIMEOUT
            = new HttpResult(65540, "network timeout occurred");
    private static final HttpResult RESULT_UNKNOWN_ERROR
            = new HttpResult(65537, "unknown error occurred");

    private String urlString;
    private URL url;
    private HttpURLConnection connection;
    /**
     * initialize replaces this map with the caller's own map when one is given, so addHeader then
     * writes into the caller's map.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private String method;
    private HttpResponseListener responseListener;

    interface HttpResponseListener {
        void onResponse(HttpResult result, Map<String, List<String>> headers, String response);
    }

    interface ResultCallback {
        void onResult(HttpResult result, String response);
    }

    HttpAsyncTask2(String urlString, String method, Map<String, String> headers) {
        initialize(urlString, method, "application/json; charset=utf-8", headers);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * On an empty URL or method it only logs, so urlString stays null and send or get answer with
     * the URL-empty result.
     */
    private void initialize(String urlString, String method, String contentType, Map<String, String> headers) {
        if (TextUtils.isEmpty(urlString) || TextUtils.isEmpty(method)) {
            CrashLogger.error("Invalid arguments during HttpAsyncTask.initialize(String url, " +
                    "String method, String contentType, Map<String, String> headers)");
            return;
        }
        this.urlString = urlString;
        this.method = method;
        if (headers != null) {
            this.headers = headers;
        }
    }

    private void sendRequest(final byte[] data, final RequestType type) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoInput(true);
                    connection.setRequestMethod(method);

                    // Only these two types get the headers and a body; TYPE_GMC2 and
                    // TYPE_CUSTOM_LOG send neither, and their data is ignored.
                    if (type == RequestType.TYPE_CRASH_REPORT || type == RequestType.TYPE_CONSOLE_LOG) {
                        connection.setDoOutput(true);
                        if (!headers.isEmpty()) {
                            for (String key : headers.keySet()) {
                                String value = headers.get(key);
                                connection.setRequestProperty(key, value);
                            }
                        }
                        OutputStream outputStream = connection.getOutputStream();
                        outputStream.write(data);
                        outputStream.flush();
                        outputStream.close();
                    }

                    // For error statuses HttpURLConnection.getInputStream throws IOException, so
                    // those statuses reach the catch below, not RESULT_FAIL. Lines are joined with
                    // no separator, so line breaks in the body are lost.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream())
                    );
                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        output.append(line);
                    }
                    in.close();

                    if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                        if (responseListener != null) {
                            responseListener.onResponse(RESULT_SUCCESS, connection.getHeaderFields(), output.toString());
                        }
                    } else if (responseListener != null) {
                        responseListener.onResponse(RESULT_FAIL, connection.getHeaderFields(), output.toString());
                    }
                } catch (IOException e) {
                    CrashLogger.error("IOException Occurred on Http Request / Exception : " + e.getClass().getName());
                    // The class is compared exactly, so a subclass of SocketTimeoutException is
                    // reported as an unknown error. Both the connect and read limits are 15000 ms.
                    if (e.getClass() == SocketTimeoutException.class) {
                        if (responseListener != null) {
                            responseListener.onResponse(RESULT_TIMEOUT, null, null);
                        }
                    } else {
                        if (responseListener != null) {
                            responseListener.onResponse(RESULT_UNKNOWN_ERROR, null, null);
                        }
                    }
                }
            }
        };

        executor.execute(runnable);
    }

    /**
     * Null data is dropped without any callback. The listener is stored before the request is
     * queued, because the runnable reads it from the field.
     */
    public void send(final byte[] data, HttpResponseListener responseListener, final RequestType type) {
        if (data == null) {
            return;
        }
        if (TextUtils.isEmpty(urlString)) {
            if (responseListener != null) {
                // Same code and message as RESULT_URL_EMPTY, but a new object.
                responseListener.onResponse(new HttpResult(65538, "url is null or empty"), null, null);
            }
            return;
        }
        this.responseListener = responseListener;

        sendRequest(data, type);
    }

    public void get(Map<String, String> params, HttpResponseListener responseListener) {
        if (TextUtils.isEmpty(urlString)) {
            if (responseListener != null) {
                responseListener.onResponse(RESULT_URL_EMPTY, null, null);
            }
            return;
        }
        this.responseListener = responseListener;
        appendParams(params);

        sendRequest(null, RequestType.TYPE_GMC2);
    }

    private void appendParams(Map<String, String> params) {
        if (params == null) return;
        for (String key : params.keySet()) {
            Object val = params.get(key);
            if (!urlString.contains("?")) {
                urlString += "?" + key + "=" + val;
            } else {
                urlString += "&" + key + "=" + val;
            }
        }
    }
}
