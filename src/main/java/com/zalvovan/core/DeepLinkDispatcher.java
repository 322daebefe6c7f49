/*
 * Routes incoming VIEW intents to handlers registered by URI host. registerDeepLink maps a host to
 * an IDeepLink, and a later registration for the same host replaces the earlier one. handleIntent
 * parses the intent's data URI, looks the handler up by host and calls onDeepLink; other actions
 * and unregistered hosts are ignored.
 */
package com.zalvovan.core;

import android.content.Intent;
import android.net.Uri;

import com.zalvovan.plugin.IDeepLink;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkDispatcher {
    private static final String TAG = DeepLinkDispatcher.class.getName();
    /**
     * A plain HashMap with no synchronization, keyed by the exact host string with case kept.
     */
    Map<String, IDeepLink> deepLinkHandlers = new HashMap<String, IDeepLink>();


    private static class DeepLinkDispatcherSingletonHolder {
        static final DeepLinkDispatcher instance = new DeepLinkDispatcher();
    }

    public static DeepLinkDispatcher getInstance() {
        return DeepLinkDispatcherSingletonHolder.instance;
    }

    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String dataString = intent.getDataString();
        com.zalvovan.Log.i(TAG, "onNewIntent: " + dataString);

        if (Intent.ACTION_VIEW.equals(action)) {
            if (dataString == null) {
                return;
            }

            try {
                Uri uri = Uri.parse(dataString);
                String host = uri.getHost();
                com.zalvovan.Log.i(TAG, "uri host: " + host);
                IDeepLink handler = deepLinkHandlers.get(host);
                if (handler != null) {
                    handler.onDeepLink(uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private DeepLinkDispatcher() {
    }

    void registerDeepLink(String host, IDeepLink deepLink) {
        deepLinkHandlers.put(host, deepLink);
    }

    private static class DeepLinkDispatcherHolder {
        static final DeepLinkDispatcher instance = new DeepLinkDispatcher();
    }
}
