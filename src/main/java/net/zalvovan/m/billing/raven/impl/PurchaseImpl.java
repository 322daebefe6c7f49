/*
 * The library's one Purchase implementation. It is filled from the market's purchase, from a
 * request's two ids, or from its own JSON. Values that the market purchase lacks, such as item
 * type, price, currency and payment state, are added later through the setters. toJSONString
 * writes every key the JSON constructor reads, so a round trip through text keeps all the fields.
 */
package net.zalvovan.m.billing.raven.impl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import net.zalvovan.m.billing.raven.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Purchase kept and reported by the library: made from the market's purchase, from a request
 * (transaction id and product id only), or read back from its own JSON form.
 */
public class PurchaseImpl implements Purchase {
    /**
     * 0 means no id has been set yet. The market constructor leaves it at 0, and setTransactionId
     * fills it in.
     */
    private long transactionId = 0;
    private String applicationId = "";
    /**
     * The default in all constructors. The JSON constructor also falls back to it when the key is
     * missing.
     */
    private String storeType = "googleplay";
    private String productId = "";
    private String itemType = "";
    private String token = "";
    /**
     * The market's receipt JSON as Base64 text, set only by the market constructor or read back
     * from JSON.
     */
    private String purchaseData = "";
    private String signature = "";
    private String transactionIdOnMarket = "";
    private String developerPayload = "";
    private long purchaseTime = 0;
    private int purchaseState = 0;
    private boolean acknowledged = false;
    /**
     * -1 means no payment state was set. The JSON constructor uses the same default, so an unset
     * value stays -1 through a round trip.
     */
    private int paymentState = -1;
    private long amountMicrosOnMarket = 0;
    private String currencyCodeOnMarket = "";

    public PurchaseImpl() {
    }

    /**
     * Every other field keeps its default, so this purchase has an empty token and receipt.
     */
    public PurchaseImpl(long transactionId, String productId) {
        this.transactionId = transactionId;
        this.productId = productId;
    }

    /**
     * The transaction id stays 0: the market does not know it, and the caller sets it from the
     * request or the saved records.
     */
    public PurchaseImpl(com.android.billingclient.api.Purchase purchase) {
        this.applicationId = purchase.getPackageName();
        // Only the first product is kept. With an empty product list, productId stays "".
        if (purchase.getProducts().size() > 0) {
            this.productId = purchase.getProducts().get(0);
        }
        this.token = purchase.getPurchaseToken();
        // NO_WRAP puts no line breaks in the Base64 text, as Purchase.getPurchaseData requires.
        this.purchaseData = Base64.encodeToString(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        this.signature = purchase.getSignature();
        this.transactionIdOnMarket = purchase.getOrderId();
        this.developerPayload = purchase.getDeveloperPayload();
        this.purchaseTime = purchase.getPurchaseTime();
        this.purchaseState = purchase.getPurchaseState();
        this.acknowledged = purchase.isAcknowledged();
    }

    /** The transaction id is read from its text, since ids can be longer than a double holds. */
    public PurchaseImpl(JSONObject json) {
        try {
            // A missing key gives "0". Text that is not a whole number, such as "abc" or "1.5",
            // also leaves the id at 0.
            this.transactionId = Long.parseLong(json.optString("transactionId", "0"));
        } catch (NumberFormatException e) {
            this.transactionId = 0;
        }
        // optString returns "" for a missing key, which matches the field defaults.
        this.applicationId = json.optString("applicationId");
        this.storeType = json.optString("storeType", "googleplay");
        this.productId = json.optString("productId");
        this.itemType = json.optString("itemType");
        this.token = json.optString("token");
        this.purchaseData = json.optString("purchaseData");
        this.signature = json.optString("signature");
        this.transactionIdOnMarket = json.optString("transactionIdOnMarket");
        this.developerPayload = json.optString("developerPayload");
        // Missing numbers read as 0 and a missing boolean as false, the same as the field
        // defaults.
        this.purchaseTime = json.optLong("purchaseTime");
        this.purchaseState = json.optInt("purchaseState");
        this.acknowledged = json.optBoolean("acknowledged");
        this.paymentState = json.optInt("paymentState", -1);
        this.amountMicrosOnMarket = json.optLong("amountMicrosOnMarket");
        this.currencyCodeOnMarket = json.optString("currencyCodeOnMarket");
    }

    /**
     * Goes through the text form, so this works for any Purchase implementation, not only this
     * class.
     */
    public static JSONObject getJSONObject(Purchase purchase) throws JSONException {
        return new JSONObject(purchase.toJSONString());
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getStoreType() {
        return storeType;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getPurchaseData() {
        return purchaseData;
    }

    @Override
    public String getTransactionIdOnMarket() {
        return transactionIdOnMarket;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }

    @Override
    public long getAmountMicrosOnMarket() {
        return amountMicrosOnMarket;
    }

    public void setAmountMicrosOnMarket(long amountMicrosOnMarket) {
        this.amountMicrosOnMarket = amountMicrosOnMarket;
    }

    @Override
    public String getCurrencyCodeOnMarket() {
        return currencyCodeOnMarket;
    }

    public void setCurrencyCodeOnMarket(String currencyCodeOnMarket) {
        this.currencyCodeOnMarket = currencyCodeOnMarket;
    }

    /** The transaction ids are written as text, as the billing server reads them. */
    @Override
    public String toJSONString() {
        // If a put fails, the JSON still returns with the keys that were put before the failure.
        JSONObject json = new JSONObject();
        try {
            // For example "transactionId":"917000000000000042", which the JSON constructor parses
            // back exactly.
            json.put("transactionId", Long.toString(transactionId));
            json.put("applicationId", applicationId);
            json.put("storeType", storeType);
            json.put("productId", productId);
            json.put("itemType", itemType);
            json.put("token", token);
            json.put("purchaseData", purchaseData);
            json.put("signature", signature);
            json.put("transactionIdOnMarket", transactionIdOnMarket);
            json.put("developerPayload", developerPayload);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", purchaseState);
            json.put("acknowledged", acknowledged);
            json.put("paymentState", paymentState);
            json.put("amountMicrosOnMarket", amountMicrosOnMarket);
            json.put("currencyCodeOnMarket", currencyCodeOnMarket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
