/*
 * getKitName must equal a message's receiver for onReceived to be called.
 */
package com.zalvovan.plugin;

/**
 * A kit that receives the messages other kits send to its kit name through {@link Transfer}.
 */
public interface ITransfer {
    String getKitName();

    void onReceived(Transfer.TransferMessage message);
}
