// The device's cookie manager (the WebView engine's): getCookie of a string that is not a URL gives
// null, where Robolectric's throws IllegalArgumentException.
package host;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCookieManager;

@Implements(CookieManager.class)
public class ShadowDeviceCookieManager extends ShadowCookieManager {
    /**
     * One instance is shared across the whole test. getInstance creates it lazily, and the
     * resetter clears it between tests, so cookies set in one test never reach the next.
     */
    private static DeviceCookieManager cookieManager;

    private static class DeviceCookieManager extends RoboCookieManager {
        @Override
        public String getCookie(String url) {
            try {
                return super.getCookie(url);
            } catch (IllegalArgumentException notAUrl) {
                return null;
            }
        }
    }

    @Implementation
    protected static CookieManager getInstance() {
        if (cookieManager == null) {
            cookieManager = new DeviceCookieManager();
        }
        return cookieManager;
    }

    @Resetter
    public static void reset() {
        cookieManager = null;
    }
}
