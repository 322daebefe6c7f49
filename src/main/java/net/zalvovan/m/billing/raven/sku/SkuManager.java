/*
 * Fetches the SKU list as JSON from the URL SkuEnvironment gives, parses it into IAPSku objects
 * and caches the raw text. It then prices the SKUs through GooglePlayIAPImpl in two chained
 * asynchronous lookups, inapp first and then subs. priceByStore and next pass the same skuList and
 * one growing priced list between them, and only next, after the subs step, answers the listener
 * with RESPONSE_OK. A failed store lookup just skips that type, so the answer can be RESPONSE_OK
 * with fewer SKUs or none.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gives the game's SKUs: the product list of the SKU server (SkuEnvironment) for the SkuData,
 * kept in the cache per zone, store and kind, and priced by the store. A SKU the store does not
 * sell is left out, since it cannot be bought.
 */
public class SkuManager {
    private static final String TAG = "SkuManager";

    private final Context context;

    public SkuManager(Context context) {
        this.context = context;
    }

    /**
     * The listener gets RESPONSE_OK and the priced SKUs, the SKU server's own code and null when
     * it refuses the query, or INITIALIZE_FAIL or EXCEPTION_OCCURE and null.
     */
    public void querySkuList(final SkuData skuData, final OnSkuListener listener) {
        SkuEnvironment environment = SkuEnvironment.getInstance(context);
        // An unknown environment answers synchronously on the caller's thread, before any request
        // is sent.
        if (environment.isError()) {
            listener.onSkuList(new IAPResult(IAPResponse.INITIALIZE_FAIL.getResponse(),
                    IAPResponse.INITIALIZE_FAIL.getMessage() + " - SKU environment is unknown."), null);
            return;
        }

        // Everything below runs inside the request's callback.
        new Network().sendSkuList(environment.getSkuListUrl(), skuData.toJSONString(), new OnSkuListCallback() {
            @Override
            public void onSkuList(int errorCode, String result) {
                // The code is passed on unchanged as the result's response, with a fixed message
                // instead of the IAPResponse lookup.
                if (errorCode != 0 || result == null) {
                    Log.d(TAG, "sku list fail : " + errorCode);
                    listener.onSkuList(new IAPResult(errorCode, "SKU list is not given."), null);
                    return;
                }

                List<IAPSku> skuList = new ArrayList<IAPSku>();
                try {
                    // The answer must be a JSON array of objects; a parse error fails the whole
                    // list with EXCEPTION_OCCURE, and nothing is cached.
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        skuList.add(new IAPSku(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onSkuList(new IAPResult(IAPResponse.EXCEPTION_OCCURE), null);
                    return;
                }
                // Runs only once the whole array has parsed, and stores the raw text rather than
                // the priced list, keyed by IAP.getZone() and the SkuData's store and kind.
                CacheManager.saveSkuList(context, IAP.getZone(), skuData.getStoreType(), skuData.getKindType(), result, 0);

                // The chain starts at inapp with an empty priced list, which both steps fill
                // before it reaches the listener.
                priceByStore(skuList, "inapp", new ArrayList<IAPSku>(), listener);
            }
        });
    }

    /**
     * Prices the SKUs of the type (inapp, then subs) at the store and adds the ones it sells to
     * priced; after the subs it answers the listener.
     */
    private void priceByStore(final List<IAPSku> skuList, final String type, final List<IAPSku> priced, final OnSkuListener listener) {
        final List<String> productIds = new ArrayList<String>();
        for (IAPSku sku : skuList) {
            // Any item type other than "subs" counts as inapp, so such a SKU is looked up with the
            // one-time products.
            if (type.equals(sku.getItemType().equals("subs") ? "subs" : "inapp")) {
                productIds.add(sku.getProductId());
            }
        }
        // With no SKU of this type the store is not asked and the chain moves on at once; a list
        // of only subs goes straight to the subs step.
        if (productIds.isEmpty()) {
            next(skuList, type, priced, listener);
            return;
        }

        GooglePlayIAPImpl.getInstance().skuList(productIds, type, new GooglePlayIAPImpl.SkuListener() {
            @Override
            public void onSku(IAPResult result, Map<String, ProductDetails> productMap) {
                // A failed store answer adds nothing but still continues, so store errors never
                // reach the listener.
                if (result.isSuccess() && productMap != null) {
                    for (IAPSku sku : skuList) {
                        ProductDetails details = productMap.get(sku.getProductId());
                        // The id check limits pricing to ids asked for in this step.
                        if (details != null && productIds.contains(sku.getProductId())) {
                            price(sku, details);
                            // SKUs are appended in skuList order, inapp ones before subs ones.
                            priced.add(sku);
                        }
                    }
                }
                next(skuList, type, priced, listener);
            }
        });
    }

    private void next(List<IAPSku> skuList, String type, List<IAPSku> priced, OnSkuListener listener) {
        // Any type but "inapp" ends the chain, so the subs step runs once and then the listener is
        // answered.
        if (type.equals("inapp")) {
            priceByStore(skuList, "subs", priced, listener);
        } else {
            listener.onSkuList(new IAPResult(IAPResponse.RESPONSE_OK), priced);
        }
    }

    /** The store's display price, amount (e.g. "0.99") and currency; a subscription's period too. */
    private static void price(IAPSku sku, ProductDetails details) {
        String formattedPrice;
        long micros;
        String currency;
        // A one-time offer wins; otherwise the first phase of the first subscription offer is
        // used, in the order the store returns them.
        ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            formattedPrice = oneTime.getFormattedPrice();
            micros = oneTime.getPriceAmountMicros();
            currency = oneTime.getPriceCurrencyCode();
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty() || offers.get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
                // The SKU then gets no price fields, yet priceByStore still adds it to priced.
                return;
            }
            ProductDetails.PricingPhase phase = offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
            formattedPrice = phase.getFormattedPrice();
            micros = phase.getPriceAmountMicros();
            currency = phase.getPriceCurrencyCode();
            sku.setSubscriptionPeriod(phase.getBillingPeriod());
        }
        sku.setDispAmount(formattedPrice);
        // Micros are scaled by 10^-6 and trailing zeros dropped: 990000 gives "0.99", 1000000
        // gives "1", 1500000000 gives "1500".
        sku.setAmount(BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString());
        sku.setCurrencyCd(currency);
    }
}
