/*
 * Declares what a channel plug-in supplies: identity strings, configuration and option checks, and
 * account operations. Those operations report their outcome through the Session listener passed to
 * each call, not through a return value.
 */
package com.zalvovan.plugin;

import com.zalvovan.Session;
import com.zalvovan.core.ApplicationCallback;

/**
 * A sign-in channel plug-in (Facebook, Google, ...). ChannelManager keeps the channels by name and
 * drives their sign-in, connect and disconnect; they also hear the activity's lifecycle.
 */
public interface IChannel extends ApplicationCallback {
    /**
     * The channel's code, a number as a string, e.g. "1".
     */
    String getCode();

    /**
     * The channel's name, the key ChannelManager keeps it under.
     */
    String getName();

    /**
     * The key of the channel's ID in the player's channel data, e.g. "facebookKey".
     */
    String getIdKey();

    boolean checkConfiguration();

    boolean provideOption();

    boolean provideCancelOption();

    void print();

    void initialize();

    /**
     * Signs in silently with the channel's stored account, if there is one.
     */
    void autoSignIn(Session.ChannelSignInListener listener);

    /**
     * Interactive sign-in; the outcome is reported to the listener, not returned.
     */
    void signIn(Session.ConnectToChannelListener listener);

    /**
     * Sign-out reports through a DisconnectFromChannelListener in the same way.
     */
    void signOut(Session.DisconnectFromChannelListener listener);

    /**
     * Links the channel account to the player; the meaning of the three strings is the channel's.
     */
    void setChannel(String playerID, String targetPlayerID, String gameToken, Session.ConnectToChannelListener listener);
}
