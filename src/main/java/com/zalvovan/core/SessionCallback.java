package com.zalvovan.core;

/**
 * The session's steps, which {@link SessionImpl} passes on to every registered plug-in.
 */
public interface SessionCallback {
    /**
     * createSession was called; the session is not initialized yet.
     */
    void onCreatedSession();

    /**
     * The session is initialized (the GMC2 constants are loaded).
     */
    void onInitializedSession();

    /**
     * The player has signed in.
     */
    void onSignedSession();

    /**
     * The session changed after sign-in; the argument tells how (the player, the world, ...).
     */
    void onUpdatedSession(int updateType);
}
