// Stand-in for the engine's native side of the bridge class NaverCafe: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.NaverCafe")
public class ShadowNaverCafe {
    @Implementation
    protected static void nativeOnWidgetScreenshotClick() {
        Engine.callback("nativeOnWidgetScreenshotClick");
    }
}
