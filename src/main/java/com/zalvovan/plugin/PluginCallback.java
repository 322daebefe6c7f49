package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/**
 * A plug-in that hears both the activity's lifecycle and the session's steps.
 */
public interface PluginCallback extends ApplicationCallback, SessionCallback {
}
