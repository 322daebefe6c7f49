// Stand-in for the engine's native side of the bridge class UxBatteryEventListener: each native callback prints
// its name and arguments (see Engine). The class is a BroadcastReceiver, so its shadow is one too.
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(className = "com.zalvovan.revolutionthm.UxBatteryEventListener")
public class ShadowUxBatteryEventListener extends ShadowBroadcastReceiver {
    @Implementation
    protected static void OnBatteryChanged(int isCharging, float ratio) {
        Engine.callback("OnBatteryChanged", isCharging, ratio);
    }
}
