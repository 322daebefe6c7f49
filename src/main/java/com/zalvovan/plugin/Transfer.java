/*
 * Static entry point and message type for kit-to-kit messaging. send only forwards to the
 * TransferManager singleton, which produces the result codes listed on send. TransferMessage is a
 * plain mutable holder. A response is therefore built by filling in a message with the request's
 * action and requestCode, a result code and result data.
 */
package com.zalvovan.plugin;

import android.os.Bundle;

import com.zalvovan.core.TransferManager;

/**
 * Messages between kits: a kit sends a {@link TransferMessage} to the kit named by its receiver,
 * which gets it in {@link ITransfer#onReceived}.
 */
public class Transfer {
    /**
     * Hands the message to the kit named by its receiver. Returns 0 on delivery, 1 for a null
     * message, 2 for an empty receiver and 3 when no such kit is registered.
     */
    public static int send(TransferMessage message) {
        return TransferManager.getInstance().send(message);
    }

    /**
     * A request (type 0) or its response (type 1). A response carries the request's action and
     * request code back, with a result code (0 for success) and its result data.
     */
    public static class TransferMessage {
        public String sender;
        public String receiver;
        public String action;
        public int type;
        public int requestCode;
        public Bundle requestParams;
        public int resultCode;
        public Bundle resultData;

        /**
         * Lists every field for logging, with Bundles printed through their own toString and null
         * fields printed as null.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("TransferMessage{");
            builder.append("sender=").append(sender);
            builder.append(", receiver=").append(receiver);
            builder.append(", action=").append(action);
            builder.append(", type=").append(type);
            builder.append(", requestCode=").append(requestCode);
            builder.append(", requestParams=").append(requestParams);
            builder.append(", resultCode=").append(resultCode);
            builder.append(", resultData=").append(resultData);
            builder.append("}");
            return builder.toString();
        }
    }
}
