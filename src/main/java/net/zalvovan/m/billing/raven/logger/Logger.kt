/*
 * Shared logger instance that adds the Google Play market label to common parameters.
 */
package net.zalvovan.m.billing.raven.logger

object Logger : GooglePlayLogger() {

    @JvmStatic
    fun setMarketContext() {
        commonParams["labels.market"] = MARKET_PARAM
    }
}
