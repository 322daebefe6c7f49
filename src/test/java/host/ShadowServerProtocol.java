/*
 * Sends every graph base URL the Facebook SDK asks for to the /graph path of TestSession.server,
 * whether for video, for the Facebook host or for a subdomain.
 */
package host;

import com.zalvovan.TestSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's network, where Facebook's graph host is the stand-in server: every graph request of
 * the Facebook SDK goes to its /graph path.
 */
@Implements(className = "com.facebook.internal.ServerProtocol")
public class ShadowServerProtocol {
    private static String graph() {
        // The URL is built on every call, so it follows whatever base URL the server gives at that
        // moment.
        return TestSession.server.baseUrl() + "/graph";
    }

    @Implementation
    protected static String getGraphUrlBase() {
        return graph();
    }

    @Implementation
    protected static String getGraphVideoUrlBase() {
        return graph();
    }

    @Implementation
    protected static String getFacebookGraphUrlBase() {
        return graph();
    }

    @Implementation
    protected static String getGraphUrlBaseForSubdomain(String subdomain) {
        return graph();
    }
}
