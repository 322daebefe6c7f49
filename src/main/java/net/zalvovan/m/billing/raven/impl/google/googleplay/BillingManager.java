/*
 * Drives Google Play Billing purchases, subscription replacements, restores, product lookups and
 * remaining-purchase recovery around one BillingClient. Entry points run through runWhenConnected;
 * purchase and replaceSubscriptions query product details, store the caller's listener and request
 * JSON, then launch the billing flow on the UI thread. The answer arrives in onPurchasesUpdated,
 * which matches each purchase to the stored request or handles it as an extra purchase, saves it
 * through DataManager, and waits via ConcurrentWorkHelper on ConsumeWork or AcknowledgeWork before
 * reporting success. Product details fetched along the way are cached and later used to stamp
 * market price and currency onto purchases.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper.FinishAllListener;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in the constructor, so every billing flow
 * result, including purchases not started here, lands in onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Built once in the constructor; package-private so QueryPurchasesTask can check isReady
     * before querying.
     */
    BillingClient billingClient = null;
    /**
     * Product details keyed by product ID, filled by cacheSkuDetails during purchase and skuList
     * lookups; a later lookup of the same ID replaces the entry and nothing removes entries.
     * Purchases whose product was never looked up get no market price or currency.
     */
    private Map<String, ProductDetails> skuDetailsMap = new HashMap();
    /**
     * Listener of the purchase flow in progress, set just before the product query in purchase();
     * onPurchasesUpdated clears it on a market failure, and resetPurchase clears it otherwise.
     */
    private PurchaseListener purchaseListener = null;
    /**
     * Counterpart of purchaseListener for replaceSubscriptions; set there before the request JSON
     * is parsed.
     */
    private ReplaceSubscriptionsListener replaceListener = null;
    /**
     * Raw request JSON of the flow in progress; the empty string means no request, and
     * onPurchasesUpdated only hands ordered purchases to the handlers while it is non-empty.
     */
    private String pendingRequestJson = "";
    /**
     * Code from the last connection attempt, set to -1 when the service disconnects; used as the
     * detail code and message source whenever a request finds the client not ready.
     */
    int billingResponseCode;


    /**
     * Receives a fresh map built for one skuList call, not the shared cache; the map is null when
     * the client could not connect.
     */
    public interface SkuListener {
        void onSku(IAPResult result, Map<String, ProductDetails> skuDetailsMap);
    }

    /**
     * Gets null instead of a list when there is nothing to return or the query failed.
     */
    public interface QueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IAPResult result, List<Purchase> list);
    }


    public interface PurchaseListener {
        void onPurchase(IAPResult result, Purchase purchase);
    }

    public interface ReplaceSubscriptionsListener {
        void onReplaceSubscriptions(IAPResult result, Purchase purchase);
    }

    /**
     * Gets a JSON array of objects holding productId and purchaseToken; restoreSubscriptions never
     * passes null.
     */
    public interface QuerySubscriptionsFinishedListener {
        void onQuerySubscriptionsFinished(IAPResult result, JSONArray subsList);
    }

    /**
     * consumePurchase calls onComplete after the consume succeeds or fails, or at once when it is
     * skipped, so a waiting ConsumeWork finishes in each case.
     */
    interface ConsumeCallback {
        void onComplete();
    }

    /**
     * acknowledgePurchase calls onComplete after the market answers, or at once for non-purchased
     * or already acknowledged purchases.
     */
    interface AcknowledgeCallback {
        void onComplete();
    }


    /**
     * Builds the client with this object as purchase listener and starts connecting without a
     * follow-up task; requests made before the connection completes are handled by
     * runWhenConnected.
     */
    public BillingManager(Context context) {
        if (this.billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(context);
            // Allows purchases to arrive in the pending state (2), which the handlers treat
            // separately from purchased (1).
            builder.enablePendingPurchases();
            builder.setListener(this);
            this.billingClient = builder.build();
        }

        if (!this.billingClient.isReady()) {
            startServiceConnection(null);
        }
    }

    /**
     * Prefers the market's debug message and falls back to the fixed text per code; for example
     * (1, "") gives "User cancelled", while (6, "Server busy") keeps "Server busy".
     */
    public String getErrorMessageFromGoogle(int code, String errorMessage) {
        return TextUtils.isEmpty(errorMessage) ? getErrorMessageFromGoogle(code) : errorMessage;
    }

    public void endConnection() {
        this.billingClient.endConnection();
    }

    /**
     * isToPending decides whether purchases not yet in the purchased state are saved and returned
     * or only logged; the query itself runs inside QueryPurchasesTask after the connection
     * attempt.
     */
    public void getRemainTransactions(boolean isToPending, final QueryPurchasesFinishedListener listener) {
        runWhenConnected(new QueryPurchasesTask(this, listener, isToPending));
    }

    /**
     * Returns null for a product that no purchase or skuList lookup has cached yet.
     */
    public ProductDetails getSkuDetails(String productId) {
        return this.skuDetailsMap.get(productId);
    }


    /**
     * Entry point for every billing flow result. With code 0 each purchase is routed: one without
     * an order ID goes to saveExtraPurchase, others go to the replace and/or purchase handler,
     * which compare product IDs against pendingRequestJson. Any other code reports a failure built
     * from the pending request and clears the listeners.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchaseList) {
        Log.d("BillingManager", "onPurchasesUpdated : " + result.getResponseCode() + ", " + result.getDebugMessage());
        if (result.getResponseCode() == 0) {
            // A null or empty list under code 0 is reported below as a missing result.
            if (purchaseList != null && purchaseList.size() != 0) {
                Log.d("BillingManager", "purchases.size : " + purchaseList.size());
                for (com.android.billingclient.api.Purchase purchase : purchaseList) {
                    // Purchases without an order ID are not tied to the pending request and are
                    // stored as extra purchases.
                    if (TextUtils.isEmpty(purchase.getOrderId())) {
                        Log.d("BillingManager", "Google Promo - There is no orderId");
                        saveExtraPurchase(purchase);
                    } else {
                        // The two checks are independent; each handler compares the purchase's
                        // product with the request and passes a mismatch to saveExtraPurchase.
                        if(replaceListener != null && !TextUtils.isEmpty(pendingRequestJson)) {
                            handleReplaceResult(result.getResponseCode(), purchase);
                        }
                        if(purchaseListener != null && !TextUtils.isEmpty(pendingRequestJson)) {
                            handlePurchaseResult(result.getResponseCode(), purchase);
                        }
                    }
                }
            } else {
                // An OK result without purchases is reported with a null purchase; the listeners
                // and pending request stay set here.
                if (this.purchaseListener != null) {
                    IAPResult iapResult = new IAPResult(-8610104 ,"PurchaseResult is null.");
                    this.purchaseListener.onPurchase(iapResult, null);
                }
                if (this.replaceListener != null) {
                    IAPResult iapResult = new IAPResult(-8623104 ,"ReplaceResult is null.");
                    this.replaceListener.onReplaceSubscriptions(iapResult, null);
                }

            }
        } else {
            Log.d("BillingManager", "purchases.size : null");
            try {
                // The failed purchase is rebuilt from the pending request so the caller can match
                // the failure to its transaction ID. An empty pending request makes this parse
                // throw, and then no listener is told.
                JSONObject jsonRequest = new JSONObject(this.pendingRequestJson);
                final PurchaseImpl purchase = new PurchaseImpl(jsonRequest.optLong("transactionId"), jsonRequest.optString("productId"));
                // Code 1 is a user cancel, which is still reported to the listener but not logged
                // as a market error.
                if (result.getResponseCode() != 1) {
                    HashMap<String, Object> logMap = new HashMap();
                    logMap.put("resultCode", Integer.toString(result.getResponseCode()));
                    logMap.put("resultMessage", result.getDebugMessage());
                    logMap.put("transactionId", Long.toString(purchase.getTransactionId()));
                    logMap.put("productId", purchase.getProductId());

                    // Logged as IAP_PURCHASE_MARKET_ERROR with code, message, transaction ID and
                    // product ID.
                    Logger.INSTANCE.e("[purchase] launchBillingFlow fail - " + result.getResponseCode(),
                            "IAP_PURCHASE_MARKET_ERROR", logMap);
                }

                // After reporting, the listener and request are cleared so a later result is not
                // attributed to this flow; when both listeners are set, both get the same failure.
                if (this.purchaseListener != null) {
                    Log.d("BillingManager", "purchase product - fail");
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), getErrorMessageFromGoogle(result.getResponseCode(), result.getDebugMessage()));
                    this.purchaseListener.onPurchase(iapResult, purchase);
                    this.purchaseListener = null;
                    this.pendingRequestJson = "";
                }
                if (this.replaceListener != null) {
                    Log.d("BillingManager", "replace subscriptions - fail");
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), getErrorMessageFromGoogle(result.getResponseCode(), result.getDebugMessage()));
                    this.replaceListener.onReplaceSubscriptions(iapResult, purchase);
                    this.replaceListener = null;
                    this.pendingRequestJson = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * purchase product.
     * this function will be called when purchase product.
     *
     * @param activity     : activity
     * @param requestJson  : request purchase json - { "productId": "product id from store" , "transactionId": "transaction id", "kindType": "P" for subscriptions }
     * @param listener     : listener
     */
    public void purchase(final Activity activity, final String requestJson, final PurchaseListener listener) {
        Log.d("BillingManager", "[BillingManager] purchase");
        // The runnable runs either now or after the connection attempt ends, successful or not, so
        // it checks readiness itself.
        runWhenConnected(new Runnable() {
            public void run() {
                Log.d("BillingManager", "run purchaseRunnable");
                // A failed connection is reported as MARKET_ERROR with the stored setup code as
                // detail; after a disconnect that code is -1, which selects the "not connected"
                // message.
                if (!BillingManager.this.billingClient.isReady()) {
                    Log.e("BillingManager", "Can not connect service.");
                    try {
                        final JSONObject jsonRequest = new JSONObject(requestJson);
                        PurchaseImpl purchase = new PurchaseImpl(jsonRequest.optLong("transactionId"), jsonRequest.optString("productId"));
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                                BillingManager.this.billingResponseCode, BillingManager.this.getErrorMessageFromGoogle(BillingManager.this.billingResponseCode));
                        listener.onPurchase(iapResult, purchase);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparsable request still gets a result, with a null purchase.
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                                BillingManager.this.billingResponseCode, BillingManager.this.getErrorMessageFromGoogle(BillingManager.this.billingResponseCode));
                        listener.onPurchase(iapResult, null);
                    }
                    return;
                }
                try {
                    final JSONObject jsonRequest = new JSONObject(requestJson);
                    String type;
                    // kindType is required: getString throws when it is missing, which ends at the
                    // EXCEPTION_OCCURE result below. Only "P" selects subscriptions; any other
                    // value buys an in-app product.
                    if (jsonRequest.getString("kindType").equals("P")) {
                        // Subscription purchases fail with detail code -2 when the device's store
                        // lacks the feature.
                        if (!BillingManager.this.isFeatureSupported("subscriptions")) {
                            Log.e("BillingManager", "not supported subscriptions");
                            PurchaseImpl purchase = new PurchaseImpl(jsonRequest.optLong("transactionId"), jsonRequest.optString("productId"));
                            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                                    -2, BillingManager.this.getErrorMessageFromGoogle(-2));
                            listener.onPurchase(iapResult, purchase);
                            return;
                        }
                        type = "subs";
                    } else {
                        type = "inapp";
                    }
                    // Stored before the asynchronous query so onPurchasesUpdated can match the
                    // flow's result; the product-query failure paths below report straight to
                    // listener and leave these fields as they are.
                    BillingManager.this.purchaseListener = listener;
                    BillingManager.this.pendingRequestJson = requestJson;
                    // productId is required too; a missing value throws after the listener and
                    // request are already stored.
                    final String productId = jsonRequest.getString("productId");
                    List<QueryProductDetailsParams.Product> productList = new ArrayList();
                    QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
                    productBuilder.setProductId(productId);
                    productBuilder.setProductType(type);
                    productList.add(productBuilder.build());

                    QueryProductDetailsParams.Builder queryBuilder = QueryProductDetailsParams.newBuilder();
                    queryBuilder.setProductList(productList);

                    QueryProductDetailsParams queryParam = queryBuilder.build();
                    // Effectively final copy so the anonymous listener can log the product type.
                    final String skuTypeCopy = type;
                    BillingManager.this.billingClient.queryProductDetailsAsync(queryParam, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
                            // Built from the request for the failure results; it carries only the
                            // transaction and product IDs.
                            final PurchaseImpl purchase = new PurchaseImpl(jsonRequest.optLong("transactionId"), jsonRequest.optString("productId"));

                            // A failed product query is logged as IAP_SKU_MARKET_ERROR and
                            // reported with the market code and the fixed message for that code.
                            if (result.getResponseCode() != 0) {
                                Log.e("BillingManager", "querySkuDetailsAsync fail");
                                HashMap<String, Object> logMap = new HashMap();
                                logMap.put("resultCode", Integer.toString(result.getResponseCode()));
                                logMap.put("resultMessage", result.getDebugMessage());
                                logMap.put("skuType", skuTypeCopy);
                                logMap.put("skus", productId);

                                Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - " + result.getResponseCode(),
                                        "IAP_SKU_MARKET_ERROR", logMap);

                                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), BillingManager.this.getErrorMessageFromGoogle(result.getResponseCode()));
                                listener.onPurchase(iapResult, purchase);
                            } else {
                                // Every detail up to the matching product is cached; the first
                                // match launches the flow and returns. An empty list, or one
                                // without the requested ID, falls through to the invalid-item
                                // result.
                                if (skuDetailsList.size() > 0) {
                                    for (ProductDetails skuDetails : skuDetailsList) {
                                        Log.d("BillingManager", "[purchase] " + skuDetails.toString());
                                        BillingManager.this.cacheSkuDetails(skuDetails);
                                        if (skuDetails.getProductId().equals(productId)) {
                                            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                                            paramsBuilder.setProductDetails(skuDetails);
                                            // Subscriptions need an offer token; the first listed
                                            // offer is used, so offer order decides the plan
                                            // bought.
                                            if (skuDetails.getProductType().equalsIgnoreCase("subs") && skuDetails.getSubscriptionOfferDetails() != null) {
                                                paramsBuilder.setOfferToken(skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                                            }
                                            List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList();
                                            paramsList.add(paramsBuilder.build());

                                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                                            flowParamsBuilder.setProductDetailsParamsList(paramsList);
                                            String encMarketPlayerId = BillingManager.this.encryptWithAes(SessionImpl.getInstance().getPlayerID());
                                            if (!TextUtils.isEmpty(encMarketPlayerId) && encMarketPlayerId.length() < 65) {
                                                flowParamsBuilder.setObfuscatedAccountId(encMarketPlayerId);
                                            }
                                            // The character ID is hashed to 64 hex characters,
                                            // which passes the length test; an absent ID means no
                                            // profile ID is set.
                                            String marketCharacterID = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                            if(!TextUtils.isEmpty(marketCharacterID)) {
                                                String encMarketCharacterId = BillingManager.this.sha256Hex(marketCharacterID);
                                                if(!TextUtils.isEmpty(encMarketCharacterId) && encMarketCharacterId.length() < 65) {
                                                    flowParamsBuilder.setObfuscatedProfileId(encMarketCharacterId);
                                                }
                                            }

                                            // launchBillingFlow is posted to the UI thread; its
                                            // outcome arrives later in onPurchasesUpdated, not in
                                            // this callback.
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    BillingManager.this.billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                                                }
                                            });
                                            return;
                                        }
                                    }
                                }
                                // Reached when the query succeeded but returned no detail for the
                                // requested ID; logged as an invalid product and reported as
                                // ITEM_INVALIDATE.
                                HashMap<String, Object> logMap = new HashMap();
                                logMap.put("resultCode", Integer.toString(result.getResponseCode()));
                                logMap.put("resultMessage", result.getDebugMessage());
                                logMap.put("transactionId", Long.toString(purchase.getTransactionId()));
                                logMap.put("productId", purchase.getProductId());

                                Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - " + result.getResponseCode(),
                                        "IAP_PURCHASE_INVALID_PRODUCT_ERROR", logMap);

                                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(), "The item is invalid.");
                                listener.onPurchase(iapResult, purchase);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing kindType or productId, or malformed JSON, ends here with a null
                    // purchase.
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    listener.onPurchase(iapResult, null);
                }
            }
        });
    }

    /**
     * replace subscriptions.
     * this function will be called when replace subscriptions product.
     *
     * @param activity    : activity
     * @param requestJson : request replace subscriptions json - { "productId": "product id from store" , "transactionId": "transaction id", "oldSku": "old product id", "oldPurchaseToken": "old purchase token", "prorationMode": android billingclient prorationMode }
     * @param listener    : listener
     */
    public void replaceSubscriptions(final Activity activity, final String requestJson, final ReplaceSubscriptionsListener listener) {
        // Unlike purchase, this runnable does not check readiness first; the two feature checks
        // decide the early failures.
        runWhenConnected(new Runnable() {
            public void run() {
                // Both subscriptions and subscription updates must be supported; either one
                // missing yields detail code -2 and a null purchase.
                if (!BillingManager.this.isFeatureSupported("subscriptions")) {
                    Log.e("BillingManager", "not supported subscriptions");
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                            -2, BillingManager.this.getErrorMessageFromGoogle(-2));
                    listener.onReplaceSubscriptions(iapResult, null);
                } else if (!BillingManager.this.isFeatureSupported("subscriptionsUpdate")) {
                    Log.e("BillingManager", "not supported subscriptions update");
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                            -2, BillingManager.this.getErrorMessageFromGoogle(-2));
                    listener.onReplaceSubscriptions(iapResult, null);
                } else {
                    // The listener is stored before parsing, while pendingRequestJson is stored
                    // only once the JSON parses.
                    BillingManager.this.replaceListener = listener;
                    try {
                        JSONObject jsonRequest = new JSONObject(requestJson);
                        BillingManager.this.pendingRequestJson = requestJson;
                        Log.d("BillingManager", "replace subscriptions - " + requestJson);
                        // optString yields an empty ID when productId is missing; no parse error
                        // is raised for it.
                        String productId = jsonRequest.optString("productId");
                        List<QueryProductDetailsParams.Product> productList = new ArrayList();
                        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
                        productBuilder.setProductId(productId);
                        productBuilder.setProductType("subs");
                        productList.add(productBuilder.build());

                        QueryProductDetailsParams.Builder queryBuilder = QueryProductDetailsParams.newBuilder();
                        queryBuilder.setProductList(productList);

                        QueryProductDetailsParams params = queryBuilder.build();

                        final String productIdCopy = productId;
                        final JSONObject jsonRequestCopy = jsonRequest;
                        BillingManager.this.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
                                // A failed query reports the market code and prefers the market's
                                // debug message.
                                if (result.getResponseCode() != 0) {
                                    Log.e("BillingManager", "querySkuDetailsAsync fail");
                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), BillingManager.this.getErrorMessageFromGoogle(result.getResponseCode(), result.getDebugMessage()));
                                    PurchaseImpl purchase = new PurchaseImpl(jsonRequestCopy.optLong("transactionId"), jsonRequestCopy.optString("productId"));
                                    listener.onReplaceSubscriptions(iapResult, purchase);
                                } else {
                                    if (skuDetailsList.size() > 0) {
                                        // prorationMode defaults to 1 and is passed unchanged to
                                        // setReplaceProrationMode; oldSku and oldPurchaseToken
                                        // default to empty strings.
                                        int prorationMode = jsonRequestCopy.optInt("prorationMode", 1);
                                        String oldProductId = jsonRequestCopy.optString("oldSku");
                                        String oldPurchaseToken = jsonRequestCopy.optString("oldPurchaseToken");
                                        for (ProductDetails skuDetails : skuDetailsList) {
                                            Log.d("BillingManager", "[replace] " + skuDetails.toString());
                                            if (skuDetails.getProductId().equals(productIdCopy)) {
                                                String playerId = SessionImpl.getInstance().getPlayerID();
                                                // With mode 4 the old product is removed from this
                                                // player's excluded subscriptions before the flow
                                                // starts.
                                                if (prorationMode == 4) {
                                                    DataManager.removeExcludeSubscription(activity.getApplicationContext(), playerId, oldProductId);
                                                }
                                                BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                                                paramsBuilder.setProductDetails(skuDetails);
                                                // The first offer's token is used whenever offers
                                                // exist.
                                                if (skuDetails.getSubscriptionOfferDetails() != null) {
                                                    paramsBuilder.setOfferToken(skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                                                }
                                                List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList();
                                                paramsList.add(paramsBuilder.build());

                                                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                                                flowParamsBuilder.setProductDetailsParamsList(paramsList);
                                                BillingFlowParams.SubscriptionUpdateParams.Builder updateBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                                                // The old purchase token ties the new purchase to
                                                // the subscription being replaced.
                                                updateBuilder.setOldPurchaseToken(oldPurchaseToken);
                                                updateBuilder.setReplaceProrationMode(prorationMode);
                                                flowParamsBuilder.setSubscriptionUpdateParams(updateBuilder.build());
                                                String encMarketPlayerId = BillingManager.this.encryptWithAes(SessionImpl.getInstance().getPlayerID());
                                                if (!TextUtils.isEmpty(encMarketPlayerId) && encMarketPlayerId.length() < 65) {
                                                    flowParamsBuilder.setObfuscatedAccountId(encMarketPlayerId);
                                                }
                                                String marketCharacterID = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                                if(!TextUtils.isEmpty(marketCharacterID)) {
                                                    String encMarketCharacterId = BillingManager.this.sha256Hex(marketCharacterID);
                                                    if(!TextUtils.isEmpty(encMarketCharacterId) && encMarketCharacterId.length() < 65) {
                                                        flowParamsBuilder.setObfuscatedProfileId(encMarketCharacterId);
                                                    }
                                                }
                                                // The outcome arrives in onPurchasesUpdated, where
                                                // handleReplaceResult matches it by the new or the
                                                // old product ID.
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        BillingManager.this.billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                    }
                                    // No detail matched the requested ID, or the list was empty.
                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(), "The item is invalid.");
                                    PurchaseImpl purchase = new PurchaseImpl(jsonRequestCopy.optLong("transactionId"), jsonRequestCopy.optString("productId"));
                                    listener.onReplaceSubscriptions(iapResult, purchase);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("BillingManager", e.getMessage());
                        // A parse failure is reported with its own code and a null purchase; the
                        // listener stored above stays set.
                        IAPResult iapResult = new IAPResult(-8623004, e.getMessage() + " (purchase & replace json parsing)");
                        listener.onReplaceSubscriptions(iapResult, null);
                    }
                }
            }
        });
    }

    /**
     * Clears both listeners and the pending request so a later market result is treated as
     * unrelated; the success paths in this class do not clear them, so callers reset when a flow
     * ends.
     */
    public void resetPurchase() {
        Log.d("BillingManager", "resetPurchase");
        BillingManager.this.purchaseListener = null;
        BillingManager.this.pendingRequestJson = "";
        BillingManager.this.replaceListener = null;
    }

    /**
     * restore subscriptions.
     * this function will be called when restore product.
     */
    public void restoreSubscriptions(final QuerySubscriptionsFinishedListener listener) {
        // Lists the owned subscriptions as productId and purchaseToken pairs, without saving or
        // acknowledging anything.
        runWhenConnected(new Runnable() {
            public void run() {
                // Not ready or unsupported: the listener gets MARKET_ERROR with an empty array.
                if (!BillingManager.this.billingClient.isReady()) {
                    Log.e("BillingManager", "Can not connect service.");
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                            BillingManager.this.billingResponseCode, BillingManager.this.getErrorMessageFromGoogle(BillingManager.this.billingResponseCode));
                    listener.onQuerySubscriptionsFinished(iapResult, new JSONArray());
                } else if (!BillingManager.this.isFeatureSupported("subscriptions")) {
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                            -2, BillingManager.this.getErrorMessageFromGoogle(-2));
                    listener.onQuerySubscriptionsFinished(iapResult, new JSONArray());
                } else {
                    BillingManager.this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType("subs").build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<com.android.billingclient.api.Purchase> purchaseList) {
                            JSONArray subscriptionsList = new JSONArray();
                            // Each purchase contributes its first product ID, or an empty ID when
                            // it lists none.
                            if (purchaseList != null && purchaseList.size() > 0) {
                                for (com.android.billingclient.api.Purchase purchase : purchaseList) {
                                    String productId = "";
                                    if (purchase.getProducts().size() > 0) {
                                        productId = purchase.getProducts().get(0);
                                    }
                                    Log.d("BillingManager", productId);
                                    JSONObject subscriptions = new JSONObject();
                                    // A JSON put failure only drops that entry.
                                    try {
                                        subscriptions.put("productId", productId);
                                        subscriptions.put("purchaseToken", purchase.getPurchaseToken());
                                        subscriptionsList.put(subscriptions);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The array is also sent on failure, holding whatever purchases came
                            // back.
                            if (result.getResponseCode() == 0) {
                                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                listener.onQuerySubscriptionsFinished(iapResult, subscriptionsList);
                            } else {
                                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), result.getDebugMessage());
                                listener.onQuerySubscriptionsFinished(iapResult, subscriptionsList);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * get sku details.
     */
    public void skuList(final List<String> productIds, final String type, final SkuListener listener) {
        runWhenConnected(new Runnable() {
            public void run() {
                // Not ready: the listener gets MARKET_ERROR and a null map.
                if (!BillingManager.this.billingClient.isReady()) {
                    Log.e("BillingManager", "Can not connect service.");
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                            BillingManager.this.billingResponseCode, BillingManager.this.getErrorMessageFromGoogle(BillingManager.this.billingResponseCode));
                    listener.onSku(iapResult, null);
                    return;
                }
                String skuType = type;
                // Any type other than "subs" queries in-app products; one type applies to the
                // whole list.
                if (!type.equals("subs")) {
                    skuType = "inapp";
                }
                List<QueryProductDetailsParams.Product> skuList = new ArrayList();
                for (String sku : productIds) {
                    QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
                    productBuilder.setProductId(sku);
                    productBuilder.setProductType(skuType);
                    skuList.add(productBuilder.build());
                }

                QueryProductDetailsParams.Builder queryBuilder = QueryProductDetailsParams.newBuilder();
                queryBuilder.setProductList(skuList);

                QueryProductDetailsParams params = queryBuilder.build();

                final String skuTypeCopy = skuType;
                final List list = productIds;
                BillingManager.this.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
                        // Failures are only logged; the listener still receives RESPONSE_OK below
                        // with an empty map, so callers see a failure only as missing products.
                        if (result.getResponseCode() != 0)             {
                            Log.e("BillingManager", "onProductDetailsResponse fail");
                            HashMap<String, Object> logMap = new HashMap();
                            logMap.put("resultCode", Integer.toString(result.getResponseCode()));
                            logMap.put("resultMessage", result.getDebugMessage());
                            logMap.put("skuType", skuTypeCopy);
                            logMap.put("skus", TextUtils.join(",", list));

                            Logger.INSTANCE.e("[skuList] onProductDetailsResponse fail - " + result.getResponseCode(),
                                    "IAP_SKU_MARKET_ERROR", logMap);
                        }

                        Map<String, ProductDetails> skuDetailsMap = new HashMap();
                        if (result.getResponseCode() == 0) {
                            // Each detail goes into both the shared cache and this call's map.
                            for (ProductDetails skuDetails : skuDetailsList) {
                                Log.d("BillingManager", "[skuList] " + skuDetails.toString());
                                BillingManager.this.cacheSkuDetails(skuDetails);
                                skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
                            }
                        }
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onSku(iapResult, skuDetailsMap);
                    }
                });
            }
        });
    }

    /**
     * True only for response code 0; any other code is logged and read as unsupported.
     */
    private boolean isFeatureSupported(String featureType) {
        BillingResult result = this.billingClient.isFeatureSupported(featureType);
        if (result.getResponseCode() != 0) {
            Log.i("BillingManager", "isSupported() got an error response: " + result);
        }
        if (result.getResponseCode() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches the purchase's first product against the request's new productId or its oldSku, so a
     * result for either side of the swap counts as the replacement. A match becomes a subscription
     * PurchaseImpl with the request's transaction ID and, when details are cached, the first
     * pricing phase of the first offer as market price. Any other product goes to
     * saveExtraPurchase.
     */
    private PurchaseImpl handleReplaceResult(int resultCode, com.android.billingclient.api.Purchase purchase) {
        PurchaseImpl googlePurchaseImpl = null;
        try {
            JSONObject jsonRequest = new JSONObject(this.pendingRequestJson);
            String productId = "";
            if (purchase.getProducts().size() > 0) {
                productId = purchase.getProducts().get(0);
            }
            if (productId.equals(jsonRequest.optString("productId")) || productId.equals(jsonRequest.optString("oldSku"))) {
                Log.d("BillingManager", "replace subscription");
                googlePurchaseImpl = new PurchaseImpl(purchase);
                googlePurchaseImpl.setTransactionId(jsonRequest.optLong("transactionId"));
                googlePurchaseImpl.setItemType("subs");
                ProductDetails skuDetails = getSkuDetails(productId);
                if (skuDetails != null) {
                    List<ProductDetails.SubscriptionOfferDetails> offerList = skuDetails.getSubscriptionOfferDetails();
                    if (offerList != null && offerList.size() > 0) {
                        ProductDetails.SubscriptionOfferDetails offer = offerList.get(0);
                        if (offer != null) {
                            List<ProductDetails.PricingPhase> pricingList = offer.getPricingPhases().getPricingPhaseList();
                            if (pricingList.size() > 0) {
                                ProductDetails.PricingPhase pricing = pricingList.get(0);
                                googlePurchaseImpl.setCurrencyCodeOnMarket(pricing.getPriceCurrencyCode());
                                googlePurchaseImpl.setAmountMicrosOnMarket(pricing.getPriceAmountMicros());
                            }
                        }
                    }
                }
                // State 1 (purchased) is saved and acknowledged before the listener hears
                // RESPONSE_OK; state 2 (pending) is reported as RESPONSE_PENDING without saving;
                // other states give MARKET_ERROR.
                switch (purchase.getPurchaseState()) {
                    case 1:
                        List<ConcurrentWork> workList = new ArrayList();
                        // saveTransaction returns false only when no application context is
                        // available, and then no acknowledge work is queued.
                        if (saveTransaction(googlePurchaseImpl)) {
                            workList.add(createAcknowledgeWork(googlePurchaseImpl));
                        }
                        final PurchaseImpl purchaseImpl = googlePurchaseImpl;
                        ConcurrentWorkHelper.waitForAllDone(workList, new FinishAllListener() {
                            public void onFinishAll() {
                                Log.d("BillingManager", "replaceSubs acknowledge done.");
                                // Read at finish time, so a resetPurchase in the meantime silences
                                // the result.
                                if (BillingManager.this.replaceListener != null) {
                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                    BillingManager.this.replaceListener.onReplaceSubscriptions(iapResult, purchaseImpl);
                                }
                            }
                        });
                        break;
                    case 2:
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_PENDING);
                        this.replaceListener.onReplaceSubscriptions(iapResult, googlePurchaseImpl);
                        break;
                    default:
                        IAPResult iapResult1 = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
                        this.replaceListener.onReplaceSubscriptions(iapResult1, googlePurchaseImpl);
                        break;
                }
            } else {
                Log.d("BillingManager", "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return googlePurchaseImpl;
    }

    /**
     * Consumes only purchased (state 1) items by token; anything else completes at once without
     * touching the market.
     */
    void consumePurchase(final PurchaseImpl googlePurchaseImpl, final ConsumeCallback callback) {
        if (googlePurchaseImpl.getPurchaseState() == 1) {
            Log.d("BillingManager", "market consume - " + googlePurchaseImpl.getToken());
            ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder();
            consumeParamsBuilder.setPurchaseToken(googlePurchaseImpl.getToken());
            this.billingClient.consumeAsync(consumeParamsBuilder.build(), new ConsumeResponseListener() {

                @Override
                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                    if (result.getResponseCode() == 0) {
                        Log.d("BillingManager", "market consume success");
                    } else {
                        // A failed consume is logged as IAP_CONSUME_MARKET_ERROR with transaction
                        // ID and token, and the callback still runs so the waiting work ends.
                        Log.d("BillingManager", "market consume fail - " + result);
                        HashMap<String, Object> logMap = new HashMap();
                        logMap.put("resultCode", Integer.toString(result.getResponseCode()));
                        logMap.put("resultMessage", result.getDebugMessage());
                        logMap.put("transactionId", Long.toString(googlePurchaseImpl.getTransactionId()));
                        logMap.put("purchaseToken", googlePurchaseImpl.getToken());

                        Logger.INSTANCE.e("market consume fail - " + result.getResponseCode(),
                                "IAP_CONSUME_MARKET_ERROR", logMap);
                    }
                    callback.onComplete();
                }
            });
            return;
        }
        Log.d("BillingManager", "pending transaction. skip market consume.");
        callback.onComplete();
    }

    /**
     * Acknowledge work is used for subscriptions; consumable in-app items use createConsumeWork
     * instead.
     */
    private ConcurrentWork createAcknowledgeWork(PurchaseImpl googlePurchaseImpl) {
        return new AcknowledgeWork(this, googlePurchaseImpl);
    }

    /**
     * Acknowledges by token only when the purchase is in state 1 and not yet acknowledged; the
     * other two cases complete the callback at once.
     */
    void acknowledgePurchase(final PurchaseImpl googlePurchaseImpl, final AcknowledgeCallback callback) {
        if (googlePurchaseImpl.getPurchaseState() != 1) {
            Log.d("BillingManager", "pending transaction. skip market acknowledge.");
            callback.onComplete();
        } else if (googlePurchaseImpl.isAcknowledged()) {
            Log.d("BillingManager", "already acknowledged.");
            callback.onComplete();
        } else {
            Log.d("BillingManager", "market acknowledge - " + googlePurchaseImpl.getToken());

            AcknowledgePurchaseParams.Builder acknowledgeParamsBuilder = AcknowledgePurchaseParams.newBuilder();
            acknowledgeParamsBuilder.setPurchaseToken(googlePurchaseImpl.getToken());
            this.billingClient.acknowledgePurchase(acknowledgeParamsBuilder.build(), new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    if (result.getResponseCode() == 0) {
                        Log.d("BillingManager", "market acknowledge success");
                    } else {
                        // A failure is logged as IAP_ACKNOWLEDGE_MARKET_ERROR; completion is
                        // signalled either way.
                        Log.d("BillingManager", "market acknowledge fail - " + result.getResponseCode());
                        HashMap<String, Object> logMap = new HashMap();
                        logMap.put("resultCode", Integer.toString(result.getResponseCode()));
                        logMap.put("resultMessage", result.getDebugMessage());
                        logMap.put("transactionId", Long.toString(googlePurchaseImpl.getTransactionId()));
                        logMap.put("purchaseToken", googlePurchaseImpl.getToken());

                        Logger.INSTANCE.e("market acknowledge fail - " + result.getResponseCode(),
                                "IAP_ACKNOWLEDGE_MARKET_ERROR", logMap);
                    }
                    callback.onComplete();
                }
            });
        }
    }

    /**
     * Consume work is used for in-app items; consuming lets the same product be bought again.
     */
    private ConcurrentWork createConsumeWork(PurchaseImpl googlePurchaseImpl) {
        return new ConsumeWork(this, googlePurchaseImpl);
    }

    /**
     * Starts a connection and runs the follow-up task after setup ends, whatever the result, and
     * also on disconnect. billingResponseCode keeps the last outcome, so the follow-up must check
     * isReady and use that code when the client is not ready.
     */
    private void startServiceConnection(final Runnable executeOnSetupFinished) {
        Log.d("BillingManager", "[BillingManager] startServiceConnection");
        BillingManager.this.billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                BillingManager.this.billingResponseCode = result.getResponseCode();
                if (result.getResponseCode() == 0) {
                    Log.d("BillingManager", "onBillingSetupFinished - Success");
                } else {
                    Log.d("BillingManager", "onBillingSetupFinished - " + result);
                }
                if (executeOnSetupFinished != null) {
                    executeOnSetupFinished.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // -1 matches the "not connected" text in getErrorMessageFromGoogle.
                BillingManager.this.billingResponseCode = -1;
                if (executeOnSetupFinished != null) {
                    executeOnSetupFinished.run();
                }
            }
        });
    }

    /**
     * Recovers owned subscriptions not yet known to this player. The market list is narrowed by
     * filterSubscribedPurchases and filterExcludedSubscriptions; each survivor gets price data
     * from the cache, is only logged when not purchased and includePending is false, gets a
     * generated transaction ID if it has none, and is saved and acknowledged. The listener gets
     * null when nothing survives, or the saved list once the acknowledgements complete.
     */
    void querySubsPurchases(final boolean includePending, final QueryPurchasesFinishedListener listener) {
        final long requestStartTimeMs = System.currentTimeMillis();
        this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<com.android.billingclient.api.Purchase> purchaseList) {
                Log.i("BillingManager", "Querying purchases (type:SUBS) elapsed time: " + (System.currentTimeMillis() - requestStartTimeMs) + "ms");
                // A failed query is logged as IAP_REMAIN_MARKET_ERROR and returns MARKET_ERROR
                // with a null list.
                if (result.getResponseCode() != 0) {
                    Log.e("BillingManager", "queryPurchasesAsync(type:SUBS) fail");
                    HashMap<String, Object> logMap = new HashMap();
                    logMap.put("resultCode", Integer.valueOf(result.getResponseCode()));
                    logMap.put("resultMessage", result.getDebugMessage());
                    logMap.put("skuType", "subs");

                    Logger.INSTANCE.e("market queryPurchasesAsync(type:SUBS) fail - " + result.getResponseCode(),
                            "IAP_REMAIN_MARKET_ERROR", logMap);

                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), result.getDebugMessage());
                    listener.onQueryPurchasesFinished(iapResult, null);
                } else if (purchaseList.isEmpty()) {
                    listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), null);
                } else {
                    // Drops purchases whose token is already in the stored subscription status.
                    List<com.android.billingclient.api.Purchase> purchaseMapList = BillingManager.this.filterSubscribedPurchases(purchaseList);
                    if (purchaseMapList == null || purchaseMapList.isEmpty()) {
                        listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), null);
                        return;
                    }
                    // Then drops tokens listed as excluded subscriptions for the player.
                    purchaseMapList = BillingManager.this.filterExcludedSubscriptions(purchaseMapList);
                    if (purchaseMapList == null || purchaseMapList.isEmpty()) {
                        listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), null);
                    } else {
                        final List<Purchase> remainPurchaseList = new ArrayList();
                        List<ConcurrentWork> workList = new ArrayList();
                        for (com.android.billingclient.api.Purchase purchase : purchaseMapList) {
                            String productId = "";
                            if (purchase.getProducts().size() > 0) {
                                productId = purchase.getProducts().get(0);
                            }
                            Log.d("BillingManager", productId);
                            Log.d("BillingManager", purchase.getOriginalJson());
                            // Each market purchase is wrapped as a subscription PurchaseImpl
                            // before its state is checked.
                            PurchaseImpl googlePurchaseImpl = new PurchaseImpl(purchase);
                            googlePurchaseImpl.setItemType("subs");
                            ProductDetails skuDetails = BillingManager.this.getSkuDetails(productId);
                            if (skuDetails != null) {
                                // Price comes from the first pricing phase of the first offer, as
                                // in handleReplaceResult.
                                List<ProductDetails.SubscriptionOfferDetails> offerList = skuDetails.getSubscriptionOfferDetails();
                                if (offerList != null && offerList.size() > 0) {
                                    ProductDetails.SubscriptionOfferDetails offer = offerList.get(0);
                                    if (offer != null) {
                                        List<ProductDetails.PricingPhase> pricingList = offer.getPricingPhases().getPricingPhaseList();
                                        if (pricingList.size() > 0) {
                                            ProductDetails.PricingPhase pricing = pricingList.get(0);
                                            googlePurchaseImpl.setCurrencyCodeOnMarket(pricing.getPriceCurrencyCode());
                                            googlePurchaseImpl.setAmountMicrosOnMarket(pricing.getPriceAmountMicros());
                                        }
                                    }
                                }
                            }

                            if (purchase.getPurchaseState() != 1) {
                                Log.d("BillingManager", "purchaseState is not " + "PURCHASED" + ". state: " + purchase.getPurchaseState());
                                // With includePending true a pending subscription continues and is
                                // saved and returned like a purchased one; acknowledgePurchase
                                // then skips the market call for it.
                                if (!includePending) {
                                    // pending transaction is only logged.
                                    Log.d("BillingManager", "Pending transaction is skipped.");

                                    // Skipped pending subscriptions are still reported through
                                    // LogManager with RESPONSE_OK.
                                    Context context = ActivityManager.getInstance().getApplicationContext();
                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                    List<Purchase> skippedTransactions = new ArrayList<Purchase>();
                                    skippedTransactions.add(googlePurchaseImpl);

                                    LogManager.sendGetRemainLog(context, iapResult, skippedTransactions);
                                    continue;
                                }
                            }

                            // A PurchaseImpl built from the market purchase with transaction ID 0
                            // gets a generated one before saving.
                            if (googlePurchaseImpl.getTransactionId() == 0) {
                                googlePurchaseImpl.setTransactionId(Utility.generateTransactionId(9));
                            }

                            // Only saved purchases are returned and acknowledged; saveTransaction
                            // may first replace the ID with a stored one for the same token.
                            if (BillingManager.this.saveTransaction(googlePurchaseImpl)) {
                                workList.add(BillingManager.this.createAcknowledgeWork(googlePurchaseImpl));
                                remainPurchaseList.add(googlePurchaseImpl);
                            }
                        }
                        ConcurrentWorkHelper.waitForAllDone(workList, new FinishAllListener() {
                            @Override
                            public void onFinishAll() {
                                Log.d("BillingManager", "queryPurchases:subs consumes done.");

                                if (listener != null) {
                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                    listener.onQueryPurchasesFinished(iapResult, remainPurchaseList);
                                }
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Recovers unconsumed in-app purchases. Each gets price data from the cached one-time offer;
     * pending ones are matched to stored pending transaction IDs and, unless isToPending, only
     * logged; products of kind type "Y" are logged and possibly consumed but never returned; the
     * rest get a resolved transaction ID and are saved, returned and consumed. For example, with
     * one pending purchase and isToPending false, one "Y" item and one normal item, the listener
     * gets a list holding only the normal item.
     */
    void queryInappPurchases(final boolean isToPending, final QueryPurchasesFinishedListener listener) {
        final long requestStartTimeMs = System.currentTimeMillis();
        this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<com.android.billingclient.api.Purchase> purchaseList) {
                Log.i("BillingManager", "Querying purchases (type:INAPP) elapsed time: " + (System.currentTimeMillis() - requestStartTimeMs) + "ms");
                if (result.getResponseCode() != 0) {
                    Log.e("BillingManager", "queryPurchasesAsync(type:INAPP) fail");
                    HashMap<String, Object> logMap = new HashMap();
                    logMap.put("resultCode", Integer.valueOf(result.getResponseCode()));
                    logMap.put("resultMessage", result.getDebugMessage());
                    logMap.put("skuType", "inapp");

                    Logger.INSTANCE.e("market queryPurchasesAsync(type:INAPP) fail - " + result.getResponseCode(),
                            "IAP_REMAIN_MARKET_ERROR", logMap);

                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponseCode(), result.getDebugMessage());
                    listener.onQueryPurchasesFinished(iapResult, null);
                } else if (purchaseList.isEmpty()) {
                    Log.d("BillingManager", "purchaseList is null or empty.");
                    listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), null);
                } else {
                    Log.d("BillingManager", "purchaseList size : " + purchaseList.size());
                    List<ConcurrentWork> workList = new ArrayList();
                    final List<Purchase> remainPurchaseList = new ArrayList();
                    // Token to transaction ID for pending purchases that already have a stored
                    // pending record; written back after the loop.
                    Map<String, Long> pendingTransactions = new HashMap<String, Long>();
                    Context context = ActivityManager.getInstance().getApplicationContext();

                    for (com.android.billingclient.api.Purchase purchase : purchaseList) {
                        Log.d("BillingManager", purchase.getOriginalJson());
                        PurchaseImpl googlePurchaseImpl = new PurchaseImpl(purchase);
                        googlePurchaseImpl.setItemType("inapp");
                        String productId = "";
                        if(purchase.getProducts().size() > 0) {
                            productId = purchase.getProducts().get(0);
                        }
                        ProductDetails skuDetails = BillingManager.this.getSkuDetails(productId);
                        if (skuDetails != null) {
                            // In-app price comes from the one-time offer of the cached details.
                            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = skuDetails.getOneTimePurchaseOfferDetails();
                            if (oneTimeOffer != null) {
                                googlePurchaseImpl.setCurrencyCodeOnMarket(oneTimeOffer.getPriceCurrencyCode());
                                googlePurchaseImpl.setAmountMicrosOnMarket(oneTimeOffer.getPriceAmountMicros());
                            }
                        }
                        if (purchase.getPurchaseState() != 1) {
                            Log.d("BillingManager", "purchaseState is not " + "PURCHASED" + ". state: " + purchase.getPurchaseState());
                            // 0 means no stored record for this token, and nothing is added.
                            long transactionId = DataManager.findInappPendingPurchase(context, googlePurchaseImpl.getToken());
                            if (transactionId != 0) {
                                pendingTransactions.put(googlePurchaseImpl.getToken(), transactionId);
                            }
                            if (!isToPending) {
                                // pending transaction is only logged.
                                Log.d("BillingManager", "Pending transaction is skipped.");
                                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                List<Purchase> skippedTransactions = new ArrayList<Purchase>();
                                skippedTransactions.add(googlePurchaseImpl);
                                LogManager.sendGetRemainLog(context, iapResult, skippedTransactions);
                                continue;
                            }
                        }
                        // Kind types come from the cached product list and are reloaded for each
                        // purchase.
                        String youtubeRewardItem = BillingManager.this.loadSkuKindTypes().get(productId);

                        // YouTube reward items are not returned as remaining transactions.
                        if (youtubeRewardItem != null && youtubeRewardItem.equals("Y")) {
                            Log.d("BillingManager", "YoutubeReward item is skipped.");

                            // Only an already acknowledged reward item is consumed; an
                            // unacknowledged one is left as it is.
                            if (purchase.isAcknowledged()) {
                                Log.d("BillingManager", "YoutubeReward item market consume.");
                                workList.add(BillingManager.this.createConsumeWork(googlePurchaseImpl));
                            }
                            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            List<Purchase> skippedTransactions = new ArrayList<Purchase>();
                            skippedTransactions.add(googlePurchaseImpl);
                            LogManager.sendGetRemainLog(context, iapResult, skippedTransactions);
                        } else {
                            // resolveTransactionId tries the developer payload, then the stored
                            // pending record, then generates one.
                            if (googlePurchaseImpl.getTransactionId() == 0) {
                                googlePurchaseImpl.setTransactionId(BillingManager.this.resolveTransactionId(googlePurchaseImpl));
                            }
                            Logger.INSTANCE.d("queryPurchasesInapp: " + googlePurchaseImpl.toJSONString());
                            // Only saved purchases are returned and consumed.
                            if (BillingManager.this.saveTransaction(googlePurchaseImpl)) {
                                remainPurchaseList.add(googlePurchaseImpl);
                                workList.add(BillingManager.this.createConsumeWork(googlePurchaseImpl));
                            }
                        }
                    }
                    // The collected pending IDs are stored before the consumes start, even when
                    // the map is empty.
                    DataManager.saveInappPendingPurchases(context, pendingTransactions);
                    ConcurrentWorkHelper.waitForAllDone(workList, new FinishAllListener() {
                        public void onFinishAll() {
                            Log.d("BillingManager", "queryPurchases:inapp consumes done.");

                            if (listener != null) {
                                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                listener.onQueryPurchasesFinished(iapResult, remainPurchaseList);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the purchase, first removing stored records with the same token and inheriting their
     * transaction ID. A stored record without a token has it read from the purchaseToken field of
     * its Base64 JSON purchase data; unreadable data counts as no token. Returns false only when
     * context or purchase is null, and true even if DataManager.saveTransaction throws a
     * NullPointerException.
     */
    private boolean saveTransaction(Purchase transaction) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null || transaction == null) {
            Log.d("BillingManager", "fail to save transaction");
            return false;
        }
        // Each stored record is compared by token; every match is collected and removed together.
        List<Purchase> usingPurchaseList = DataManager.loadTransactions(context);
        if (usingPurchaseList != null && usingPurchaseList.size() > 0) {
            List<Purchase> obsoletePurchaseList = new ArrayList();
            for (Purchase purchase : usingPurchaseList) {
                String savedPurchaseToken = purchase.getToken();
                if (TextUtils.isEmpty(savedPurchaseToken)) {
                    try {
                        savedPurchaseToken = new String(Base64.decode(purchase.getPurchaseData(), 2));
                        savedPurchaseToken = new JSONObject(savedPurchaseToken).optString("purchaseToken");
                    } catch (IllegalArgumentException e) {
                        savedPurchaseToken = "";
                    } catch (JSONException e2) {
                        savedPurchaseToken = "";
                    }
                }
                if (savedPurchaseToken.equals(transaction.getToken())) {
                    Log.d("BillingManager", "already saved token: " + savedPurchaseToken);
                    long transactionId = purchase.getTransactionId();
                    // The stored ID wins unless it is 0 or its decimal form starts with 9: a
                    // stored 123456 replaces the new purchase's ID, while a stored 912345 leaves
                    // it unchanged.
                    if (transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                        Log.d("BillingManager", "update transactionId from saved purchase transactionId: " + transactionId);
                        transaction.setTransactionId(transactionId);
                    }
                    obsoletePurchaseList.add(purchase);
                }
            }
            if (obsoletePurchaseList.size() > 0) {
                DataManager.removeTransactions(context, obsoletePurchaseList);
            }
        }
        // Saving happens whether or not an older record was found.
        try {
            DataManager.saveTransaction(context, transaction);
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        Log.d("BillingManager", "save transaction");
        return true;
    }

    /**
     * Later details for the same product ID replace earlier ones.
     */
    void cacheSkuDetails(ProductDetails skuDetails) {
        this.skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
    }


    /**
     * Returns the SHA-256 of the UTF-8 text as 64 lowercase hex characters, or null for empty text
     * or a digest error.
     */
    private String sha256Hex(String message) {
        if (TextUtils.isEmpty(message)) {
            Log.d("BillingManager", "plainText is Empty.");
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] array = md.digest(message.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                // Adding 0x100 forces three hex digits before the first is cut off, keeping
                // leading zeros: byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff",
                // then "ff".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a copy of the list without purchases whose token appears in the current player's
     * stored subscription status; status entries without a token are ignored. Removing from the
     * copy leaves the loop over the original list undisturbed.
     */
    private List<com.android.billingclient.api.Purchase> filterSubscribedPurchases(List<com.android.billingclient.api.Purchase> purchaseList) {
        List<com.android.billingclient.api.Purchase> googlePurchaseList = new ArrayList(purchaseList);
        List<JSONObject> subscriptionList = DataManager.loadSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (subscriptionList != null && subscriptionList.size() > 0) {
            HashMap<String, JSONObject> subStatusMap = new HashMap();
            for (JSONObject subscription : subscriptionList) {
                String purchaseToken = subscription.optString("purchaseToken");
                if (!TextUtils.isEmpty(purchaseToken)) {
                    subStatusMap.put(purchaseToken, subscription);
                }
            }
            if (subStatusMap.size() > 0) {
                for (com.android.billingclient.api.Purchase purchase : purchaseList) {
                    if (subStatusMap.containsKey(purchase.getPurchaseToken())) {
                        Log.v("BillingManager", "subStatusMap.containsKey : " + purchase.getOriginalJson());
                        googlePurchaseList.remove(purchase);
                    }
                }
            }
        }
        return googlePurchaseList;
    }

    /**
     * Same pattern with the player's excluded subscriptions map, whose keys are compared with each
     * purchase token.
     */
    private List<com.android.billingclient.api.Purchase> filterExcludedSubscriptions(List<com.android.billingclient.api.Purchase> purchaseList) {
        List<com.android.billingclient.api.Purchase> googlePurchaseList = new ArrayList(purchaseList);
        Map<String, Purchase> verifyMap = DataManager.loadExcludeSubscriptions(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (verifyMap != null && verifyMap.size() > 0) {
            for (com.android.billingclient.api.Purchase purchase : purchaseList) {
                if (verifyMap.containsKey(purchase.getPurchaseToken())) {
                    Log.v("BillingManager", "verifyMap.containsKey : " + purchase.getOriginalJson());
                    googlePurchaseList.remove(purchase);
                }
            }
        }
        return googlePurchaseList;
    }


    /**
     * Encrypts the text with AES/CBC using the session's iapKey and iapIv and returns it as unwrapped Base64.
     * Callers only pass results shorter than 65 characters to the market.
     */
    private String encryptWithAes(String plainText) {
        // Returns null for empty text, a missing iapKey or iapIv, or any crypto error, and callers
        // then send no account ID.
        if (TextUtils.isEmpty(plainText)) {
            Log.d("BillingManager", "plainText is Empty.");
            return null;
        }
        String key = SessionImpl.getInstance().getUrl("iapKey");
        String iv = SessionImpl.getInstance().getUrl("iapIv");
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            Log.d("BillingManager", "Check GMC2 ( iapKey or iapIv )");
            return null;
        }
        try {
            // Key and IV are stored Base64 encoded; a key or IV of unusable length makes init
            // throw into the catch below.
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));

            // The text is encoded with the platform default charset before encryption, so the byte
            // count behind the length limit follows that charset.
            byte[] encryptedText = cipher.doFinal(plainText.getBytes());
            return Base64.encodeToString(encryptedText, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    // Handles purchases that do not belong to the current request, e.g. Google Play promotional purchases.
    private void saveExtraPurchase(com.android.billingclient.api.Purchase purchase) {
        // Nothing is saved unless the product's details are cached, since type and price come from
        // them; an unknown product is only logged.
        String productId = "";
        if (purchase.getProducts().size() > 0) {
            productId = purchase.getProducts().get(0);
        }
        Log.d("BillingManager", productId);

        ProductDetails skuDetails = getSkuDetails(productId);
        if (skuDetails != null) {
            PurchaseImpl googlePurchaseImpl = new PurchaseImpl(purchase);

            // A missing transaction ID is resolved from the developer payload or a stored pending
            // record, or generated.
            if (googlePurchaseImpl.getTransactionId() == 0) {
                googlePurchaseImpl.setTransactionId(resolveTransactionId(googlePurchaseImpl));
            }
            String itemType = "inapp";
            // In-app products take the one-time offer price; any other type takes the first
            // pricing phase of the first offer.
            if (skuDetails.getProductType().equalsIgnoreCase("inapp")) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = skuDetails.getOneTimePurchaseOfferDetails();
                if (oneTimeOffer != null) {
                    googlePurchaseImpl.setCurrencyCodeOnMarket(oneTimeOffer.getPriceCurrencyCode());
                    googlePurchaseImpl.setAmountMicrosOnMarket(oneTimeOffer.getPriceAmountMicros());
                }
            } else {
                List<ProductDetails.SubscriptionOfferDetails> offerList = skuDetails.getSubscriptionOfferDetails();
                if (offerList != null && offerList.size() > 0) {
                    ProductDetails.SubscriptionOfferDetails offer = offerList.get(0);
                    if (offer != null) {
                        List<ProductDetails.PricingPhase> pricingList = offer.getPricingPhases().getPricingPhaseList();
                        if (pricingList.size() > 0) {
                            ProductDetails.PricingPhase pricing = pricingList.get(0);
                            googlePurchaseImpl.setCurrencyCodeOnMarket(pricing.getPriceCurrencyCode());
                            googlePurchaseImpl.setAmountMicrosOnMarket(pricing.getPriceAmountMicros());
                        }
                    }
                }
            }
            // Item type is "subs" only for an exact "subs" product type; the price branch above
            // treats anything not "inapp" as a subscription.
            if (!TextUtils.isEmpty(skuDetails.getProductType()) && skuDetails.getProductType().equals("subs")) {
                itemType = "subs";
            }
            googlePurchaseImpl.setItemType(itemType);
            Logger.INSTANCE.d("saveExtraPurchase: " + googlePurchaseImpl.toJSONString());
            // State 1 (purchased): in-app items are saved and consumed, subscriptions saved and
            // acknowledged, and no listener is told. State 2 (pending): in-app purchases with a
            // usable transaction ID are recorded as pending so a later query can recover the ID by
            // token. Other states are ignored.
            switch (purchase.getPurchaseState()) {
                case 1:
                    List<ConcurrentWork> workList = new ArrayList();
                    if (!itemType.equals("subs")) {
                        String youtubeRewardItem = loadSkuKindTypes().get(productId);
                        if (youtubeRewardItem != null && youtubeRewardItem.equals("Y")) {
                            Log.d("BillingManager", "YoutubeReward item is skipped.");
                            if (purchase.isAcknowledged()) {
                                Log.d("BillingManager", "YoutubeReward item market consume.");
                                workList.add(createConsumeWork(googlePurchaseImpl));
                            }

                            // A reward item is logged with transaction ID 0 and not saved.
                            googlePurchaseImpl.setTransactionId(0);
                            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), iapResult, googlePurchaseImpl, null);
                        } else if (saveTransaction(googlePurchaseImpl)) {
                            workList.add(createConsumeWork(googlePurchaseImpl));
                        }
                    } else if (saveTransaction(googlePurchaseImpl)) {
                        workList.add(createAcknowledgeWork(googlePurchaseImpl));
                    }
                    // Completion is only logged; no caller waits on extra purchases.
                    ConcurrentWorkHelper.waitForAllDone(workList, new FinishAllListener() {
                        public void onFinishAll() {
                            Log.d("BillingManager", "saveExtraPurchase consume/acknowledge done.");
                        }
                    });
                    break;
                case 2:
                    if (!itemType.equals("subs")) {
                        long transactionId = googlePurchaseImpl.getTransactionId();
                        // IDs that are 0 or start with 9 are not recorded.
                        if (transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                            DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), googlePurchaseImpl);
                            break;
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Runs the task now when the client is ready; otherwise each call starts its own connection
     * attempt and the task runs once setup ends or the service disconnects, ready or not.
     */
    private void runWhenConnected(final Runnable executeOnSetupFinished) {
        if (this.billingClient.isReady()) {
            executeOnSetupFinished.run();
        } else {
            startServiceConnection(executeOnSetupFinished);
        }
    }

    /**
     * Maps product ID to kind type from the cached Google Play product list of the configured
     * zone; the map is empty when nothing is cached.
     */
    private Map<String, String> loadSkuKindTypes() {
        List<IAPSku> skuList = CacheManager.loadSkuList(ActivityManager.getInstance().getApplicationContext(), ConfigurationImpl.getInstance().getZone(), "googleplay", "ALL");
        Map<String, String> skuKindTypeMap = new HashMap();
        if (skuList != null) {
            if (skuList.size() > 0) {
                for (IAPSku sku : skuList) {
                    skuKindTypeMap.put(sku.getProductId(), sku.getKindType());
                }
            }
        }
        return skuKindTypeMap;
    }


    /**
     * Handles a purchase whose first product equals the request's productId; any other product
     * goes to saveExtraPurchase. The request's transaction ID is stamped on the purchase, kindType
     * "P" marks a subscription (a missing kindType counts as "D", in-app), and cached details
     * supply price and currency.
     */
    private PurchaseImpl handlePurchaseResult(int resultCode, com.android.billingclient.api.Purchase purchase) {
        PurchaseImpl googlePurchaseImpl = null;
        try {
            JSONObject jsonRequest = new JSONObject(this.pendingRequestJson);
            String productId = "";
            if (purchase.getProducts().size() > 0) {
                productId = purchase.getProducts().get(0);
            }
            if (jsonRequest.optString("productId").equals(productId)) {
                Log.d("BillingManager", "purchase product");
                // Built from the market purchase, then its transaction ID is overwritten with the
                // request's value.
                googlePurchaseImpl = new PurchaseImpl(purchase);
                googlePurchaseImpl.setTransactionId(jsonRequest.optLong("transactionId"));
                if (jsonRequest.optString("kindType", "D").equals("P")) {
                    googlePurchaseImpl.setItemType("subs");
                } else {
                    googlePurchaseImpl.setItemType("inapp");
                }
                ProductDetails skuDetails = getSkuDetails(productId);
                if (skuDetails != null) {
                    if (skuDetails.getProductType().equalsIgnoreCase("inapp")) {
                        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = skuDetails.getOneTimePurchaseOfferDetails();
                        if (oneTimeOffer != null) {
                            googlePurchaseImpl.setCurrencyCodeOnMarket(oneTimeOffer.getPriceCurrencyCode());
                            googlePurchaseImpl.setAmountMicrosOnMarket(oneTimeOffer.getPriceAmountMicros());
                        }
                    } else {
                        List<ProductDetails.SubscriptionOfferDetails> offerList = skuDetails.getSubscriptionOfferDetails();
                        if (offerList != null && offerList.size() > 0) {
                            ProductDetails.SubscriptionOfferDetails offer = offerList.get(0);
                            if (offer != null) {
                                List<ProductDetails.PricingPhase> pricingList = offer.getPricingPhases().getPricingPhaseList();
                                if (pricingList.size() > 0) {
                                    ProductDetails.PricingPhase pricing = pricingList.get(0);
                                    googlePurchaseImpl.setCurrencyCodeOnMarket(pricing.getPriceCurrencyCode());
                                    googlePurchaseImpl.setAmountMicrosOnMarket(pricing.getPriceAmountMicros());
                                }
                            }
                        }
                    }
                }
                Logger.INSTANCE.d("responsePurchase: " + googlePurchaseImpl.toJSONString());
                // State 1: subscriptions are acknowledged, other items consumed, and the listener
                // hears RESPONSE_OK after that work finishes. State 2: in-app purchases with a
                // usable ID are recorded as pending before RESPONSE_PENDING. Other states give
                // MARKET_ERROR.
                switch (purchase.getPurchaseState()) {
                    case 1:
                        final List<ConcurrentWork> workList = new ArrayList();
                        if (jsonRequest.optString("kindType").equals("P")) {
                            if (saveTransaction(googlePurchaseImpl)) {
                                workList.add(createAcknowledgeWork(googlePurchaseImpl));
                            }
                        } else if (saveTransaction(googlePurchaseImpl)) {
                            workList.add(createConsumeWork(googlePurchaseImpl));
                        }
                        final PurchaseImpl purchaseImpl = googlePurchaseImpl;
                        ConcurrentWorkHelper.waitForAllDone(workList, new FinishAllListener() {
                            public void onFinishAll() {
                                Log.d("BillingManager", "purchase consumes/acknowledge done.");
                                // Read when the work finishes, so a resetPurchase in the meantime
                                // drops the result.
                                if (purchaseListener != null) {
                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                    purchaseListener.onPurchase(iapResult, purchaseImpl);
                                }
                            }
                        });
                        break;
                    case 2:
                        if (!jsonRequest.optString("kindType").equals("P")) {
                            long transactionId = googlePurchaseImpl.getTransactionId();
                            // Recorded so queryInappPurchases and resolveTransactionId can map the
                            // token back to this transaction ID later.
                            if (transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                                DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), googlePurchaseImpl);
                            }
                        }
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_PENDING);
                        this.purchaseListener.onPurchase(iapResult, googlePurchaseImpl);
                        break;
                    default:
                        IAPResult iapResult1 = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
                        this.purchaseListener.onPurchase(iapResult1, googlePurchaseImpl);
                        break;
                }
            } else {
                Log.d("BillingManager", "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return googlePurchaseImpl;
    }

    /**
     * Picks the transaction ID in order: developer payload parsed as a long, then the stored
     * pending record for the token, then a generated one. Payload "12345" gives 12345; payload
     * "abc" fails to parse and falls through; with no stored record
     * Utility.generateTransactionId(9) supplies it. A null purchase gives 0.
     */
    private long resolveTransactionId(PurchaseImpl purchase) {
        if (purchase == null) {
            return 0;
        }
        String developerPayload = purchase.getDeveloperPayload();
        if (!TextUtils.isEmpty(developerPayload)) {
            try {
                return Long.parseLong(developerPayload);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        long transactionId = DataManager.findInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchase.getToken());
        return transactionId == 0 ? Utility.generateTransactionId(9) : transactionId;
    }


    /**
     * Fixed texts for BillingClient response codes -2 to 8; any other code, such as 12, gives
     * "Market error occurred".
     */
    public String getErrorMessageFromGoogle(int code) {
        switch (code) {
            case -2:
                return "Requested feature is not supported by Play Store on the current device.";
            case -1:
                return "Play Store service is not connected now - potentially transient state.";
            case 0:
                return "Success";
            case 1:
                return "User cancelled";
            case 2:
                return "Service unavailable";
            case 3:
                return "Billing API version is not supported for the type requested";
            case 4:
                return "Requested product is not available for purchase";
            case 5:
                return "Invalid arguments provided to the API.";
            case 6:
                return "Fatal error during the API action";
            case 7:
                return "Failure to purchase since item is already owned";
            case 8:
                return "Failure to consume since item is not owned";
            default:
                return "Market error occurred";
        }
    }


}
