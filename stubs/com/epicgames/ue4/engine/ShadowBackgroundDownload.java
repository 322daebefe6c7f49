// Stand-in for the engine's native side of the bridge class BackgroundDownload: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.BackgroundDownload")
public class ShadowBackgroundDownload {
    @Implementation
    protected static void onProgressUpdate(long progress) {
        Engine.callback("onProgressUpdate", progress);
    }

    @Implementation
    protected static void onDownloadFinished() {
        Engine.callback("onDownloadFinished");
    }
}
