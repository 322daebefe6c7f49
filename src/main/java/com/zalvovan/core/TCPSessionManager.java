/*
 * Routes TCP session packets between one socket and the services registered by service code, and
 * drives that socket's life from the player session's callbacks. A sign-in callback calls
 * connect(), which closes any earlier socket, asks the gateway for host, port and sid, and then
 * starts a reader thread running serve(). serve() publishes the socket and output stream, sends
 * the sign-in request and posts each frame it reads to onReceived on the main thread. Outgoing
 * packets pass through one single-thread executor, so frames never interleave. The generation
 * counter, socket, output and signInSequence are shared by the main, reader and writer threads,
 * and are changed only under the manager's lock.
 */
package com.zalvovan.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.Response;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.plugin.ITCPSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

/**
 * Keeps the services of the TCP session by service code: a received packet goes to the service
 * its service code names, and sign-in and disconnection go to every service. The manager is
 * registered as a service itself, under "session".
 *
 * Once the player has signed in, the manager asks the gateway for the session group
 * (TCPSessionNetwork), connects to the address it names and signs in there with the session ID it
 * gave. Packets go both ways as frames: a 4-byte big-endian length, then the BasePacket.
 */
public class TCPSessionManager implements ITCPSession, SessionCallback {
    private static final String TAG = TCPSessionManager.class.getName();
    /**
     * Key of the manager's own map entry and the serviceCode of its sign-in packets; onReceived
     * hands packets with this code to onSessionPacket when the manager itself is registered.
     */
    private static final String SERVICE_CODE = "session";

    /** Session packets: the sign-in request (SessionInfo) and its answer (Response). */
    private static final int SIGN_IN_REQ = 1;
    private static final int SIGN_IN_RES = 2;

    /**
     * LinkedHashMap keeps registration order, so sign-in and disconnect notifications reach
     * services in the order they were added; it is guarded by the manager's lock.
     */
    private final Map<String, ITCPSession> sessions = new LinkedHashMap<String, ITCPSession>();
    /**
     * Received packets and disconnect notices are posted here, so services are called back on the
     * main thread rather than on the reader thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One writer thread keeps frames in the order send() queued them and keeps socket writes off
     * the caller's thread.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * incrementAndGet makes the first sequence 1, so a sign-in sequence is never the 0 of a
     * cleared BasePacket.
     */
    private final AtomicLong sequence = new AtomicLong();

    /**
     * Set by serve() only while its connect is still current, and cleared by close() or by serve()
     * when the connection ends; null means not connected.
     */
    private Socket socket;
    private DataOutputStream output;
    /**
     * Sequence of the latest sign-in request; onSessionPacket accepts only an answer carrying this
     * number.
     */
    private long signInSequence;
    /** Counts connects and closes: a connection whose connect was overtaken is not used. */
    private int generation;

    /**
     * Holder idiom: the instance is built when getInstance first loads this class, and class
     * initialization makes that lazy and thread-safe.
     */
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

