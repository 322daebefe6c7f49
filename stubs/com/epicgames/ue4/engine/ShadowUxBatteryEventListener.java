// Stand-in for the engine's native side of the bridge class UxBatteryEventListener: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.UxBatteryEventListener")
public class ShadowUxBatteryEventListener {
    @Implementation
    protected static void OnBatteryChanged(int isCharging, float ratio) {
        Engine.callback("OnBatteryChanged", isCharging, ratio);
    }
}
