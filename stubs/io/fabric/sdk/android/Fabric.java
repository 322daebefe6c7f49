// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: only the members the code
// calls. It starts the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        // Kits start here at once, on the calling thread, unlike Fabric, which initializes them in
        // the background.
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