    /**
     * The snapshot is taken under the lock, so callbacks run without holding it. Leaving the
     * manager out keeps its own onSessionSignInCompleted and onDisconnected from calling
     * themselves without end.
     */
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
     * Queues the packet on the connection. Returns false, and nothing goes out, while there is no
     * connection.
     */
    public boolean send(final BasePacket basePacket) {
        if (basePacket == null) {
            Log.e(TAG, "basePacket is null");
            return false;
        }
        // output is read once under the lock. The runnable keeps this stream even if a later
        // connect replaces it, so a queued packet goes to the connection that was current when
        // send() was called.
        final DataOutputStream out;
        synchronized (this) {
            out = output;
        }
        if (out == null) {
            Log.w(TAG, "not connected. packet dropped : " + basePacket.serviceCode);
            return false;
        }
        // true only means the frame was queued: serialization and the write happen later on the
        // writer thread, and a failure there is only logged.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = MessageNano.toByteArray(basePacket);
                    // Length prefix and body are written as one unit under the stream's lock. For
                    // a 12-byte packet the socket sees 00 00 00 0C and then the 12 bytes.
                    synchronized (out) {
                        out.writeInt(bytes.length);
                        out.write(bytes);
                        out.flush();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "send failed : " + e);
                }
            }
        });
        return true;
    }

    /**
     * Asks the gateway which session group serves the signed-in player, then connects to it. An
     * earlier connection is closed first.
     */
    private void connect() {
        // Closing first bumps generation, so a serve() still connecting for an earlier call sees a
        // stale number and gives up; the number read next belongs to this call.
        close();
        final int connect;
        synchronized (this) {
            connect = generation;
        }

        SessionImpl session = SessionImpl.getInstance();
        final String playerID = session.getPlayerID();
        String gameToken = session.getGameToken();
        String gameCode = Configuration.getGameCode();
        // Without player, token and game code there is nothing to sign in with, so no gateway
        // request is made and the manager stays disconnected.
        if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(gameToken) || TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "not signed in. no TCP session");
            return;
        }

        new TCPSessionNetwork().sessionGroup(PlatformDetails.INSTANCE.getGateWayUrl(), false, playerID, gameToken, gameCode,
                new Function2<Result, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Result result, JSONObject response) {
                        JSONObject group = response == null ? null : response.optJSONObject("resultData");
                        // A failed result, a missing resultData object or an errorCode other than
                        // 0 (a missing errorCode counts as -1) each end the attempt; nothing
                        // retries it.
                        if (!result.isSuccess() || group == null || response.optInt("errorCode", -1) != 0) {
                            Log.e(TAG, "sessionGroup failed : " + result + ", " + response);
                            return Unit.INSTANCE;
                        }
                        // optString and optInt give "" and 0 for missing keys, so a group lacking
                        // them is not rejected here.
                        final String host = group.optString("host");
                        final int port = group.optInt("port");
                        final String sid = group.optString("sid");
                        // The socket connect and the blocking reads need their own thread; each
                        // connect starts a new one named TCPSession.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(host, port, sid, playerID, connect);
                            }
                        }, "TCPSession").start();
                        return Unit.INSTANCE;
                    }
                });
    }

    /**
     * Connects, signs in with the session ID, then reads frames until the connection ends.
     */
    private void serve(String host, int port, String sid, String playerID, int connect) {
        Socket connection = null;
        try {
            // The connect blocks, so close() or another connect may run meanwhile; the generation
            // check below decides whether this connection is still wanted.
            connection = new Socket(host, port);
            DataInputStream input = new DataInputStream(connection.getInputStream());
            synchronized (this) {
                // Example: connect() read generation 5, then close() made it 6. This connection is
                // dropped, and because socket is not it, finally reports no disconnect.
                if (connect != generation) {
                    Log.w(TAG, "connect overtaken by a later connect or close");
                    return;
                }
                // socket and output are published together under the lock, so send() sees both or
                // neither.
                socket = connection;
                output = new DataOutputStream(connection.getOutputStream());
            }

            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.sid = sid;
            sessionInfo.pid = playerID;
            sessionInfo.gameCode = Configuration.getGameCode();
            sessionInfo.deviceKey = SessionImpl.getInstance().getDeviceKey();
            BasePacket signIn = new BasePacket();
            signIn.serviceCode = SERVICE_CODE;
            signIn.msgType = SIGN_IN_REQ;
            signIn.sequence = sequence.incrementAndGet();
            signIn.payload = MessageNano.toByteArray(sessionInfo);
            // Recorded before sending, so the answer is never checked against an older number.
            synchronized (this) {
                signInSequence = signIn.sequence;
            }
            // If close() has already cleared output, the request is dropped; the reader below then
            // ends when the closed socket fails.
            send(signIn);

            while (true) {
                // A clean end of stream makes readInt throw EOFException. A frame that does not
                // parse throws InvalidProtocolBufferNanoException. Both are IOExceptions, so
                // either one ends the session.
                byte[] frame = new byte[input.readInt()];
                input.readFully(frame);
                final BasePacket basePacket = BasePacket.parseFrom(frame);
                // Posting each packet keeps every service's onReceived on the main thread and in
                // arrival order.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onReceived(basePacket);
                    }
                });
            }
        } catch (IOException e) {
            Log.w(TAG, "TCP session ended : " + e);
        } finally {
            boolean current;
            // Only the connection still published as socket clears the shared state and reports a
            // disconnect; one replaced by a later connect or cleared by close() ends silently.
            synchronized (this) {
                current = socket == connection;
                if (current) {
                    socket = null;
                    output = null;
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignore) {
                }
            }
            if (current) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDisconnected();
                    }
                });
            }
        }
    }

    /**
     * Bumping generation both cancels any serve() still connecting and marks the current
     * connection as replaced. The socket is closed outside the lock, which makes its reader's
     * blocking read throw, so that thread exits without reporting a disconnect.
     */
    private void close() {
        Socket old;
        synchronized (this) {
            generation++;
            old = socket;
            socket = null;
            output = null;
        }
        if (old != null) {
            try {
                old.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The session's own packet: the answer to the sign-in. Its success tells every service that
     * the TCP session has signed in.
     */
    private void onSessionPacket(BasePacket basePacket) {
        if (basePacket.msgType != SIGN_IN_RES) {
            Log.w(TAG, "unknown session packet : " + basePacket.msgType);
            return;
        }
        synchronized (this) {
            // An answer that arrives after the session was closed or reset signs nothing in.
            if (socket == null || basePacket.sequence != signInSequence
                    || TextUtils.isEmpty(SessionImpl.getInstance().getPlayerID())) {
                Log.e(TAG, "sign-in sequence not match");
                return;
            }
        }
        try {
            Response response = Response.parseFrom(basePacket.payload);
            if (response.errorCode != 0) {
                Log.e(TAG, "TCP session sign-in failed : " + response.errorCode);
                // close() clears socket first, so the reader thread of the refused connection ends
                // without onDisconnected.
                close();
                return;
            }
        } catch (InvalidProtocolBufferNanoException e) {
            // An unreadable answer neither signs in nor closes; the connection stays open without
            // a completed sign-in.
            Log.e(TAG, "sign-in answer unreadable : " + e);
            return;
        }
        // Reached only when the current connection's latest sign-in was answered with errorCode 0.
        onSessionSignInCompleted();
    }

    @Override
    public String getServiceCode() {
        return SERVICE_CODE;
    }

    /**
     * Hands the packet to the service its service code names; the session's own packets are read
     * here. Packets for no registered service are logged and dropped.
     */
    @Override
    public void onReceived(BasePacket basePacket) {
        if (basePacket == null) {
            Log.e(TAG, "basePacket is null");
            return;
        }

        ITCPSession session;
        // The map is read under the lock because addSession may run on another thread; the service
        // itself is called after the lock is released.
        synchronized (this) {
            session = sessions.get(basePacket.serviceCode);
        }
        // Identity check: the manager's own entry goes to onSessionPacket instead of back into
        // this method.
        if (session == this) {
            onSessionPacket(basePacket);
            return;
        }
        if (session == null) {
            Log.w(TAG, "no session for serviceCode : " + basePacket.serviceCode);
            return;
        }
        session.onReceived(basePacket);
    }

    @Override
    public void onSessionSignInCompleted() {
        // Services are notified on the calling thread; when called from onSessionPacket, that is
        // the main thread.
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

    @Override
    public void onCreatedSession() {
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
        // Each signed session starts a new connection, and connect() closes the earlier one first.
        connect();
    }

    /**
     * A changed player (3) signs in again on a new connection; a reset session (4) has no player,
     * so the connection is closed.
     */
    @Override
    public void onUpdatedSession(int updateType) {
        // Any other update type leaves the connection as it is.
        if (updateType == 3) {
            connect();
        } else if (updateType == 4) {
            close();
        }
    }
}
