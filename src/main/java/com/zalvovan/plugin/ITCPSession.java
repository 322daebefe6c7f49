/*
 * Routing relies on getServiceCode matching the service code carried in each BasePacket. The two
 * event methods carry no data and only signal state changes.
 */
package com.zalvovan.plugin;

import com.zalvovan.core.nano.BasePacket;

/**
 * A service on the TCP session. TCPSessionManager hands it the packets addressed to its service
 * code and tells it when the TCP session has signed in or dropped.
 */
public interface ITCPSession {
    /**
     * The service code that packets for this service carry, e.g. "notification".
     */
    String getServiceCode();

    void onReceived(BasePacket basePacket);

    void onSessionSignInCompleted();

    void onDisconnected();
}
