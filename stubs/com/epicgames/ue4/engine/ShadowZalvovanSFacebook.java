// Stand-in for the engine's native side of the bridge class ZalvovanSFacebook: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.ZalvovanSFacebook")
public class ShadowZalvovanSFacebook {
    @Implementation
    protected static void OnRequestFriendsProfile(boolean success, List profileList, String nextCursor) {
        Engine.callback("OnRequestFriendsProfile", success, profileList, nextCursor);
    }

    @Implementation
    protected static void OnPostFeedSuccess() {
        Engine.callback("OnPostFeedSuccess");
    }

    @Implementation
    protected static void OnRequestMyProfile(boolean success, List profileInfo) {
        Engine.callback("OnRequestMyProfile", success, profileInfo);
    }
}
