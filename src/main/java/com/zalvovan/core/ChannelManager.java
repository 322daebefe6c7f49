/*
 * Holds the channel plug-ins in one lazily created singleton, keyed by each plug-in's name in
 * registration order, and routes the session's channel calls to a plug-in by name. Connecting
 * starts with the plug-in's signIn. requestPlayerInfoByChannelID turns the auth server's answer
 * into a result and a list of connect options, and selectChannelConnectOption acts on the option
 * the game picks. Each API answers an unknown name with a failure at once, under its own detail
 * code.
 */
package com.zalvovan.core;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the channel plug-ins by name and routes the session's channel calls to them. After a
 * channel signs in, the auth server tells which player that channel account belongs to, and the
 * connect options follow from it.
 */
public class ChannelManager {
    private static final String TAG = ChannelManager.class.getName();

    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }

    /**
     * LinkedHashMap keeps registration order for print, checkConfiguration and
     * setChannelSignInListener; registering a name again replaces its plug-in but keeps the name's
     * first position.
     */
    private final Map<String, IChannel> channels = new LinkedHashMap<>();

    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }

    private ChannelManager() {
    }

    /**
     * The plug-in is stored before initialize runs, and both happen under this manager's lock, so
     * getChannel waits until initialize returns.
     */
    public synchronized void registerChannel(IChannel channel) {
        channels.put(channel.getName(), channel);
        channel.initialize();
    }

    public synchronized IChannel getChannel(String name) {
        // A null name gives null without a lookup, as does a name never registered.
        return name == null ? null : channels.get(name);
    }

    public synchronized Set<String> getChannelKeys() {
        // This is the map's live key view, so it shows later registrations too.
        return channels.keySet();
    }

    public void print() {
        for (IChannel channel : channels.values()) {
            channel.print();
        }
    }

    /**
     * True when every registered channel has the settings it needs.
     */
    public boolean checkConfiguration() {
        // Stops at the first plug-in that fails, so only that one is logged; with no plug-ins the
        // answer is true.
        for (IChannel channel : channels.values()) {
            if (!channel.checkConfiguration()) {
                Log.e(TAG, channel.getName() + " configuration is wrong");
                return false;
            }
        }
        return true;
    }

    public void setChannelSignInListener(Session.ChannelSignInListener listener) {
        for (IChannel channel : channels.values()) {
            // Every plug-in gets the same listener.
            channel.autoSignIn(listener);
        }
    }

    public void connectToChannel(String name, Session.ConnectToChannelListener listener) {
        IChannel channel = getChannel(name);
        // An unknown or null name is answered at once on the caller's thread, with 196609, detail
        // -102002 and an empty option list.
        if (channel == null) {
            listener.onConnect(new Result(196609, -102002, "Channel is not registered : " + name),
                    new ArrayList<Session.ChannelConnectOption>());
            return;
        }
        channel.signIn(listener);
    }

    public void disconnectFromChannel(String name, Session.DisconnectFromChannelListener listener) {
        IChannel channel = getChannel(name);
        if (channel == null) {
            listener.onDisconnect(new Result(196609, -104002, "Channel is not registered : " + name));
            return;
        }
        channel.signOut(listener);
    }

    public String getChannelID(String name) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return ChannelDataManager.getConnectedChannelID(context, name);
    }

    /**
     * Asks the auth server which player owns the channel account the channel signed in with. A new
     * account is connected to this player; an account of another player gives the options to load
     * that player or to move the account here, and cancel where the channel offers it.
     */
    public void requestPlayerInfoByChannelID(final String name, final String channelID,
                                             final Session.ConnectToChannelListener listener) {
        final IChannel channel = getChannel(name);
        final SessionImpl session = SessionImpl.getInstance();
        final String playerID = session.getPlayerID();
        // The channel's code string is parsed to the int the request needs; "3", for example,
        // gives 3.
        ChannelNetwork.requestPlayerInfoByChannelID(session.getGameToken(), playerID,
                Integer.parseInt(channel.getCode()), channelID, session.getDeviceKey(),
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        List<Session.ChannelConnectOption> options = new ArrayList<>();
                        // A failed request is passed on unchanged with no options.
                        if (!result.isSuccess()) {
                            listener.onConnect(result, options);
                            return;
                        }
                        String channelPlayerID;
                        String region;
                        try {
                            JSONObject json = new JSONObject(response);
                            // optInt gives 0 when resultCode is missing, so only an explicit 200
                            // goes on; otherwise the server's errorCode and resultMessage are
                            // reported under 65538.
                            if (json.optInt("resultCode") != 200) {
                                listener.onConnect(new Result(65538, "Zalvovan Auth Server errorCode : " + json.optInt("errorCode")
                                        + ", resultMessage : " + json.optString("resultMessage")), options);
                                return;
                            }
                            // optString gives an empty string for a missing playerId, which the
                            // next step reads as an account with no player.
                            channelPlayerID = json.optString("playerId");
                            region = json.optString("region");
                        } catch (JSONException e) {
                            listener.onConnect(new Result(196613, e.getMessage()), options);
                            return;
                        }

                        // Three cases. With no owner, the plug-in links the account to the current
                        // player, whose ID is given twice. If the owner is the current player, the
                        // result is success with no options. If another player owns it, the game
                        // gets options to choose from.
                        if (TextUtils.isEmpty(channelPlayerID)) {
                            channel.setChannel(playerID, playerID, session.getGameToken(), listener);
                        } else if (channelPlayerID.equals(playerID)) {
                            listener.onConnect(new Result(0, "Success"), options);
                        } else {
                            // The load option carries the owner's ID and the region the server
                            // returned; the create and cancel options carry this player's ID and
                            // the session's region.
                            options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection,
                                    channelPlayerID, name, channelID, region));
                            options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.CreateChannelConnection,
                                    playerID, name, channelID, session.getRegion()));
                            if (channel.provideCancelOption()) {
                                options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel,
                                        playerID, name, channelID, session.getRegion()));
                            }
                            // The options come in the order load, create, then cancel if the
                            // plug-in offers it, and this result tells the game to pick one.
                            listener.onConnect(new Result(327682, -102105, "Channel account belongs to another player. Select an option"), options);
                        }
                    }
                });
    }

    /**
     * Loads the channel's player on this device, moves the channel account to this player, or
     * signs the channel out.
     */
    public void selectChannelConnectOption(String name, Session.ChannelConnectOption option,
                                           final Session.SelectChannelConnectOptionListener listener) {
        IChannel channel = getChannel(name);
        // A null option fails here the same way as an unknown channel, with detail -103002.
        if (channel == null || option == null) {
            listener.onSelect(new Result(196609, -103002, "Channel or option is wrong : " + name));
            return;
        }
        SessionImpl session = SessionImpl.getInstance();
        switch (option.getType()) {
            case LoadChannelConnection:
                // Storing the chosen player's ID first makes signIn send it, since signIn reads
                // the player ID back from SessionDataManager; on success, passing true makes the
                // callbacks hear onUpdatedSession(3).
                com.zalvovan.storage.SessionDataManager.setPlayerID(ActivityManager.getInstance().getApplicationContext(),
                        option.getPlayerID());
                session.signIn(new Session.SignInListener() {
                    @Override
                    public void onSignIn(Result result) {
                        listener.onSelect(result);
                    }
                }, true);
                break;
            case CreateChannelConnection:
                // The account is linked to the current player; only the result reaches the
                // listener, and the option list is dropped.
                channel.setChannel(session.getPlayerID(), session.getPlayerID(), session.getGameToken(),
                        new Session.ConnectToChannelListener() {
                            @Override
                            public void onConnect(Result result, List<Session.ChannelConnectOption> options) {
                                listener.onSelect(result);
                            }
                        });
                break;
            // Cancel, and any other type, signs the channel out, and the sign-out result answers
            // the select.
            default:
                channel.signOut(new Session.DisconnectFromChannelListener() {
                    @Override
                    public void onDisconnect(Result result) {
                        listener.onSelect(result);
                    }
                });
                break;
        }
    }
}
