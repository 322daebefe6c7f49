// Stand-in for the Singular SDK (com.singular.sdk.Singular), which Maven Central does not serve.
// Once initialized it records each event it is sent, as "name json", in events (events sent before
// init are dropped, as the SDK drops them), and resolves the link that opened the app for the
// config's link handler.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Singular {
    /** Each event Singular got, as "name json". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static SingularConfig config;

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        Uri link = config.linkIntent == null ? null : config.linkIntent.getData();
        if (link != null && config.linkHandler != null) {
            // Resolved on the device from the _dl and _p query parameters with no call to
            // Singular's servers, and never as a deferred link.
            String deeplink = link.isHierarchical() ? link.getQueryParameter("_dl") : null;
            String passthrough = link.isHierarchical() ? link.getQueryParameter("_p") : null;
            config.linkHandler.onResolved(new SingularLinkParams(deeplink == null ? link.toString() : deeplink, passthrough, false));
        }
        return true;
    }

    public static boolean eventJSON(String name, JSONObject args) {
        if (config == null) {
            return false;
        }
        events.add(name + " " + args);
        return true;
    }
}
