// The device's WebView engine, which Robolectric 4.18 lacks (its WebView loads nothing): a page
// load fetches the page from its server (GET, or POST for postUrl) with the cookies CookieManager
// holds for it and the view's user agent, then calls the WebViewClient and WebChromeClient as the
// engine does: onPageStarted, onProgressChanged, onReceivedTitle and onPageFinished, with
// onReceivedError (the request form, which by default calls the older one) first when the server
// can't be reached. "javascript:" URLs are kept, not run.
// click() follows a link of the loaded page as a tap does: the client's shouldOverrideUrlLoading
// first, and a "javascript:" link calls the page's JavaScript interface object.
package host;

import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
    /**
     * The lazy group takes the first title only, and DOTALL lets it span lines. The text is
     * unescaped after matching.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
    /**
     * Used with matches(), so the greedy argument group runs to the final "')". For example,
     * app.send('a','b') gives the argument a','b.
     */
    private static final Pattern SCRIPT_CALL = Pattern.compile("(\\w+)\\.(\\w+)\\('(.*)'\\)", Pattern.DOTALL);

    @RealObject
    private WebView realView;
    /**
     * Counts fetches that haven't reported back yet, superseded ones included. It is raised on the
     * calling thread and lowered on the main looper, and awaitLoaded reads it from the test
     * thread.
     */
    private final AtomicInteger loading = new AtomicInteger();
    /**
     * A synchronized list, and scripts() hands out a copy, so a caller's list never changes under
     * it.
     */
    private final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each navigate takes the next number, and callbacks from an older load are skipped. For
     * example, after loading A then B, A's result arrives with current 1 against navigation 2 and
     * is dropped.
     */
    private int navigation;
    /**
     * Starts empty, so click on a view that hasn't loaded a page fails with "no link" rather than
     * a NullPointerException.
     */
    private String html = "";
    private String title;

    @Implementation
    protected void loadUrl(String url) {
        // Checked before super.loadUrl, so a script URL never becomes the current URL and never
        // enters history.
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url);
            return;
        }
        super.loadUrl(url);
        pushEntryToHistory(url);
        navigate(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // Recorded through super.loadUrl like a GET, so getUrl and history show the posted URL.
        super.loadUrl(url);
        pushEntryToHistory(url);
        navigate(url, postData);
    }

    @Implementation
    protected void reload() {
        super.reload();
        // The page is fetched again with GET, since postData isn't kept for a reload.
        navigate(getUrl(), null);
    }

    @Implementation
    protected void goBack() {
        // When there is nothing to go back to, nothing changes and no load starts.
        if (canGoBack()) {
            super.goBack();
            navigate(getUrl(), null);
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            super.goForward();
            navigate(getUrl(), null);
        }
    }

    @Implementation
    protected String getTitle() {
        return title;
    }

    /** The HTML of the page last loaded. */
    public String html() {
        return html;
    }

    /** The "javascript:" URLs the app loaded, in order. */
    public List<String> scripts() {
        return new ArrayList<>(scripts);
    }

    private void navigate(String url, byte[] postData) {
        // Only http and https are fetched. Other schemes, such as about:blank or data:, fire no
        // callbacks and leave html and title as they were.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        int current = ++navigation;
        // The clients, the cookie and the user agent are captured now. A client set later gets
        // none of this load's callbacks, and cookies set later aren't sent.
        WebViewClient client = getWebViewClient();
        WebChromeClient chrome = getWebChromeClient();
        String cookie = CookieManager.getInstance().getCookie(url);
        String userAgent = realView.getSettings().getUserAgentString();
        Handler main = new Handler(Looper.getMainLooper());
        // Raised before anything is posted, so awaitLoaded can't see zero between this call and
        // the fetch.
        loading.incrementAndGet();
        // Posted to the main looper, so it runs after the load call returns and is queued ahead of
        // the result posted below.
        main.post(() -> {
            if (current == navigation && client != null) {
                client.onPageStarted(realView, url, null);
            }
        });
        // A daemon thread, so a slow server doesn't hold up the main looper and a stuck fetch
        // doesn't keep the JVM alive.
        Thread network = new Thread(() -> {
            String[] page = fetch(url, postData, cookie, userAgent);
            main.post(() -> {
                // Lowered before the staleness check, so a superseded load still counts as
                // finished.
                loading.decrementAndGet();
                if (current != navigation) {
                    return;
                }
                // Set even after a failure, when it is empty. The title then becomes null, so
                // getTitle gives null.
                html = page[0];
                Matcher matcher = TITLE.matcher(html);
                title = matcher.find() ? unescape(matcher.group(1)) : null;
                if (page[1] != null && client != null) {
                    // request(url) always claims GET, even for a posted page.
                    client.onReceivedError(realView, request(url), error(page[1]));
                }
                if (chrome != null) {
                    chrome.onProgressChanged(realView, 100);
                    if (title != null) {
                        chrome.onReceivedTitle(realView, title);
                    }
                }
                if (client != null) {
                    client.onPageFinished(realView, url);
                }
            });
        }, "WebViewEngine");
        network.setDaemon(true);
        network.start();
    }

    /** {page HTML, error description or null}. */
    private static String[] fetch(String url, byte[] postData, String cookie, String userAgent) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // These timeouts bound each connect and each read to 5 s, so a single fetch can end
            // within awaitLoaded's 10 s.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (postData != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData);
                }
            }
            int status = connection.getResponseCode();
            // A status of 400 or more is read from the error stream. A 404 page's HTML therefore
            // becomes the page, with no error callback: only an IOException counts as a failure. A
            // null error stream gives an empty page.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                return new String[]{in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), null};
            }
        } catch (IOException e) {
            // Every IOException, whether a refused connection, a timeout or a malformed URL, gets
            // this same description with its message appended.
            return new String[]{"", "net::ERR_CONNECTION_REFUSED (" + e.getMessage() + ")"};
        }
    }

    /** Taps the link with this id on the view's current page. */
    public static void click(WebView view, String linkId) {
        ShadowWebViewEngine engine = Shadow.extract(view);
        // The id attribute must come right before href, both in double quotes. A link written
        // another way isn't found. The id is quoted so that characters such as a dot match
        // literally.
        Matcher link = Pattern.compile("<a id=\"" + Pattern.quote(linkId) + "\" href=\"([^\"]*)\"").matcher(engine.html);
        if (!link.find()) {
            fail("no link " + linkId + " on " + engine.getUrl() + ":\n" + engine.html);
        }
        String href = unescape(link.group(1));
        if (href.startsWith("javascript:")) {
            // A script link goes straight to the interface: it skips shouldOverrideUrlLoading and
            // loads nothing.
            engine.callInterface(href.substring("javascript:".length()));
            return;
        }
        String url = href.contains(":") || engine.getUrl() == null ? href : java.net.URI.create(engine.getUrl()).resolve(href).toString();
        WebViewClient client = engine.getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(view, request(url))) {
            // Goes through this shadow's loadUrl, so history and callbacks follow as for any load.
            view.loadUrl(url);
        }
    }

    /** Runs the main looper until every page load of the view has finished, for up to 10 s. */
    public static void awaitLoaded(WebView view) {
        ShadowWebViewEngine engine = Shadow.extract(view);
        long end = System.currentTimeMillis() + 10_000;
        // The do-while idles at least once even when nothing is loading. The 5 ms sleep gives the
        // network thread time to post its result.
        do {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("page not loaded within 10 s: " + engine.getUrl());
            }
            sleep();
        } while (engine.loading.get() > 0);
        // One more idle runs whatever the finishing callbacks posted. A load that one of them
        // starts raises the count inside the loop instead.
        ShadowLooper.idleMainLooper();
    }

    /** Calls "name.method('argument')" on the page's JavaScript interface, from the engine's thread. */
    private void callInterface(String script) {
        Matcher call = SCRIPT_CALL.matcher(script);
        if (!call.matches()) {
            fail("not a JavaScript interface call: " + script);
        }
        Object bridge = getJavascriptInterface(call.group(1));
        if (bridge == null) {
            fail("no JavaScript interface " + call.group(1));
        }
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The method runs on a thread of its own, and the caller joins it, so the call is
        // synchronous for the test. Failures are captured there and thrown again on the test
        // thread, since an uncaught throw on the bridge thread wouldn't fail the test.
        Thread javaBridge = new Thread(() -> {
            try {
                for (Method method : bridge.getClass().getMethods()) {
                    // The first public method, inherited ones included, that has this name and the
                    // annotation gets the single string argument. If its parameters don't fit,
                    // invoke throws, and the failure is reported.
                    if (method.getName().equals(call.group(2)) && method.isAnnotationPresent(JavascriptInterface.class)) {
                        method.invoke(bridge, call.group(3));
                        return;
                    }
                }
                throw new AssertionError("no @JavascriptInterface method " + call.group(2));
            } catch (ReflectiveOperationException | RuntimeException | AssertionError e) {
                failure.set(e);
            }
        }, "JavaBridge");
        javaBridge.start();
        try {
            javaBridge.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    private static WebResourceRequest request(String url) {
        // Every request reports the main frame, GET, a user gesture and no headers, whatever load
        // it stands for.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** A page that could not be reached, as the engine reports it (ERROR_CONNECT). */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                // Every failure, timeouts included, is reported as a connection failure.
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }

    private static String unescape(String text) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
