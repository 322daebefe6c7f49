/*
 * Abstract base that gives TCPSession plug-ins a send helper; subclasses implement the lifecycle
 * and session callbacks.
 */
package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;

/**
 * The base of a "TCPSession" plug-in of nmplugin.xml: it hears the activity's lifecycle and the
 * session's steps, and sends its packets through {@link TCPSessionManager}.
 */
public abstract class TCPSession implements ApplicationCallback, SessionCallback {
    /**
     * Returns whether the packet went out.
     */
    protected boolean send(BasePacket basePacket) {
        // Delegates to the TCPSessionManager singleton, so every plug-in sends through the same
        // manager instance.
        return TCPSessionManager.getInstance().send(basePacket);
    }
}
