// Stand-in for the engine's native side of the bridge class UxNetworkEventManager: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.UxNetworkEventManager")
public class ShadowUxNetworkEventManager {
    @Implementation
    protected static void OnNetworkChanged(int networkType) {
        Engine.callback("OnNetworkChanged", networkType);
    }
}
