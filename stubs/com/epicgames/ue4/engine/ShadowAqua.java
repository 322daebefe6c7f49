// Stand-in for the engine's native side of the bridge class Aqua: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.Aqua")
public class ShadowAqua {
    @Implementation
    protected static void OnRun(long code) {
        Engine.callback("OnRun", code);
    }
}
