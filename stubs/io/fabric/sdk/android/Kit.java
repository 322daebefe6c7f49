// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: only the members the code
// calls. A kit that Fabric starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called by Fabric.with with the application context. */
    protected abstract void onStart(Context context);
}
