// Stand-in for the engine's native side of the bridge class AD: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.AD")
public class ShadowAD {
    @Implementation
    protected static void OnVideoADResult(boolean isSuccess) {
        Engine.callback("OnVideoADResult", isSuccess);
    }

    @Implementation
    protected static void OnVideoLog(String message, int errorCode, String errorMessage) {
        Engine.callback("OnVideoLog", message, errorCode, errorMessage);
    }
}
