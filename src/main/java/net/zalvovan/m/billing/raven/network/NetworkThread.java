/*
 * Runs one form-encoded HTTP request off the caller's thread and reports its outcome through
 * NetworkCallback. start wraps send in a Runnable that turns any exception into -1 and a 2xx
 * answer into 0 with the body. send builds the form with encode, puts it in the query for GET or
 * in the body otherwise, and reads the answer. The body passes from send to the Runnable through
 * the body field, so two start calls on one instance share that field.
 */
package net.zalvovan.m.billing.raven.network;

import com.zalvovan.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Sends one form request on the given pool (or on a thread of its own when there is none) and
 * hands the callback 0 and the body on an HTTP 2xx answer, else the HTTP status or -1 and null.
 * The callback runs on that worker thread.
 */
public class NetworkThread {
    private static final String TAG = "NetworkThread";
    /**
     * Used for both connecting and reading, so each of those steps may wait up to 10 seconds
     * before a timeout exception becomes -1.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final NetworkEnvironment environment;
    private final ThreadPoolExecutor threadPool;
    private final NetworkCallback callback;
    /** The answer's body, read by send. */
    private String body;

    public NetworkThread(NetworkEnvironment environment, ThreadPoolExecutor threadPool, NetworkCallback callback) {
        this.environment = environment;
        this.threadPool = threadPool;
        this.callback = callback;
    }

    public void start(final Map<String, String> parameters) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                int errorCode;
                String result = null;
                try {
                    errorCode = send(parameters);
                    // body is taken only after a 0 from send, so a non-2xx status leaves result
                    // null even if body still holds an earlier answer.
                    if (errorCode == 0) {
                        result = body;
                    }
                } catch (Exception e) {
                    Log.w(TAG, environment.getUrl() + " : " + e);
                    errorCode = -1;
                }
                // With a null callback the outcome is only logged, and only on failure.
                if (callback != null) {
                    callback.onReceive(errorCode, result);
                }
            }
        };
        // Without a pool each request gets a fresh thread of its own.
        if (threadPool != null) {
            threadPool.execute(request);
        } else {
            new Thread(request).start();
        }
    }

    private int send(Map<String, String> parameters) throws Exception {
        String form = encode(parameters);
        // The compare ignores case, so "get" also sends the form in the query with no body.
        boolean get = "GET".equalsIgnoreCase(environment.getMethod());
        String url = environment.getUrl();
        if (get && !form.isEmpty()) {
            // For example URL ".../list?a=1" with form "b=2" gives ".../list?a=1&b=2", and
            // ".../list" gives ".../list?b=2".
            url += (url.contains("?") ? "&" : "?") + form;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Other methods are uppercased, e.g. "post" becomes "POST"; setRequestMethod throws
            // for a name it does not know, which start reports as -1.
            connection.setRequestMethod(get ? "GET" : environment.getMethod().toUpperCase());
            if (!get) {
                // An empty form still opens the output stream and sends a zero-length body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A non-2xx status returns before reading, so the error body is never read and the
            // status itself becomes the callback's code, e.g. 404.
            if (status < 200 || status >= 300) {
                return status;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // read gives -1 at the end of the stream; the > 0 test also stops on a 0-byte
                // read.
                while ((read = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, read);
                }
                // The whole answer is buffered before decoding, so a multi-byte UTF-8 character
                // split across two 4096-byte reads still decodes correctly.
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            return 0;
        } finally {
            // Runs on every path, including the early status return and any exception.
            connection.disconnect();
        }
    }

    /**
     * Joins entries as name=value with '&' in the map's iteration order, URL-encoding both in
     * UTF-8 and turning a null value into an empty one: {a="x y", b=null} gives "a=x+y&b=". A null
     * or empty map gives "".
     */
    private static String encode(Map<String, String> parameters) throws Exception {
        StringBuilder form = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }
}
