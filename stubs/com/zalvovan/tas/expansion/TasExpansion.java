// Stand-in for the TAS expansion (com.zalvovan.tas.expansion.TasExpansion), the maker's code that
// TasSdk downloads from the TAS app and loads: no registry serves it. It takes the game's listener
// and the SDK version, and keeps each message the game sends it, as "command message" (or "async
// message").
package com.zalvovan.tas.expansion;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TasExpansion {
    public static volatile String sdkVersion;
    public static volatile Object listener;
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    private TasExpansion() {
    }

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public static boolean initialize(Context context, Object messageListener) {
        listener = messageListener;
        return true;
    }

    public static void sendMessage(int command, String message) {
        messages.add(command + " " + message);
    }

    public static void sendAsyncMessage(String message) {
        messages.add("async " + message);
    }
}
