// Stand-in for the Mobile Security Alliance (MSA) OAID SDK, which no registry serves: this device
// has no OAID provider, so the SDK answers "unsupported device" and never calls the listener.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;

public class MdidSdkHelper {
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return 1008612;
    }
}
