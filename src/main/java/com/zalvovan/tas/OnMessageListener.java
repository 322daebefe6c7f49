package com.zalvovan.tas;

/**
 * The game's listener that TasSdk.initialize hands to the loaded TAS expansion.
 */
public interface OnMessageListener {
}
