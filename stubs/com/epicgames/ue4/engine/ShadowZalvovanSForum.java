// Stand-in for the engine's native side of the bridge class ZalvovanSForum: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.ZalvovanSForum")
public class ShadowZalvovanSForum {
    @Implementation
    protected static void OnShowZalvovanSForumWebViewOpened(int result) {
        Engine.callback("OnShowZalvovanSForumWebViewOpened", result);
    }

    @Implementation
    protected static void OnShowZalvovanSForumWebViewFailed(int result) {
        Engine.callback("OnShowZalvovanSForumWebViewFailed", result);
    }

    @Implementation
    protected static void OnShowZalvovanSForumWebViewClosed(int result) {
        Engine.callback("OnShowZalvovanSForumWebViewClosed", result);
    }

    @Implementation
    protected static void OnShowZalvovanSForumWebViewRewarded(int result) {
        Engine.callback("OnShowZalvovanSForumWebViewRewarded", result);
    }

    @Implementation
    protected static void OnOfficialCafeId(boolean result, String officialCafeId) {
        Engine.callback("OnOfficialCafeId", result, officialCafeId);
    }

    @Implementation
    protected static void OnIsNewsReceived(boolean result, int count) {
        Engine.callback("OnIsNewsReceived", result, count);
    }
}
