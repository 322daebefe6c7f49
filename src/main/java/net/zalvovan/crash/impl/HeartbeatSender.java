/*
 * Both send paths end in the first method: the second builds a JSON array datagram on a new socket
 * and lets the first close it after sending.
 */
package net.zalvovan.crash.impl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;

/**
 * Sends heartbeat and live console datagrams to the heartbeat server over UDP.
 */
class HeartbeatSender {
    private HeartbeatSender() {
    }

    /**
     * Sends the prepared packet; with closeAfter the socket is closed once it is sent. Errors are
     * logged only: a lost heartbeat is replaced by the next.
     */
    static boolean send(DatagramSocket socket, DatagramPacket packet, boolean closeAfter) {
        // A missing or closed socket returns false before the try, so it is not closed here
        // either.
        if (socket == null || packet == null || socket.isClosed()) {
            return false;
        }
        try {
            socket.send(packet);
            return true;
        } catch (IOException e) {
            CrashLogger.error("Failed to send heartbeat. Exception message : " + e.getMessage());
            return false;
        } finally {
            // In finally, so closeAfter holds whether the send worked or threw.
            if (closeAfter) {
                socket.close();
            }
        }
    }

    /**
     * Sends one console line to host:port as [appKey, "android", userId, line].
     */
    static boolean send(String host, int port, String line, String appKey, String userId) {
        try {
            // Example: appKey k, userId u and line hi give the datagram ["k","android","u","hi"].
            byte[] bytes = new JSONArray().put(appKey).put("android").put(userId).put(line).toString().getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port);
            // A host that can't be resolved or a socket that can't be opened is caught below and
            // gives false.
            return send(new DatagramSocket(), packet, true);
        } catch (IOException e) {
            CrashLogger.error("Failed to send console line. Exception message : " + e.getMessage());
            return false;
        }
    }
}
