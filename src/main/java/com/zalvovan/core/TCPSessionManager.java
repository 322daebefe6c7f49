package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.plugin.ITCPSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the services of the TCP session by service code: a received packet goes to the service
 * its service code names, and sign-in and disconnection go to every service. The manager is
 * registered as a service itself, under "session".
 */
public class TCPSessionManager implements ITCPSession {
    private static final String TAG = TCPSessionManager.class.getName();
    private static final String SERVICE_CODE = "session";

    private final Map<String, ITCPSession> sessions = new LinkedHashMap<String, ITCPSession>();

    private static class TCPSessionManagerHolder {
        static final TCPSessionManager instance = new TCPSessionManager();
    }

    public static TCPSessionManager getInstance() {
        return TCPSessionManagerHolder.instance;
    }

    private TCPSessionManager() {
    }

    /**
     * A second session with the same service code replaces the first.
     */
    synchronized void addSession(ITCPSession session) {
        Log.v(TAG, "addSession : " + session);
        if (session == null) {
            return;
        }
        sessions.put(session.getServiceCode(), session);
    }

    private synchronized List<ITCPSession> others() {
        List<ITCPSession> others = new ArrayList<ITCPSession>();
        for (ITCPSession session : sessions.values()) {
            if (session != this) {
                others.add(session);
            }
        }
        return others;
    }

    /**
     * There is no TCP connection to write to, so nothing goes out and false is returned.
     */
    public boolean send(BasePacket basePacket) {
        if (basePacket == null) {
            Log.e(TAG, "basePacket is null");
            return false;
        }
        Log.w(TAG, "not connected. packet dropped : " + basePacket.serviceCode);
        return false;
    }

    @Override
    public String getServiceCode() {
        return SERVICE_CODE;
    }

    /**
     * Hands the packet to the service its service code names. Packets for no registered service,
     * and the manager's own, are logged and dropped.
     */
    @Override
    public void onReceived(BasePacket basePacket) {
        if (basePacket == null) {
            Log.e(TAG, "basePacket is null");
            return;
        }

        ITCPSession session;
        synchronized (this) {
            session = sessions.get(basePacket.serviceCode);
        }
        if (session == null || session == this) {
            Log.w(TAG, "no session for serviceCode : " + basePacket.serviceCode);
            return;
        }
        session.onReceived(basePacket);
    }

    @Override
    public void onSessionSignInCompleted() {
        for (ITCPSession session : others()) {
            session.onSessionSignInCompleted();
        }
    }

    @Override
    public void onDisconnected() {
        for (ITCPSession session : others()) {
            session.onDisconnected();
        }
    }
}
