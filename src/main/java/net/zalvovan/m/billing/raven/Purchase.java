/*
 * A read-mostly view of one store purchase that the billing code passes to listeners and turns
 * into JSON with toJSONString; the transaction id is the only value that can be changed after
 * creation.
 */
package net.zalvovan.m.billing.raven;

/**
 * A purchase made at the store, as the game sees it: the transaction id the billing server gave
 * the purchase, the store's receipt and the market's order, price and state.
 */
public interface Purchase {

    long getTransactionId();

    void setTransactionId(long transactionId);

    String getApplicationId();

    String getStoreType();

    String getProductId();

    /** "inapp" or "subs". */
    String getItemType();

    /** The market's purchase token. */
    String getToken();

    /** The market's receipt JSON, Base64 encoded without line wraps. */
    String getPurchaseData();

    /** The market's order id. */
    String getTransactionIdOnMarket();

    /**
     * The market price in micros, millionths of the currency unit: 1990000 is 1.99.
     */
    long getAmountMicrosOnMarket();

    String getCurrencyCodeOnMarket();

    /** The market's state: 1 purchased, 2 pending, 0 unknown. */
    int getPurchaseState();

    String toJSONString();
}
