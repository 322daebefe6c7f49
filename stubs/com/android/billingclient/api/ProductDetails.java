// Stand-in for Play Billing's com.android.billingclient.api.ProductDetails and its offer classes
// (called members only), made from the store's offer of a product (store.PlayStore).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class ProductDetails {
    private final JSONObject offer;

    ProductDetails(JSONObject offer) {
        this.offer = offer;
    }

    public String getProductId() {
        return offer.optString("productId");
    }

    public String getProductType() {
        return offer.optString("type");
    }

    /** An in-app product's price; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return getProductType().equals("inapp") ? new OneTimePurchaseOfferDetails(offer) : null;
    }

    /** A subscription's one base-plan offer; null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Always one offer here; Play Billing returns one entry per base plan and offer of the
        // subscription.
        return getProductType().equals("subs") ? Collections.singletonList(new SubscriptionOfferDetails(offer)) : null;
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + offer + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject offer;

        OneTimePurchaseOfferDetails(JSONObject offer) {
            this.offer = offer;
        }

        public String getFormattedPrice() {
            return offer.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return offer.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return offer.optString("priceCurrencyCode");
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject offer;

        SubscriptionOfferDetails(JSONObject offer) {
            this.offer = offer;
        }

        public String getOfferToken() {
            // Built from the product id here; Play Billing gives an opaque token taken from the
            // store's response.
            return "offer:" + offer.optString("productId");
        }

        public PricingPhases getPricingPhases() {
            // Always one phase here; Play Billing may list several, such as a free trial first.
            return new PricingPhases(Collections.singletonList(new PricingPhase(offer)));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final JSONObject offer;

        PricingPhase(JSONObject offer) {
            this.offer = offer;
        }

        public String getFormattedPrice() {
            return offer.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return offer.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return offer.optString("priceCurrencyCode");
        }

        public String getBillingPeriod() {
            return offer.optString("billingPeriod");
        }
    }
}
