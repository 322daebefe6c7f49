// Stand-in for the Twitter Kit for Android (com.twitter.sdk.android), which no registry serves: only
// the members the code calls.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        // Kept in memory only, whereas Twitter Kit persists its sessions on the device.
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
