/*
 * Replaces how the Facebook SDK's GraphRequest companion opens connections. The SDK's own
 * createConnection still runs, but only to collect the request headers it sets. A fresh connection
 * that carries copies of those headers is returned in its place.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's HTTP connection under the Facebook SDK's graph requests. The SDK sets chunked
 * streaming on every connection, before it knows the method; Android's connection sends a GET
 * without a body all the same, while the JVM's, in streaming mode, insists on writing a body and
 * refuses a GET ("cannot write to a URLConnection if doOutput=false"). So the host's connection
 * carries the headers the SDK set and no streaming mode: a POST's body is then sent with its length.
 */
@Implements(className = "com.facebook.GraphRequest$Companion")
public class ShadowGraphConnection {
    @RealObject
    private Object companion;

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // With @Direct, the reflector calls the SDK's original method rather than this shadow, so
        // nothing recurses. The connection it returns is only read for its headers, then dropped.
        HttpURLConnection sdk = reflector(Companion.class, companion).createConnection(url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // addRequestProperty keeps every value of a header that has several, where
        // setRequestProperty would keep only the last.
        sdk.getRequestProperties().forEach((name, values) -> values.forEach(value -> connection.addRequestProperty(name, value)));
        return connection;
    }

    @ForType(className = "com.facebook.GraphRequest$Companion")
    interface Companion {
        @Direct
        HttpURLConnection createConnection(URL url);
    }
}
