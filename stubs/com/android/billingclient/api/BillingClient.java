// Stand-in for Play Billing's com.android.billingclient.api.BillingClient and its Builder (billing
// 5.x API, called members only). It answers from the Play Store stand-in (store.PlayStore): the
// products on sale there, the purchases held there, and a purchase flow that ends unpaid (the
// buyer cancels) unless a test's own call said the buyer pays. Like the library, it answers on
// the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import store.PlayStore;

public class BillingClient {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int SERVICE_DISCONNECTED = -1;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup here always succeeds and onBillingServiceDisconnected is never called, where the
        // library can report a failed setup or a dropped service.
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /** The store supports every feature asked about here (subscriptions and their update). */
    public BillingResult isFeatureSupported(String feature) {
        return ready ? result(OK, "") : result(SERVICE_DISCONNECTED, "Service not connected.");
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        main.post(() -> {
            if (!ready) {
                listener.onProductDetailsResponse(result(SERVICE_DISCONNECTED, "Service not connected."), new ArrayList<>());
                return;
            }
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                JSONObject offer = PlayStore.offerOf(product.productId, product.productType);
                if (offer != null) {
                    details.add(new ProductDetails(offer));
                }
            }
            listener.onProductDetailsResponse(result(OK, ""), details);
        });
    }

    /** Shows the store's purchase screen; its outcome comes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            return result(SERVICE_DISCONNECTED, "Service not connected.");
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return result(DEVELOPER_ERROR, "No product details.");
        }
        // Only the first product is bought; the activity, the offer token and the subscription
        // update are ignored, where the library shows its screen over the activity.
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        main.post(() -> {
            JSONObject receipt = PlayStore.buy(context.getPackageName(), productId,
                    params.obfuscatedAccountId, params.obfuscatedProfileId);
            if (receipt == null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(USER_CANCELED, "User canceled."), null);
                return;
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase(receipt));
            purchasesUpdatedListener.onPurchasesUpdated(result(OK, ""), purchases);
        });
        return result(OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        main.post(() -> {
            // When not connected this answers ITEM_NOT_OWNED, where the library answers
            // SERVICE_DISCONNECTED; acknowledgePurchase does the same.
            boolean consumed = ready && PlayStore.consume(params.purchaseToken);
            listener.onConsumeResponse(consumed ? result(OK, "") : result(ITEM_NOT_OWNED, "Item not owned."),
                    params.purchaseToken);
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        main.post(() -> {
            boolean acknowledged = ready && PlayStore.acknowledge(params.purchaseToken);
            listener.onAcknowledgePurchaseResponse(acknowledged ? result(OK, "") : result(ITEM_NOT_OWNED, "Item not owned."));
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        main.post(() -> {
            if (!ready) {
                listener.onQueryPurchasesResponse(result(SERVICE_DISCONNECTED, "Service not connected."), new ArrayList<>());
                return;
            }
            List<Purchase> purchases = new ArrayList<>();
            for (JSONObject receipt : PlayStore.owned(params.productType)) {
                purchases.add(purchase(receipt));
            }
            listener.onQueryPurchasesResponse(result(OK, ""), purchases);
        });
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    /** The receipt as the library hands it over, with the store's signature of its text. */
    private static Purchase purchase(JSONObject receipt) {
        String json = receipt.toString();
        try {
            // The signature is an unkeyed SHA-256 digest of the JSON, not an RSA signature as Play
            // gives, so a check against the app's key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases, where the library's build throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
