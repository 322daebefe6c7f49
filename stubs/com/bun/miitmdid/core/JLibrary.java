// Stand-in for the Mobile Security Alliance (MSA) OAID SDK, which no registry serves: this device
// has no OAID provider.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
    }
}
