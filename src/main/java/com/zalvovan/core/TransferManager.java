/*
 * Routes transfer messages to handlers registered under the name each handler returns from
 * getKitName. addTransfer, which only this package can call, fills the handler map; send looks up
 * the message's receiver in that map and hands the message to the matching handler's onReceived.
 * One shared instance is reached through getInstance. Every caller therefore reads and writes the
 * same map.
 */
package com.zalvovan.core;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;

import java.util.HashMap;
import java.util.Map;

public class TransferManager {
    private static final String logTag = TransferManager.class.getCanonicalName();

    private Map<String, ITransfer> transfers = new HashMap<String, ITransfer>();

    /**
     * Holder class: the JVM creates the instance only when getInstance first touches this class,
     * and class initialization makes that creation happen once.
     */
    private static class TransferManagerSingleton {
        static final TransferManager instance = new TransferManager();
    }

    public static TransferManager getInstance() {
        return TransferManagerSingleton.instance;
    }

    void addTransfer(ITransfer transfer) {
        Log.v(logTag, "addTransfer : " + transfer);
        // Keyed by kit name, so registering a second handler with the same name replaces the
        // first.
        transfers.put(transfer.getKitName(), transfer);
    }

    /**
     * Returns 0 when delivered, 1 for a null message, 2 for a null or empty receiver, and 3 when
     * no handler is registered under that receiver; delivery runs synchronously on the calling
     * thread.
     */
    public int send(Transfer.TransferMessage msg) {
        Log.v(logTag, "send : " + msg);
        if (msg == null) {
            Log.e(logTag, "receiver is null or empty");
            return 1;
        }

        String receiver = msg.receiver;
        if (TextUtils.isEmpty(receiver)) {
            Log.e(logTag, "receiver is null or empty");
            return 2;
        }
        ITransfer transfer = transfers.get(receiver);
        if (transfer == null) {
            Log.e(logTag, "receiver is null");
            return 3;
        }
        transfer.onReceived(msg);
        return 0;
    }

    private TransferManager() {
    }

    private static class TransferManagerHolder {
        static final TransferManager instance = new TransferManager();
    }
}
