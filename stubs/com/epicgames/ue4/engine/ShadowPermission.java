// Stand-in for the engine's native side of the bridge class Permission: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.Permission")
public class ShadowPermission {
    @Implementation
    protected static void OnIsAboveMarshmallow(boolean r) {
        Engine.callback("OnIsAboveMarshmallow", r);
    }

    @Implementation
    protected static void OnIsPermissionGranted(boolean r) {
        Engine.callback("OnIsPermissionGranted", r);
    }

    @Implementation
    protected static void OnResult(boolean r) {
        Engine.callback("OnResult", r);
    }

    @Implementation
    protected static void OnShouldShowRequestPermissionRationale(boolean r) {
        Engine.callback("OnShouldShowRequestPermissionRationale", r);
    }
}
