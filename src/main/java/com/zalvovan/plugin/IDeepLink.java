/*
 * Receives each matching deep link as a parsed Uri, with no return value.
 */
package com.zalvovan.plugin;

import android.net.Uri;

/**
 * Handles the deep links whose host it is registered for.
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
